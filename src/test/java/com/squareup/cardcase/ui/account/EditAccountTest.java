/*
 * Tests the account editing screens under Robolectric: editing name and photo, replacing or
 * removing the payment card, the password prompt after a session has aged, and the stricter flow
 * that a check-in starts. Each test signs in through the App rule, opens the account screen, then
 * follows the activity each click starts, types into its views, and presses save or next. Slow
 * work (photo scaling, server calls) runs off the main thread, so the tests poll with App.await
 * for the result, and call idle to run what is posted to the main looper, before acting again.
 * Results are read back from the signed-in user, its Account and the toasts and dialogs shown.
 */
package com.squareup.cardcase.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.Authenticator;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.server.User;
import com.squareup.server.account.PaymentSource;
import com.squareup.user.Account;
import com.squareup.widgets.SquareEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditAccountTest {
  /**
   * The rule supplies signIn, the app's collaborators through App.get, and the server as
   * app.server for each test.
   */
  @Rule public final App app = new App();

  /**
   * Saves a new last name and a picked photo, then checks that the user the app now holds has
   * both.
   */
  @Test public void editNameAndPhotoFromTheAccountScreen() throws Exception {
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    account.findViewById(R.id.user_account_name).performClick();
    SherlockFragmentActivity edit = (SherlockFragmentActivity) App.follow(account);
    ((TextView) edit.findViewById(R.id.last_name)).setText("Seller");
    edit.findViewById(R.id.account_user).performClick();
    // Robolectric records the picker intent but shows no picker, so the test hands back a file
    // itself with receiveResult.
    Intent pick = shadowOf(edit).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    // The file is 1024 pixels wide, so a width of 512 in the wait below shows the editor has
    // scaled it down by half.
    File png = photo(new File(edit.getCacheDir(), "picked.png"), Bitmap.CompressFormat.PNG);
    shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    final AccountEditor editor =
        (AccountEditor) edit.getSupportFragmentManager().findFragmentById(android.R.id.content);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() { // the pick, copied and scaled down off the main thread
        return editor.getUserImage() != null && editor.getUserImage().getWidth() == 512;
      }
    });
    edit.getSupportActionBar().getCustomView().findViewById(R.id.save_item).performClick();
    // The screen finishes itself after a successful save, and only then are the toast and user
    // checked.
    awaitFinished(edit);

    assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
    User user = App.get(Authenticator.class).getUser(); // as account/status now tells it
    assertEquals("Pat Seller", user.getName());
    assertTrue(user.getProfileImageUrl(), user.getProfileImageUrl().endsWith("/2.jpg"));
  }

  /** A photo picked before the screen turns is still the one saved after it. */
  @Test public void aPickedPhotoIsSavedAfterTheScreenTurns() throws Exception {
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    account.findViewById(R.id.user_account_name).performClick();
    // A controller is used in place of follow so the same screen can be recreated as on a
    // rotation.
    ActivityController<EditAccountActivity> controller = Robolectric.buildActivity(
        EditAccountActivity.class, shadowOf(account).getNextStartedActivity()).setup();
    controller.get().findViewById(R.id.account_user).performClick();
    Intent pick = shadowOf(controller.get()).getNextStartedActivity();
    File png = photo(new File(account.getCacheDir(), "picked.png"), Bitmap.CompressFormat.PNG);
    shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(png)));
    awaitPickedPhoto(controller.get());

    // Destroys the activity and builds a new one from the saved state; awaitPickedPhoto then
    // checks the new editor still has the 512-pixel photo.
    controller.recreate();
    EditAccountActivity edit = controller.get();
    awaitPickedPhoto(edit);
    edit.getSupportActionBar().getCustomView().findViewById(R.id.save_item).performClick();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return "Changes saved".equals(ShadowToast.getTextOfLatestToast());
      }
    });
    // The saved URL ends in the same "/2.jpg" as in the first test, so the photo picked before the
    // recreate was the one uploaded.
    String url = App.get(Authenticator.class).getUser().getProfileImageUrl();
    assertTrue(url, url.endsWith("/2.jpg"));
  }

  /**
   * Finds the AccountEditor fragment in the content view and waits until it holds the picked photo
   * scaled to 512 pixels wide.
   */
  private static void awaitPickedPhoto(SherlockFragmentActivity edit) throws Exception {
    final AccountEditor editor =
        (AccountEditor) edit.getSupportFragmentManager().findFragmentById(android.R.id.content);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return editor.getUserImage() != null && editor.getUserImage().getWidth() == 512;
      }
    });
  }

  @Test public void aDeclinedCardShowsTheServersMessageThenAnotherIsSaved() throws Exception {
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    account.findViewById(R.id.user_account_card).performClick();
    SherlockFragmentActivity edit = (SherlockFragmentActivity) App.follow(account);
    edit.findViewById(R.id.change_card_button).performClick();
    // Runs the main looper's pending work so the card editor fields exist before typeCard looks
    // them up.
    idle();
    typeCard(edit, "4111111111111111", "0120");
    edit.getSupportActionBar().getCustomView().findViewById(R.id.save_item).performClick();
    // The first card, with expiration 0120 as MMYY, is refused, and its dialog shows the server's
    // title and message as given.
    AlertDialog declined = awaitErrorDialog();
    assertEquals("Card declined", shadowOf(declined).getTitle().toString());
    assertEquals("The card has expired.", shadowOf(declined).getMessage().toString());
    // Dismissing with the neutral button leaves the editor open, so a second card can be typed
    // into the same fields.
    declined.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();

    typeCard(edit, "5555555555554444", "1230");
    edit.getSupportActionBar().getCustomView().findViewById(R.id.save_item).performClick();
    awaitFinished(edit);
    PaymentSource card = activeCard();
    // The suffix is the last four digits of the typed number, e.g. 5555555555554444 gives 4444.
    assertEquals("4444", card.getCardSuffix());
    assertEquals("mastercard", card.getCardBrand());
  }

  @Test public void removeTheCard() throws Exception {
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    account.findViewById(R.id.user_account_card).performClick();
    Activity edit = App.follow(account);
    // Removal asks for confirmation, and the positive button of the newest dialog confirms it.
    edit.findViewById(R.id.remove_card_button).performClick();
    idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    awaitFinished(edit);
    assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
    // With the card removed, the account has no active payment source, so activeCard returns null.
    assertNull(activeCard());
  }

  @Test public void thePasswordIsAskedForAgainAfterEightMinutes() throws Exception {
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    // Seven minutes back is inside the limit and nine is past it, so the threshold lies between
    // them.
    authenticatedMinutesAgo(7);
    assertFalse(App.get(TabsCapability.class).isPasswordPromptNecessary());
    authenticatedMinutesAgo(9);
    assertTrue(App.get(TabsCapability.class).isPasswordPromptNecessary());

    account.findViewById(R.id.user_account_name).performClick();
    final SherlockFragmentActivity edit = (SherlockFragmentActivity) App.follow(account);
    idle();
    // Past the limit, the edit screen opens on a password step in place of the name editor.
    assertEquals("Confirm Password", edit.getSupportActionBar().getTitle().toString());
    ((TextView) edit.findViewById(R.id.account_refreshed_password)).setText("wrong-one");
    edit.getWindow().getDecorView().findViewById(R.id.account_next).performClick();
    // A wrong password gives an error dialog, and the user stays on the password step.
    AlertDialog wrong = awaitErrorDialog();
    assertEquals("Incorrect Password", shadowOf(wrong).getTitle().toString());
    wrong.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();

    ((TextView) edit.findViewById(R.id.account_refreshed_password)).setText("password1");
    edit.getWindow().getDecorView().findViewById(R.id.account_next).performClick();
    // The correct password moves the screen on to the name step and makes the prompt unnecessary
    // again.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return edit.getSupportActionBar().getTitle().toString().equals("Your Name & Photo");
      }
    });
    assertFalse(App.get(TabsCapability.class).isPasswordPromptNecessary());
  }

  /**
   * Checking in at a shop without photo and card starts the strict flow for a result: photo from
   * the camera, then a card; the caller gets RESULT_OK once tabs can be opened.
   */
  @Test public void enableTabsForResultFromCheckIn() throws Exception {
    // A new customer is added, without the photo and card the check-in needs.
    app.server.addCustomer("new@example.com", "password1", "Nia New", false);
    App.locate(37.7690, -122.4222);
    App.logIn("new@example.com");
    // Login goes on to account editing; the user starts the app again instead.
    Activity home = App.follow(App.launch());
    // The list must hold more than one entry before position 1, which the test treats as the
    // nearest shop, can be clicked.
    final ListView list = (ListView) home.findViewById(R.id.merchant_list);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return list.getAdapter().getCount() > 1;
      }
    });
    list.getChildAt(1).performClick(); // the nearest shop
    Activity detail = App.follow(home);
    detail.findViewById(R.id.check_in).performClick();
    final SherlockFragmentActivity edit = (SherlockFragmentActivity) App.follow(detail);
    idle();
    assertEquals("Photo Required", edit.getSupportActionBar().getTitle().toString());

    // Registers an activity for the image capture intent, as a camera app on a device would, so
    // the intent can be resolved.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "org.example.camera";
    camera.activityInfo.name = "org.example.camera.Capture";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    edit.findViewById(R.id.account_user).performClick();
    idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
        .performClick(); // "Camera"
    idle();
    Intent capture = shadowOf(edit).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The screen names the file the camera must write to; the test writes a 1024-pixel JPEG there
    // and returns RESULT_OK with no data, since the photo is at that path.
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    photo(new File(output.getPath()), Bitmap.CompressFormat.JPEG);
    shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
    // Next becomes enabled only once the photo is accepted, so the test waits for it before moving
    // to the card step.
    final View next = edit.getWindow().getDecorView().findViewById(R.id.account_next);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return next.isEnabled();
      }
    });
    next.performClick();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return edit.getSupportActionBar().getTitle().toString().equals("Payment Card Required");
      }
    });
    typeCard(edit, "4111111111111111", "1230");
    idle();
    next.performClick();
    awaitFinished(edit);
    // The caller of this screen gets RESULT_OK, and tabs are now enabled for the account.
    assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    assertTrue(App.get(TabsCapability.class).areTabsEnabled());
  }

  /**
   * Moves the last authentication time back by the given minutes; 1000L makes the product a long,
   * e.g. 9 gives 540000 ms.
   */
  private static void authenticatedMinutesAgo(int minutes) throws Exception {
    // Account keeps the time of the last authentication in a field that only login sets.
    Field last = Account.class.getDeclaredField("lastAuthenticatedTimestamp");
    last.setAccessible(true);
    last.setLong(Account.forUser(App.get(Authenticator.class).getUser()),
        System.currentTimeMillis() - minutes * 60 * 1000L);
  }

  /**
   * The signed-in account's active payment source, or null when it has none.
   */
  private static PaymentSource activeCard() {
    return Account.forUser(App.get(Authenticator.class).getUser()).getActivePaymentSource();
  }

  /**
   * Writes a 1024-pixel square in one colour at quality 90 in the given format, and returns the
   * same file so the caller can build a Uri from it.
   */
  private static File photo(File file, Bitmap.CompressFormat format) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xffcc3366);
    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(format, 90, out);
    out.close();
    return file;
  }

  /** Types a card into the card editor, the expiration as MMYY. */
  private static void typeCard(Activity edit, String pan, String expiration) {
    ((SquareEditor) edit.findViewById(R.id.ce_card_number_field)).setValue(pan);
    ((SquareEditor) edit.findViewById(R.id.ce_expiration_date_field)).setValue(expiration);
    ((SquareEditor) edit.findViewById(R.id.ce_cvv_field)).setValue("123");
    ((SquareEditor) edit.findViewById(R.id.ce_postal_field)).setValue("94103");
  }

  /**
   * Waits for a shown dialog that isn't a ProgressDialog, since a ProgressDialog is also an
   * AlertDialog and is shown while saving; returns the newest dialog.
   */
  private static AlertDialog awaitErrorDialog() throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
      }
    });
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Waits until the activity is finishing, which these screens do after a successful save.
   */
  private static void awaitFinished(final Activity activity) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return activity.isFinishing();
      }
    });
  }

  /**
   * Runs every task now queued on the main looper, on this thread.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

}
