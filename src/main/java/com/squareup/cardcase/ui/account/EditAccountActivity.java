/*
 * Runs a multi-step wizard for setting up or editing the logged-in user's account, shown through a
 * single AccountEditor fragment. The launching intent picks one of four flows, and nextStep()
 * turns the current TabsCapability into the StepToken the editor should show next. When the editor
 * reports a step done, onAccountEditorDone runs the server call for that step (password login,
 * name and photo update, card link or card removal) as a RetryableCall. On success,
 * andRefreshAccountStatus reloads the account and doNextStepOrFinish either shows the next step or
 * finishes. A photo picked during the session is tracked in newlyChosenPayerImageFile, kept across
 * recreation, and deleted after a successful save or when finishing.
 */
package com.squareup.cardcase.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.Application;
import com.squareup.Authenticator;
import com.squareup.Card;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.AbstractCardCaseActivity;
import com.squareup.common.CardBrands;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.FileOperations;
import com.squareup.request.CallbackWrapper;
import com.squareup.request.LoadingUi;
import com.squareup.request.RetryableCall;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.PaymentSource;
import com.squareup.server.cardcase.PaymentSourceResponse;
import com.squareup.server.cardcase.TabService;
import com.squareup.ui.CoreWorkflow;
import com.squareup.user.Account;
import com.squareup.user.UserImage;

import retrofit.core.Callback;
import retrofit.core.MainThread;
import retrofit.io.TypedFile;

/**
 * Conditionally present a variety of prompts to set up the user's account.
 */
