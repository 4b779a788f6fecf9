/*
 * Walks the sign-up wizard step by step. Taps, typed text and a photo pick go straight to the
 * views, and steps that wait on the server are followed by await(). The first test goes from the
 * incentive step to pay home, then runs the task queue the app started and checks that the queued
 * work finishes without a failure. The second test enters a bad value at each step and checks the
 * dialog shown and that the wizard stays on that step.
 */
package com.squareup.cardcase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.squareup.Authenticator;
import com.squareup.cardcase.ui.CardCaseLandingActivity;
import com.squareup.cardcase.ui.PayHomeActivity;
import com.squareup.cardcase.ui.account.TabsCapability;
import com.squareup.queue.QueueService;
import com.squareup.queue.TaskProcessor;
import com.squareup.server.User;
import com.squareup.user.Account;
import com.squareup.user.Queues;
import com.squareup.widgets.SafeViewFlipper;
import com.squareup.widgets.SquareEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up from the landing screen's "create account" through the wizard to pay home. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
  @Rule public final App app = new App();

  @Test public void signUpReachesPayHome() throws Exception {
    // With an offer set, the wizard opens on the incentive step; without one, as in the second
    // test, it opens on your-id.
    app.server.setIncentiveOffer("offer-1");
    Activity signup = startSignup();
    assertEquals(R.id.account_incentive, shownStep(signup));
    tapNext(signup);

    choosePhoto(signup);
    type(signup, R.id.first_name, "Pat");
    type(signup, R.id.last_name, "Buyer");
    tapNext(signup);
    enterAccount(signup, "pat@example.com");
    // An expiration far enough ahead that the card is accepted, unlike the one in the decline
    // test.
    typeCard(signup, "1240");
    tapNext(signup);

    awaitStart(signup);
    // Three starts lead from the wizard to pay home.
    Activity home = App.follow(App.follow(App.follow(signup)));
    assertTrue(home.toString(), home instanceof PayHomeActivity);
    final User user = App.get(Authenticator.class).getUser();
    assertEquals("Pat Buyer", user.getName());
    // The offer set on the server is now attached to the new account.
    assertNotNull(Account.forUser(user).getIncentive());
    // Tabs become enabled only later, so the flag is polled for.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return App.get(TabsCapability.class).areTabsEnabled();
      }
    });

    // The host runs the queue the app started; the photo upload leaves it without a failure.
    assertEquals(1, Queues.forUser(user).getTaskQueue().size());
    Application application = RuntimeEnvironment.getApplication();
    // Robolectric leaves started services idle, so the test builds QueueService and delivers its
    // start intents itself.
    QueueService queue = Robolectric.buildService(QueueService.class).create().get();
    Intent start;
    // Drains every started-service intent and delivers only those for QueueService.
    while ((start = shadowOf(application).getNextStartedService()) != null) {
      if (start.getComponent().getClassName().equals(QueueService.class.getName())) {
        queue.onStartCommand(start, 0, 1);
      }
    }
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Both conditions must hold: an empty queue alone would not show that the processor has
        // stopped.
        return Queues.forUser(user).getTaskQueue().size() == 0
            && App.get(TaskProcessor.class).getState() == TaskProcessor.State.NOT_RUNNING;
      }
    });
    // A null last-failed class name means no task failed during the run.
    assertNull(App.get(TaskProcessor.class).getLastFailedTaskClassName());
  }

  @Test public void badEntriesKeepTheirStep() throws Exception {
    Activity signup = startSignup();
    assertEquals(R.id.account_your_id, shownStep(signup));
    choosePhoto(signup);
    type(signup, R.id.first_name, "Pat");
    ((TextView) signup.findViewById(R.id.last_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Pressing done on the empty last-name field shows the name dialog and leaves the wizard on
    // the same step.
    assertDialog("Name Required", "Please enter your first and last name.");
    assertEquals(R.id.account_your_id, shownStep(signup));

    type(signup, R.id.last_name, "Buyer");
    tapNext(signup);
    // An address whose domain has no dot is refused on the account step.
    type(signup, R.id.email, "pat@example");
    type(signup, R.id.account_create_password, "password1");
    type(signup, R.id.account_echo_password, "password1");
    tapNext(signup);
    assertDialog("Invalid Email", "Please enter a valid email address.");
    assertEquals(R.id.account_account, shownStep(signup));

    enterAccount(signup, "pat@example.com");
    // An expiration the server reports as expired; the decline comes from its answer, not the
    // app's own checks.
    typeCard(signup, "0120");
    tapNext(signup);
    // The decline arrives after the tap, so the dialog text is polled for.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return App.dialogText().contains("The card has expired.");
      }
    });
    assertDialog("Card declined", "The card has expired.");
    // After the decline the wizard stays on the card step.
    assertEquals(R.id.account_payment_card, shownStep(signup));
  }

  private static Activity startSignup() throws Exception {
    Activity landing = App.follow(App.launch());
    assertTrue(landing.toString(), landing instanceof CardCaseLandingActivity);
    landing.findViewById(R.id.create_account_button).performClick();
    // The tap's start may come later, so it is awaited before follow() builds the wizard.
    awaitStart(landing);
    return App.follow(landing);
  }

  /** Types the e-mail and password step and waits for the account to be made. */
  private static void enterAccount(final Activity signup, String email) throws Exception {
    type(signup, R.id.email, email);
    type(signup, R.id.account_create_password, "password1");
    type(signup, R.id.account_echo_password, "password1");
    tapNext(signup);
    // The step moves to the payment card only once the server has made the account.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shownStep(signup) == R.id.account_payment_card;
      }
    });
  }

  private static void awaitStart(final Activity from) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shadowOf(from).peekNextStartedActivity() != null;
      }
    });
  }

  /**
   * The id of the flipper's current child names the wizard step on screen.
   */
  private static int shownStep(Activity signup) {
    return ((SafeViewFlipper) signup.findViewById(R.id.account_flipper)).getCurrentView().getId();
  }

  private static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  /** Types a card that passes the app's own checks, with the expiration given as MMYY. */
  private static void typeCard(Activity activity, String expiration) {
    ((SquareEditor) activity.findViewById(R.id.ce_card_number_field)).setValue("4111111111111111");
    ((SquareEditor) activity.findViewById(R.id.ce_expiration_date_field)).setValue(expiration);
    ((SquareEditor) activity.findViewById(R.id.ce_cvv_field)).setValue("123");
    ((SquareEditor) activity.findViewById(R.id.ce_postal_field)).setValue("94103");
  }

  /** Taps the action bar's next (or done) item. */
  private static void tapNext(Activity activity) {
    // Searched from the decor view because the item sits in the action bar, outside the content
    // view.
    activity.getWindow().getDecorView().findViewById(R.id.account_next).performClick();
  }

  /** Taps the photo and answers the picker the app starts with a small PNG. */
  private static void choosePhoto(Activity activity) throws Exception {
    activity.findViewById(R.id.account_user).performClick();
    // Keeps the picker request to answer later, then also consumes the plain start record of the
    // same intent so a later follow() does not build the picker.
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).getNextStartedActivity();
    File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
    // A 40 by 40 bitmap in one color, saved as a PNG in the cache directory, serves as the picked
    // image.
    Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    FileOutputStream out = new FileOutputStream(png);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    // Answers the picker with the file's URI, as a gallery would.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(png)));
    // The add-photo prompt hides once the app has taken the picked image, so its visibility is
    // polled.
    final View prompt = activity.findViewById(R.id.account_user_add_photo_prompt);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return prompt.getVisibility() == View.GONE;
      }
    });
  }

  private static void assertDialog(String title, String message) {
    String text = App.dialogText();
    // The dialog text is the failure message, so a failure shows what was on screen.
    assertTrue(text, text.contains(title) && text.contains(message));
  }
}
