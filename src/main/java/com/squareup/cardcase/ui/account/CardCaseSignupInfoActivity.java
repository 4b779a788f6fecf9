/*
 * Runs account sign-up in two stages through a hosted AccountEditor fragment. First it creates the
 * account via PerformSignup, then it registers a payment card through TabService, and finally it
 * hands off to the workflow's afterSignup. The signupInfo field stays null until the server signup
 * succeeds; the editor's done and cancel callbacks branch on it to choose between creating the
 * account, adding the card, finishing or skipping the card. A chosen profile image is decoded,
 * rotated by its stored orientation, scaled square and shown in the editor. The image file
 * reference survives instance-state saves.
 */
package com.squareup.cardcase.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.Card;
import com.squareup.SignUp;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.AbstractCardCaseActivity;
import com.squareup.common.ImageOrientation;
import com.squareup.persistent.FileOperations;
import com.squareup.request.LoadingUi;
import com.squareup.request.ManagedLoadingUi;
import com.squareup.request.RetryableCall;
import com.squareup.server.cardcase.PaymentSourceResponse;
import com.squareup.server.cardcase.TabService;
import com.squareup.ui.Bitmaps;
import com.squareup.ui.Views;
import com.squareup.ui.signup.PerformSignup;
import com.squareup.ui.signup.SignupInfo;
import com.squareup.user.UserImage;
import com.squareup.util.Strings;

import java.io.File;

import retrofit.core.Callback;
import retrofit.io.TypedFile;