public class EditAccountActivity extends AbstractCardCaseActivity
                                 implements AccountEditor.Listener, UserImage.Listener {

  /**
   * Only the presence of this extra is checked, never its value; it marks a launch for result, so
   * onCreate preloads RESULT_CANCELED and only a completed enable-tabs flow replaces it with
   * RESULT_OK.
   */
  private static final String EXTRA_FOR_RESULT = "EditAccountActivity.FOR_RESULT";

  /**
   * Lets onCreate find the fragment restored after recreation, so a second editor is never added
   * on top of it.
   */
  private static final String ACCOUNT_EDITOR_TAG = "fragmentsAreOverComplicated";

  /** True if finishing this activity should continue the post-signup workflow. */
  private static final String FINISH_LOGIN_KEY = "finishLogin";
  /**
   * Intent extra holding the Flow enum; it is required, and onCreate throws if it is missing.
   */
  private static final String FLOW_KEY = "flow";
  /**
   * Bundle key for the picked photo file, so it survives activity recreation.
   */
  private static final String CHOSEN_IMAGE_KEY = "chosenImage";

  @Inject AccountService accountService;
  @Inject Authenticator authenticator;
  @Inject Provider<TabsCapability> tabsCapabilityProvider;
  @Inject @Application Context applicationContext;
  @Inject CoreWorkflow workflow;
  @Inject private UserImage userImage;
  @Inject private TabService tabService;
  @Inject MainThread mainThread;

  /**
   * Assigned in init() by the fragment; most handlers dereference it without a check, so they
   * depend on init having run first.
   */
  private AccountEditor editor;

  /**
   * When these are non-null at init(), they are passed to the editor and then cleared, so they are
   * handed over only once.
   */
  private Control backButtonForEditor;
  private Control nextButtonForEditor;

  /**
   * Photo picked in this session but not yet saved; null means no new photo. When it is non-null,
   * saveId sends an update even if the names are unchanged.
   */
  private TypedFile newlyChosenPayerImageFile;

  /** True if a path leading to the ID-editing state has passed the relevant state. */
  private boolean idEdited = false;

  /** True if a path leading to the card-editing state has passed the relevant state. */
  boolean cardViewedOrNoCard = false;

  private boolean finishLogin; // true if finish() continues with the post-signup workflow

  /**
   * Both enable-tabs flows walk through password, identity and card in the same order but use
   * different step tokens; the two edit flows show a single prompt and then end.
   */
  private enum Flow {
    ENABLE_TABS_STRICT, ENABLE_TABS_SOFT, EDIT_ID, EDIT_CARD
  }

  private Flow flow;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A logged-out user is finished before the intent extras are read, so the missing-flow check
    // is never reached in that case.
    if (!authenticator.isLoggedIn()) {
      finish();
      return;
    }

    // Backing out, pressing up or cancelling therefore returns RESULT_CANCELED to the caller.
    if (getIntent().hasExtra(EXTRA_FOR_RESULT)) {
      setResult(RESULT_CANCELED);
    }

    flow = (Flow) getIntent().getSerializableExtra(FLOW_KEY);
    if (flow == null) {
      throw new IllegalArgumentException("No flow specified.");
    }
    finishLogin = getIntent().getBooleanExtra(FINISH_LOGIN_KEY, false);
    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
        | ActionBar.DISPLAY_SHOW_TITLE);

    // Only a first creation adds the editor, seeded with the first step;
    // executePendingTransactions runs the add now instead of on a later pass.
    if (getSupportFragmentManager().findFragmentByTag(ACCOUNT_EDITOR_TAG) == null) {
      final AccountEditor fragment = AccountEditor.newInstance(nextStep());
      fragment.setHasIncentive(false);
      getSupportFragmentManager()
          .beginTransaction()
          .add(android.R.id.content, fragment, ACCOUNT_EDITOR_TAG)
          .commit();
      getSupportFragmentManager().executePendingTransactions();
    } else if (savedInstanceState.getSerializable(CHOSEN_IMAGE_KEY) != null) {
      // A photo picked before the activity was recreated, such as on rotation, is still the one
      // to save.
      imageChosen((TypedFile) savedInstanceState.getSerializable(CHOSEN_IMAGE_KEY));
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key is written even when the value is null, so onCreate's null check decides whether a
    // restored file exists.
    outState.putSerializable(CHOSEN_IMAGE_KEY, newlyChosenPayerImageFile);
  }

  @Override protected void onPause() {
    super.onPause();
    // Pairs with addListener in onResume, so image updates arrive only while the activity is in
    // the foreground.
    userImage.removeListener(this);
  }

  @Override protected boolean showPhotoSavedToast() {
    return false;
  }

  @Override public void onUserImageUpdated(Bitmap newThumbnail) {
    // Fills in the thumbnail only when the editor has no image, so a locally picked photo is not
    // overwritten by a later update.
    if (editor.getUserImage() == null) {
      editor.setUserImage(newThumbnail);
    }
  }

  @Override protected void onResume() {
    super.onResume();

    // The session may have ended while paused; the stack is reset before finishing in that case.
    if (!authenticator.isLoggedIn()) {
      resetActivityStack();
      finish();
    } else {
      // Starting now we need to know when the user image changes.
      userImage.addListener(this);

      // Refresh here to load any account changes made elsewhere.
      authenticator.refresh(this);
    }
  }

  @Override protected String getImageBrowseAnalyticsPrefix() {
    return "identity";
  }

  @Override public void requestImage() {
    // Drops any earlier unsaved pick first, so at most one temporary file is held at a time.
    deleteTempImageFile();
    super.requestImage();
  }

  /**
   * Records the file, decodes it through FileOperations, and posts the resulting bitmap to the
   * main thread for the editor. If decoding fails, it only logs, and the file stays recorded for
   * saving.
   */
  @Override protected void imageChosen(TypedFile payerPhoto) {
    newlyChosenPayerImageFile = payerPhoto;

    final String newImagePath = payerPhoto.file().getPath();
    FileOperations.execute(new Runnable() {
      @Override public void run() {
        final Bitmap bitmap = BitmapFactory.decodeFile(newImagePath);
        if (bitmap != null) {
          mainThread.execute(new Runnable() {
            @Override public void run() {
              editor.setUserImage(bitmap);
            }
          });
        } else {
          SquareLog.warning("Unable to read temporary user image.");
        }
      }
    });
  }

  @Override protected void onBackPressedHook() {
    // With the editor-style action bar showing, back confirms the edit the way next would;
    // otherwise it steps back.
    if (editor.isActionBarIsEditorStyle()) {
      editor.onNextClicked();
    } else {
      editor.onBackClicked();
    }
  }

  @Override public void onAccountEditorCanceled() {
    finish();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // A recreated activity takes the chosen file over, so it is deleted only when finishing.
    if (isFinishing()) deleteTempImageFile();
  }

  private void deleteTempImageFile() {
    if (newlyChosenPayerImageFile != null) {
      FileOperations.delete(newlyChosenPayerImageFile.file());
      newlyChosenPayerImageFile = null;
    }
  }

  /**
   * Returns the next step for the current flow; null means the flow is complete and the activity
   * should finish.
   */
  private AccountEditor.StepToken nextStep() {
    final TabsCapability status = tabsCapabilityProvider.get();
    final AccountEditor.StepToken token;

    switch (flow) {
      case ENABLE_TABS_STRICT:
        token = nextEnableTabsStep(status);
        break;
      case ENABLE_TABS_SOFT:
        token = nextSoftEnableTabsStep(status);
        break;
      case EDIT_ID:
        token = nextEditIdStep(status);
        break;
      case EDIT_CARD:
        token = nextEditCardStep(status);
        break;
      default:
        throw new IllegalStateException("Unknown flow " + flow);
    }
    return token;
  }

  /**
   * Checks are tried in order and the first unmet one wins. For example, tabs off, no password
   * needed, image present but name unset gives PHOTO_REQUIRED even if no card is linked.
   */
  private static AccountEditor.StepToken nextEnableTabsStep(TabsCapability status) {
    AccountEditor.StepToken token;

    if (status.areTabsEnabled()) {
      token = null;
    } else if (status.isPasswordPromptNecessary()) {
      token = AccountEditor.StepToken.REFRESH_PASSWORD;
    } else if (!status.hasImage() || !status.isNameSet()) {
      token = AccountEditor.StepToken.PHOTO_REQUIRED;
    } else if (!status.isActivePaymentSourceSet()) {
      token = AccountEditor.StepToken.PAYMENT_CARD_REQUIRED;
    } else {
      token = null;
    }
    return token;
  }

  /**
   * Same order as the strict flow, but identity and card map to LOGIN_ID and SIGNUP_PAYMENT_CARD.
   */
  private static AccountEditor.StepToken nextSoftEnableTabsStep(TabsCapability status) {
    AccountEditor.StepToken token;

    if (status.areTabsEnabled()) {
      token = null;
    } else if (status.isPasswordPromptNecessary()) {
      token = AccountEditor.StepToken.REFRESH_PASSWORD;
    } else if (!status.hasImage() || !status.isNameSet()) {
      token = AccountEditor.StepToken.LOGIN_ID;
    } else if (!status.isActivePaymentSourceSet()) {
      token = AccountEditor.StepToken.SIGNUP_PAYMENT_CARD;
    } else {
      token = null;
    }
    return token;
  }

  /** Finish when the user has seen the ID-editing prompt one time */
  private AccountEditor.StepToken nextEditIdStep(TabsCapability status) {
    AccountEditor.StepToken token;

    // idEdited is set only when EDIT_ID is returned, so a password prompt first still leads to
    // EDIT_ID next, and the call after that returns null.
    if (!idEdited) {
      if (status.isPasswordPromptNecessary()) {
        token = AccountEditor.StepToken.REFRESH_PASSWORD;
      } else {
        idEdited = true;
        token = AccountEditor.StepToken.EDIT_ID;
      }
    } else {
      token = null;
    }
    return token;
  }

  /** Finish when the user has seen the card-editing prompt one time */
  private AccountEditor.StepToken nextEditCardStep(TabsCapability status) {
    AccountEditor.StepToken token;

    if (!cardViewedOrNoCard) {
      if (status.isPasswordPromptNecessary()) {
        token = AccountEditor.StepToken.REFRESH_PASSWORD;
      } else {
        // The flag is set here, so after this prompt the next call ends the flow; an existing
        // active card gives VIEW_CARD, no card gives LINK_CARD.
        cardViewedOrNoCard = true;
        final Account account = Account.forUser(authenticator.getUser());
        token = (account.getActivePaymentSource() != null) //
            ? AccountEditor.StepToken.VIEW_CARD : AccountEditor.StepToken.LINK_CARD;
      }
    } else {
      token = null;
    }
    return token;
  }

  /**
   * Each flow's handler accepts only the tokens its matching next-step method can produce; any
   * other token throws IllegalStateException.
   */
  @Override public void onAccountEditorDone(AccountEditor.StepToken stepFinished) {
    switch (flow) {
      case ENABLE_TABS_STRICT:
        onEnableTabsDone(stepFinished);
        break;
      case ENABLE_TABS_SOFT:
        onLoginDone(stepFinished);
        break;
      case EDIT_ID:
        onEditIdDone(stepFinished);
        break;
      case EDIT_CARD:
        onEditCardDone(stepFinished);
        break;
      default:
        throw new IllegalStateException("Unknown flow " + flow);
    }
  }

  private void onEnableTabsDone(AccountEditor.StepToken stepFinished) {
    if (stepFinished == AccountEditor.StepToken.REFRESH_PASSWORD) {
      refreshPassword();
    } else if (stepFinished == AccountEditor.StepToken.PHOTO_REQUIRED) {
      saveId();
    } else if (stepFinished == AccountEditor.StepToken.PAYMENT_CARD_REQUIRED) {
      linkPaymentCard();
    } else {
      throw new IllegalStateException("Can't get here from " + stepFinished);
    }
  }

  private void onLoginDone(AccountEditor.StepToken stepFinished) {
    if (stepFinished == AccountEditor.StepToken.REFRESH_PASSWORD) {
      refreshPassword();
    } else if (stepFinished == AccountEditor.StepToken.LOGIN_ID) {
      saveId();
    } else if (stepFinished == AccountEditor.StepToken.SIGNUP_PAYMENT_CARD) {
      linkPaymentCard();
    } else {
      throw new IllegalStateException("Can't get here from " + stepFinished);
    }
  }

  private void onEditIdDone(AccountEditor.StepToken stepFinished) {
    if (stepFinished == AccountEditor.StepToken.REFRESH_PASSWORD) {
      refreshPassword();
    } else if (stepFinished == AccountEditor.StepToken.EDIT_ID) {
      saveId();
    } else {
      throw new IllegalStateException("Can't get here from " + stepFinished);
    }
  }

  private void onEditCardDone(AccountEditor.StepToken stepFinished) {
    if (stepFinished == AccountEditor.StepToken.REFRESH_PASSWORD) {
      refreshPassword();
    } else if (stepFinished == AccountEditor.StepToken.VIEW_CARD) {
      // If the editor did not request removal, no server call or refresh is made here.
      if (editor.removeCardRequested()) {
        removeCard();
      }
    } else if (stepFinished == AccountEditor.StepToken.LINK_CARD) {
      linkPaymentCard();
    } else {
      throw new IllegalStateException("Can't get here from " + stepFinished);
    }
  }

  private void removeCard() {
    // The user and card are read when the call runs; if the user is gone by then, the activity
    // finishes instead of calling the server.
    new RetryableCall<SimpleResponse>() {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        final User user = authenticator.getUser();
        if (user == null) {
          finish();
        } else {
          final Account account = Account.forUser(user);
          final String pSourceId = account.getActivePaymentSource().getId();

          tabService.removePaymentSource(pSourceId, callback);
        }
      }

      @Override protected void onSuccess(SimpleResponse response) {
        // surrenderUi hands this call's loading UI to the follow-up refresh, so the same progress
        // display carries on.
        LoadingUi ui = surrenderUi();
        andRefreshAccountStatus(ui, R.string.changes_saved);
      }
    }.start(this, R.string.account_update_title, R.string.account_update_fail);
  }

  private void linkPaymentCard() {
    final Card card = editor.getCard();
    // A null card from the editor is treated like a cancel and finishes the activity.
    if (card == null) {
      onAccountEditorCanceled();
    } else {
      new RetryableCall<PaymentSourceResponse>() {
        @Override protected void callServer(Callback<PaymentSourceResponse> callback) {
          tabService.createPaymentSource(//
              card.getPan(), card.getVerification(), card.getExpiration(), card.getPostalCode(),
              callback);
        }

        @Override protected void onSuccess(PaymentSourceResponse response) {
          LoadingUi ui = surrenderUi();
          andRefreshAccountStatus(ui, R.string.changes_saved);
        }
      }.start(this, R.string.account_update_title, R.string.account_update_fail);
    }
  }

  private void refreshPassword() {
    new RetryableCall<SimpleResponse>() {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        // Wraps the callback so an expired session, which here means a rejected password, shows
        // the invalid-password message on the current loading UI.
        Callback<SimpleResponse> wrappedCallback = new CallbackWrapper<SimpleResponse>(callback) {
          @Override public void sessionExpired() {
            peekUi().fail(getString(R.string.password_invalid),
                getString(R.string.password_invalid_hint), false);
          }
        };

        authenticator.logIn(editor.getRefreshPassword(), wrappedCallback);
      }

      @Override protected void onSuccess(SimpleResponse response) {
        // Passing 0 means no toast is shown after a password refresh.
        andRefreshAccountStatus(surrenderUi(), 0);
      }
    }.start(this, R.string.account_refresh_password_request, R.string.password_invalid);
  }

  private void saveId() {
    final User user = authenticator.getUser();
    // Assumes a logged-in user; with no new photo and identical first and last names, the flow
    // ends as if cancelled and no request is sent.
    if (newlyChosenPayerImageFile == null //
        && editor.getFirstName().equals(user.getFirstName())
        && editor.getLastName().equals(user.getLastName())) {
      // Nothing changed.
      onAccountEditorCanceled();
      return;
    }

    // Show the chosen image right away while the update is sent.
    if (newlyChosenPayerImageFile != null) {
      // The edited bitmap is shown as the user image while the upload is in progress.
      userImage.forceTemporaryImage(editor.getUserImage());
    }

    new RetryableCall<SimpleResponse>() {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        // First and last names are joined with one space, for example "Jane" and "Doe" become
        // "Jane Doe"; the photo file may be null.
        accountService.updateAccount(editor.getFirstName() + ' ' + editor.getLastName(),
            newlyChosenPayerImageFile, callback);
      }

      @Override protected void onSuccess(SimpleResponse response) {
        // Clear the temp image file so refresh behaves as expected.
        deleteTempImageFile();
        // The file is deleted and nulled before the refresh, so a later saveId does not resend it.
        andRefreshAccountStatus(surrenderUi(), R.string.changes_saved);
      }
    }.start(this, R.string.account_update_title, R.string.account_update_fail);
  }

  /**
   * Reloads the user so the next nextStep() sees the server's updated state. A positive toast id
   * is shown, and the flow only advances if resumed() returns true.
   */
  private void andRefreshAccountStatus(LoadingUi ui, final int toast) {
    new RetryableCall<SimpleResponse>() {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        authenticator.refresh(callback);
      }

      @Override protected void onSuccess(SimpleResponse response) {
        if (toast > 0) {
          Toast.makeText(EditAccountActivity.this, toast, Toast.LENGTH_SHORT).show();
        }

        if (resumed()) {
          doNextStepOrFinish();
        }
      }
    }.start(ui);
  }

  /**
   * Either shows the next step in the same editor or ends the activity, reporting success to a
   * for-result caller only from the enable-tabs flows.
   */
  private void doNextStepOrFinish() {
    AccountEditor.StepToken nextStep = nextStep();
    if (nextStep != null) {
      editor.setAndShowNextStep(nextStep);
    } else {
      // If you get to the end of the enable tabs flow, we assume everything has
      // gone just fine.
      if (flow == Flow.ENABLE_TABS_SOFT || flow == Flow.ENABLE_TABS_STRICT) {
        if (getIntent().hasExtra(EXTRA_FOR_RESULT)) {
          setResult(RESULT_OK);
        }
      }
      finish();
    }
  }

  /**
   * Every exit path, including cancel, up and logout, continues the post-signup workflow when the
   * launching intent asked for it.
   */
  @Override public void finish() {
    if (finishLogin) {
      // Continue with the post-signup workflow.
      workflow.afterSignup(this, null);
    }
    super.finish();
  }

  /**
   * Called by the fragment to bind itself. On a fresh start it prefills the editor from the
   * current user, or resets the stack and finishes if no user is logged in.
   */
  @Override public void init(AccountEditor editor, boolean freshStart) {
    this.editor = editor;

    if (freshStart) {
      final User user = authenticator.getUser();
      if (user == null) {
        resetActivityStack();
        finish();
        return;
      }

      final TabsCapability status = tabsCapabilityProvider.get();
      // Names are prefilled only when the account already has one set.
      if (status.isNameSet()) {
        editor.setFirstName(user.getFirstName());
        editor.setLastName(user.getLastName());
      }

      final PaymentSource paymentCard = Account.forUser(user).getActivePaymentSource();
      if (paymentCard != null) {
        // The brand name string from the payment source is mapped to a Card.Brand for display
        // alongside the card suffix.
        final Card.Brand brand = CardBrands.brandForName(paymentCard.getCardBrand());
        editor.setCardInfo(brand, paymentCard.getCardSuffix());
      }
    }

    if (backButtonForEditor != null) {
      editor.setControls(backButtonForEditor, nextButtonForEditor);
      backButtonForEditor = null;
      nextButtonForEditor = null;
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    final boolean isUpPressed;
    // Up finishes the activity; any other item is reported as not handled.
    if (item.getItemId() == android.R.id.home) {
      finish();
      isUpPressed = true;
    } else {
      isUpPressed = false;
    }
    return isUpPressed;
  }

  @Override public void setEditorTitle(int titleStringId) {
    getSupportActionBar().setTitle(titleStringId);
  }

  /** Starts enable tabs in strict mode, requiring payment source and profile info. */
  public static void startEnableTabsStrict(Context context) {
    context.startActivity(getEnableTabsStrictIntent(context));
  }

  /**
   * Same strict-flow intent, plus the for-result marker so the caller receives RESULT_OK or
   * RESULT_CANCELED.
   */
  public static Intent getEnableTabsStricForResultIntent(Context context) {
    return getEnableTabsStrictIntent(context).putExtra(EXTRA_FOR_RESULT, true);
  }

  public static Intent getEnableTabsStrictIntent(Context context) {
    Intent intent = new Intent(context, EditAccountActivity.class);
    intent.putExtra(FLOW_KEY, Flow.ENABLE_TABS_STRICT);
    return intent;
  }

  /** Soft flow, starting with basic identity data (photo and name) */
  public static void startEnableTabsSoft(Context context) {
    // The only launcher shown that sets FINISH_LOGIN_KEY, so finishing this flow continues the
    // post-signup workflow.
    final Intent intent = new Intent(context, EditAccountActivity.class);
    intent.putExtra(FLOW_KEY, Flow.ENABLE_TABS_SOFT);
    intent.putExtra(FINISH_LOGIN_KEY, true);
    context.startActivity(intent);
  }

  public static void startToEditId(Context context) {
    final Intent intent = intentToStartEditId(context);
    context.startActivity(intent);
  }

  public static Intent intentToStartEditId(Context context) {
    final Intent intent = new Intent(context, EditAccountActivity.class);
    intent.putExtra(FLOW_KEY, Flow.EDIT_ID);
    return intent;
  }

  public static void startToEditPayerCard(Context context) {
    // Opens the card-editing flow, which shows the user's existing card or a prompt to link one.
    final Intent intent = new Intent(context, EditAccountActivity.class);
    intent.putExtra(FLOW_KEY, Flow.EDIT_CARD);
    context.startActivity(intent);
  }
}