public class CardCaseSignupInfoActivity extends AbstractCardCaseActivity
    implements AccountEditor.Listener {
  /**
   * Bundle key under which imageFile is saved and restored.
   */
  private static final String IMAGE_KEY = "image";
  private static final String IMAGE_BROWSE_ANALYTICS_PREFIX = "signup";

  public static final String EMAIL_EXTRA = "email";
  public static final String INCENTIVE_TOKEN_EXTRA = "show_incentive";
  public static final String EDITOR_FRAGMENT_TAG = "editor-fragment";

  @Inject private UserImage userImage;
  @Inject private TabService tabService;

  @Inject private PerformSignup performSignup;
  @Inject @SignUp private File sharedSignupImage;
  private TypedFile imageFile;

  /**
   * Assigned by the fragment through init; every method that uses it assumes init has already run.
   */
  AccountEditor editor;
  /**
   * Set true on each resume and false once createAccount hands the image to a SignupInfo. It gates
   * deleting the shared signup image when the activity finishes.
   */
  private boolean ownsImageFile;
  private String incentiveToken;
  /**
   * Holds the SignupInfo returned on signup success. Once non-null, the account exists and only
   * the payment card step remains.
   */
  private SignupInfo signupInfo;

  public CardCaseSignupInfoActivity() {
    super(false);
  }

  @Override protected void onCreate(Bundle inState) {
    super.onCreate(inState);

    getSupportActionBar().setDisplayOptions(
        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
    incentiveToken = getIntent().getStringExtra(INCENTIVE_TOKEN_EXTRA);

    // Only add the editor fragment if one isn't already attached.
    if (getSupportFragmentManager().findFragmentByTag(EDITOR_FRAGMENT_TAG) == null) {
      // A non-empty incentive token starts the editor at SIGNUP_INCENTIVE; otherwise it starts at
      // SIGNUP_ID.
      boolean hasIncentive = !Strings.isEmpty(incentiveToken);
      AccountEditor fragment = AccountEditor.newInstance(hasIncentive
          ? AccountEditor.StepToken.SIGNUP_INCENTIVE
          : AccountEditor.StepToken.SIGNUP_ID);
      fragment.setHasIncentive(hasIncentive);
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, fragment, EDITOR_FRAGMENT_TAG)
          .commit();
    }
  }

  private void setPaymentCard() {
    // The card is read once, and the anonymous call captures it, so any retry sends the same
    // details.
    final Card card = editor.getCard();

    new RetryableCall<PaymentSourceResponse>() {
      @Override
      protected void callServer(Callback<PaymentSourceResponse> callback) {
        tabService.createPaymentSource(
            card.getPan(), card.getVerification(), card.getExpiration(), card.getPostalCode(),
            callback);
      }

      @Override
      protected void onSuccess(PaymentSourceResponse ignored) {
        // The response body is not used; success only moves on to the post-signup workflow.
        finishSignup();
      }
    }.start(this, R.string.account_adding_card_progress, R.string.account_adding_card_failure);
  }


  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();

    // Each resume takes back ownership, so finishing afterwards deletes the shared signup image.
    ownsImageFile = true;
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the file reference is saved, and it may be null if no image was chosen.
    outState.putSerializable(IMAGE_KEY, imageFile);
  }

  @Override protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    imageFile = (TypedFile) inState.getSerializable(IMAGE_KEY);

    // The bitmap is not kept in the bundle, so the thumbnail is rebuilt from the restored file
    // using the same decode, rotate and scale steps as imageChosen.
    if (imageFile != null) {
      File file = imageFile.file();
      Bitmaps.Builder builder = Bitmaps.decode(Bitmaps.fromFile(file));
      ImageOrientation.Orientation orientation = ImageOrientation.readOrientation(file);
      builder.rotateFrom(orientation);
      setThumbnail(builder);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // The shared signup image is no longer needed once the activity is finishing.
    if (isFinishing()) deleteMerchantImage();
  }

  @Override public void onBackPressedHook() {
    // Back presses are forwarded to the editor.
    editor.onBackClicked();
  }

  private void deleteMerchantImage() {
    if (ownsImageFile) {
      FileOperations.delete(sharedSignupImage);
    }
  }

  @Override protected boolean showPhotoSavedToast() {
    return false;
  }

  @Override protected void imageChosen(TypedFile imageFile) {
    // Kept so it can be saved with instance state and included in the SignupInfo built by
    // createAccount.
    this.imageFile = imageFile;

    File file = imageFile.file();
    Bitmaps.Builder builder = Bitmaps.decode(Bitmaps.fromFile(file));
    ImageOrientation.Orientation orientation = ImageOrientation.readOrientation(file);
    builder.rotateFrom(orientation);
    setThumbnail(builder);
  }

  @Override protected String getImageBrowseAnalyticsPrefix() {
    return IMAGE_BROWSE_ANALYTICS_PREFIX;
  }

  /**
   * Scales to the target size, then crops square. It returns true when a bitmap was produced, and
   * toasts and returns false when create yields null.
   */
  private boolean setThumbnail(Bitmaps.Builder builder) {
    Resources r = getResources();
    int targetSize = r.getDimensionPixelSize(R.dimen.signup_merchant_image_size);
    Bitmap bitmap = builder
        .scale(targetSize)
        .square()
        .create(r);
    if (bitmap != null) {
      editor.setUserImage(bitmap);
      // The same bitmap also goes to userImage as a temporary image.
      userImage.forceTemporaryImage(bitmap);
      return true;
    } else {
      Views.toast(this, R.string.missing_image);
      return false;
    }
  }

  private void finishSignup() {
    getWorkflow().afterSignup(this, signupInfo);
  }

  @Override public void onAccountEditorDone(AccountEditor.StepToken finishedStep) {
    // The first done callback creates the account. Once signupInfo is set, a done callback adds
    // the payment card instead.
    if (signupInfo == null) {
      createAccount();
    } else {
      setPaymentCard();
    }
  }

  private void createAccount() {
    SignupInfo signupInfo = new SignupInfo(editor.getFirstName(), editor.getLastName(),
        editor.getEmail(), editor.getNewPassword(), imageFile, incentiveToken);
    // The image now belongs to the signup request, so finishing will not delete it unless a later
    // resume takes ownership back.
    ownsImageFile = false;

    PerformSignup.Listener callback = new PerformSignup.Listener() {
      @Override public void onSignup(SignupInfo signupInfo) {
        // The local variable shadows the field, so the field is named explicitly. The editor then
        // moves to the payment card step.
        CardCaseSignupInfoActivity.this.signupInfo = signupInfo;
        editor.setAndShowNextStep(AccountEditor.StepToken.SIGNUP_PAYMENT_CARD);
      }
    };
    LoadingUi loadingUi = new ManagedLoadingUi(this, R.string.account_creating_account,
        R.string.progress_fail);
    performSignup.callServer(this, loadingUi, signupInfo, callback);
  }

  @Override public AnalyticsService getAnalytics() {
    return analytics;
  }

  @Override public void init(AccountEditor editor, boolean created) {
    this.editor = editor;

    if (created) {
      // The email extra is filled in only when created is true; otherwise the editor's current
      // email is left as it is.
      editor.setEmail(getIntent().getStringExtra(EMAIL_EXTRA));
    }
  }

  @Override public void setEditorTitle(int id) {
    getSupportActionBar().setTitle(id);
  }

  @Override public void onAccountEditorCanceled() {
    // Canceling before the account exists just closes; after that, it skips the card and completes
    // signup.
    if (signupInfo == null) {
      finish();
    } else {
      // Account created, but card not supplied.
      finishSignup();
    }
  }

  /**
   * The incentive token passed here decides which editor step is shown first.
   */
  public static void show(Activity from, String emailAddress, String incentiveToken) {
    Intent intent = new Intent(from, CardCaseSignupInfoActivity.class);
    intent.putExtra(EMAIL_EXTRA, emailAddress);
    intent.putExtra(INCENTIVE_TOKEN_EXTRA, incentiveToken);
    from.startActivity(intent);
  }
}
