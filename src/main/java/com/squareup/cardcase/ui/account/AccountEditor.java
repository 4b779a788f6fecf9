/*
 * A fragment that runs the account signup and edit screens as a wizard of steps, each shown as one
 * child of a view flipper. Each StepToken builds a fresh SignupStep that knows its back and next
 * tokens, its title and its flipper child. Next and back ask the current step for a token: a
 * different token moves to that step, while the step's own token means stay, after the step either
 * rejects the input or reports done or canceled to the hosting activity. The back and next
 * controls come from menu items or from a save/discard action-bar view, and update() lets the
 * current step set their title, visibility and enabled state whenever a field changes. Views must
 * exist from onCreateView before onActivityCreated shows the first step.
 */
package com.squareup.cardcase.ui.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.squareup.Card;
import com.squareup.EmailValidator;
import com.squareup.cardcase.R;
import com.squareup.fragment.SquareFragment;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.ui.AnalyticsOnClickListener;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.Keyboard;
import com.squareup.ui.ManagedDialog;
import com.squareup.ui.Views;
import com.squareup.util.Strings;
import com.squareup.widgets.EmptyTextWatcher;
import com.squareup.widgets.SafeViewFlipper;
import com.squareup.widgets.card.CardEditorView;
import com.squareup.widgets.card.CardViewer;

/**
 * Account creation wizard.
 */
public class AccountEditor extends SquareFragment {

  /**
   * The same key holds the starting token in the fragment arguments and the current token in saved
   * state.
   */
  private static final String STEP_KEY = "step";

  private static final String ANALYTICS_TAG = "account_editor";
  /**
   * Each of these events is logged with the current step token's name as its value.
   */
  private static final String ANALYTICS_STEP_STARTED = "evt_step_started";
  private static final String ANALYTICS_SAVED = "evt_saved";
  private static final String ANALYTICS_DISCARDED = "evt_discarded";

  /**
   * Stubs let update() run before real controls are bound; onPrepareOptionsMenu treats a
   * StubControl, like null, as a sign that the menu was never bound.
   */
  Control backButton = new StubControl();
  Control nextButton = new StubControl();

  /**
   * strict and optional both need a card before Next proceeds, and optional also shows a Skip back
   * button; editor lets Next finish with or without a card and switches the action bar to
   * save/discard.
   */
  enum CardEditorStyle {
    strict, optional, editor
  }

  /**
   * Tokens are serializable and small, so they go into bundles; getStep builds a new step object
   * on every navigation, which reads the fragment's current state such as hasIncentive.
   */
  public enum StepToken {
    SIGNUP_INCENTIVE {
      @Override SignupStep getStep(AccountEditor editor) {
        return editor.new Incentive(StepToken.SIGNUP_INCENTIVE, StepToken.SIGNUP_ID);
      }
    },
    SIGNUP_ID {
      @Override SignupStep getStep(AccountEditor editor) {
        // The way back to the incentive exists only if setHasIncentive(true) was called before
        // this token is resolved.
        StepToken back = editor.hasIncentive ? SIGNUP_INCENTIVE : null;
        return editor.new YourId(SIGNUP_ID, back, SIGNUP_EMAIL_AND_PASSWORD,
            R.string.account_name_and_photo_title,
            true, false);
      }
    },
    SIGNUP_EMAIL_AND_PASSWORD {
      @Override SignupStep getStep(AccountEditor editor) {
        return editor.new SignupEmailAndPasswordStep();
      }
    },
    SIGNUP_PAYMENT_CARD {
      @Override SignupStep getStep(AccountEditor editor) {
        // With no back and no next, Skip reports the editor canceled and Done reports it finished
        // once a card is entered.
        return editor.new LinkCardStep(StepToken.SIGNUP_PAYMENT_CARD, null, null,
            R.string.account_add_card_title,
            CardEditorStyle.optional);
      }
    },
    REFRESH_PASSWORD {
      @Override SignupStep getStep(AccountEditor editor) {
        return editor.new RefreshPasswordStep();
      }
    },
    PHOTO_REQUIRED {
      @Override SignupStep getStep(AccountEditor editor) {
        return editor.new YourId(StepToken.PHOTO_REQUIRED, null, null,
            R.string.account_photo_required_title,
            false, false);
      }
    },
    PAYMENT_CARD_REQUIRED {
      @Override SignupStep getStep(AccountEditor editor) {
        return editor.new LinkCardStep(StepToken.PAYMENT_CARD_REQUIRED, null, null,
            R.string.account_payment_card_required_title, CardEditorStyle.strict);
      }
    },
    LOGIN_ID {
      @Override SignupStep getStep(AccountEditor editor) {
        return editor.new YourId(LOGIN_ID, null, null,
            R.string.account_name_and_photo_title, true, false);
      }
    },
    EDIT_ID {
      @Override SignupStep getStep(AccountEditor editor) {
        // Cannot go back: this step is a terminal step initially. Tapping "back" will cause the
        // editor to report that it was canceled (discarded).
        return editor.new YourId(EDIT_ID, null, null,
            R.string.account_name_and_photo_title, true, true);
      }
    },
    VIEW_CARD {
      @Override SignupStep getStep(AccountEditor editor) {
        // Cannot go back: tapping back will cause the editor to report that it was canceled
        // (discarded).
        return editor.new ViewCardStep(VIEW_CARD);
      }
    },
    LINK_CARD {
      @Override SignupStep getStep(AccountEditor editor) {
        // Cannot go back: this step is a terminal step initially. Tapping "back" will cause the
        // editor to report that it was canceled (discarded).
        return editor.new LinkCardStep(LINK_CARD, null, null, R.string.account_add_card_title,
            CardEditorStyle.editor);
      }
    };

    abstract SignupStep getStep(AccountEditor editor);
  }

  /**
   * Implemented by the hosting activity; getListener casts the activity, so a host that does not
   * implement it fails with ClassCastException.
   */
  public interface Listener {
    void onAccountEditorDone(StepToken step);

    void onAccountEditorCanceled();

    void requestImage();

    void setEditorTitle(int titleResId);

    void init(AccountEditor editor, boolean firstTime);
  }

  /**
   * The starting step travels in the arguments so it survives fragment recreation.
   */
  public static AccountEditor newInstance(StepToken step) {
    Bundle args = new Bundle();
    args.putSerializable(STEP_KEY, step);
    AccountEditor editor = new AccountEditor();
    editor.setArguments(args);
    return editor;
  }

  private boolean actionBarIsEditorStyle = false;
  /**
   * Nulling both controls makes setControls skip detaching old listeners and makes
   * onPrepareOptionsMenu rebuild the menu, which then takes the save/discard branch of
   * onCreateOptionsMenu. Steps that call this never touch the controls in update(), so the window
   * where they are null is harmless.
   */
  public void goEditorStyle() {
    if (!actionBarIsEditorStyle) {
      actionBarIsEditorStyle = true;
      nextButton = backButton = null;
      getSquareActivity().invalidateOptionsMenu();
    }
  }

  public boolean isActionBarIsEditorStyle() {
    return actionBarIsEditorStyle;
  }

  public AccountEditor() {
    setHasOptionsMenu(true);
  }

  /**
   * Saved state wins over the arguments, so after rotation the wizard resumes on the step it was
   * on rather than the starting one.
   */
  @Override public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);

    StepToken step = state == null ? null : (StepToken) state.getSerializable(STEP_KEY);
    if (step == null) {
      step = (StepToken) getArguments().getSerializable(STEP_KEY);
    }
    if (step == null) {
      throw new IllegalStateException("No step to start at.");
    }
    setAndShowNextStep(step);

    // init learns whether this is a fresh start or a restore, so it can skip work already done.
    boolean isFirstTime = state == null;
    getListener().init(this, isFirstTime);
  }

  /**
   * When goBack has nowhere to go it reports the cancel and returns the current token, so nothing
   * moves. Otherwise the back step is rebuilt and shown with showPrevious, which assumes its view
   * is the flipper child just before the current one.
   */
  public void onBackClicked() {
    StepToken result = step.goBack();
    if (result != step.getToken()) {
      step = result.getStep(this);
      flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
          R.anim.core_view_flipper_slide_in_from_left));
      flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
          R.anim.core_view_flipper_slide_out_to_right));
      flipper.showPrevious();
      initStep();
    }
  }

  /**
   * Both branches end in setControls, which re-runs the current step's init and update against the
   * new controls.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    if (!actionBarIsEditorStyle) {
      inflater.inflate(R.menu.card_case_signup_info_menu, menu);
      setControls(new Control.ForMenu(menu.findItem(R.id.account_back)),
          new Control.ForMenu(menu.findItem(R.id.account_next)));

    } else {
      ActionBar actionBar = getSquareActivity().getSupportActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

      LayoutInflater actionBarLayoutInflater = getSquareActivity().getLayoutInflater()
          .cloneInContext(actionBar.getThemedContext());
      View layout = actionBarLayoutInflater.inflate(R.layout.action_bar_save_changes, null);
      // The -1 values are MATCH_PARENT in both directions, so the save/discard view fills the
      // action bar.
      actionBar.setCustomView(layout, new ActionBar.LayoutParams(-1, -1));

      // Save maps to the next action and discard to back; editor-style steps have no next or back
      // token, so these report done or canceled.
      Control.ForView nextButton = new Control.ForView(layout.findViewById(R.id.save_item));
      Control.ForView backButton = new Control.ForView(layout.findViewById(R.id.discard_item));

      setControls(backButton, nextButton);
    }
  }

  /**
   * Covers controls nulled by goEditorStyle and stubs never replaced by a real menu.
   */
  @Override public void onPrepareOptionsMenu(Menu menu) {
    // If the back & next controls were never bound to a real menu (they are null or still
    // stubs), populate the menu here.
    if (backButton == null || backButton instanceof StubControl) {
      menu.clear();
      onCreateOptionsMenu(menu, getSquareActivity().getSupportMenuInflater());
    }
  }

  private boolean hasIncentive;

  public void setHasIncentive(boolean hasIncentive) {
    this.hasIncentive = hasIncentive;
  }

  /**
   * init must run before update so the step's focus and number pad state are set before the
   * controls are recomputed.
   */
  private void initStep() {
    step.init();
    update();
  }

  /**
   * Listeners are cleared from the old controls so stale menu items or views no longer drive
   * navigation.
   */
  public void setControls(Control backButton, Control nextButton) {
    if (this.backButton != null) {
      this.backButton.setListener(null);
      this.nextButton.setListener(null);
    }

    backButton.setListener(new Control.Listener() {
      @Override public void onAction() {
        onBackClicked();
      }
    });
    nextButton.setListener(new Control.Listener() {
      @Override public void onAction() {
        onNextClicked();
      }
    });

    this.backButton = backButton;
    this.nextButton = nextButton;

    // Rebinding re-runs init, so the step-started event and the title are logged and set again.
    initStep();
  }

  /**
   * Read by the listener during onAccountEditorDone to tell a card removal from a save.
   */
  private boolean removeCardRequested;

  public boolean removeCardRequested() {
    return removeCardRequested;
  }

  private void doRemoveCard() {
    // The flag must be set before reporting, since the done callback reads it right away.
    removeCardRequested = true;
    reportEditorDone();
  }

  private CardEditorView cardEditor;
  private CardViewer cardViewer;

  private View userOverlayView;
  private ImageView userImageView;
  private View addPhotoPrompt;
  private View incentiveBubble;

  private TextView firstName;
  private TextView lastName;
  private EditText email;
  private SafeViewFlipper flipper;
  private TextView createPassword;
  private TextView echoPassword;
  private TextView refreshPassword;
  private TextView finePrint;

  private Keyboard numberPad;

  private Bitmap userBitmap;

  private ManagedDialog removeCardDialog;

  /**
   * Whether the current step shows the custom number pad instead of relying on the soft keyboard
   * alone.
   */
  private boolean numberPadInUse;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    View layout = inflater.inflate(R.layout.account_editor, container, false);

    SoftKeyboardTattleTaleLayout root = (SoftKeyboardTattleTaleLayout) layout.findViewById(R.id.root);
    root.setListener(new SoftKeyboardTattleTaleLayout.Listener() {
      // The soft keyboard appears for the postal code field, for example, and would overlap the
      // number pad.
      @Override public void onSoftKeyboardChange(boolean visible) {
        if (numberPadInUse) {
          // Hide the number pad while the soft keyboard is showing.
          numberPad.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
      }
    });

    flipper = (SafeViewFlipper) layout.findViewById(R.id.account_flipper);
    email = (EditText) layout.findViewById(R.id.email);
    createPassword = (TextView) layout.findViewById(R.id.account_create_password);
    echoPassword = (TextView) layout.findViewById(R.id.account_echo_password);
    refreshPassword = (TextView) layout.findViewById(R.id.account_refreshed_password);

    userImageView = (ImageView) layout.findViewById(R.id.account_user_image);
    addPhotoPrompt = layout.findViewById(R.id.account_user_add_photo_prompt);

    cardEditor = (CardEditorView) layout.findViewById(R.id.account_card_editor);
    incentiveBubble = layout.findViewById(R.id.incentive_bubble);

    View incentiveSplash = layout.findViewById(R.id.incentive_splash_hologram);
    // Tapping the incentive splash acts like Next.
    incentiveSplash.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onNextClicked();
      }
    });

    cardEditor.setListener(new CardEditorView.Listener() {
      @Override public void cardEditorChanged() {
        update();
      }

      @Override public void cardEditingDone() {
        onNextClicked();
      }
    });
    numberPad = (Keyboard) layout.findViewById(R.id.keyboard);
    cardViewer = (CardViewer) layout.findViewById(R.id.card_viewer);
    Button changeCard = (Button) layout.findViewById(R.id.change_card_button);
    changeCard.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View button) {
        onNextClicked();
      }
    });
    Button removeCard = (Button) layout.findViewById(R.id.remove_card_button);
    removeCard.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View button) {
        // Created once and reused, so the activity manages a single dialog instance.
        if (removeCardDialog == null) {
          removeCardDialog = getSquareActivity().manage(new RemoveCardDialog());
        }
        removeCardDialog.show();
      }
    });

    userOverlayView = layout.findViewById(R.id.account_user);
    userOverlayView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getSquareActivity().getAnalytics().buttonTapped("account_add_photo_button");
        getListener().requestImage();
      }
    });

    firstName = (TextView) layout.findViewById(R.id.first_name);
    lastName = (TextView) layout.findViewById(R.id.last_name);

    // One watcher shared by every text field, so any edit recomputes the current step's controls.
    TextWatcher textWatcher = new EmptyTextWatcher() {
      @Override public void afterTextChanged(Editable s) {
        update();
      }
    };
    firstName.addTextChangedListener(textWatcher);
    lastName.addTextChangedListener(textWatcher);

    TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Both Done and Next from the keyboard advance the wizard.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
          onNextClicked();
          handled = true;
        }
        return handled;
      }
    };
    lastName.setOnEditorActionListener(actionListener);

    finePrint = (TextView) layout.findViewById(R.id.account_fine_print);
    setHtmlWithClickableLinks(finePrint, R.string.account_fine_print_html);
    TextView disclaimer = (TextView) layout.findViewById(R.id.incentive_splash_disclaimer);
    setHtmlWithClickableLinks(disclaimer, R.string.incentive_splash_disclaimer);

    email.addTextChangedListener(textWatcher);
    createPassword.addTextChangedListener(textWatcher);

    refreshPassword.addTextChangedListener(textWatcher);
    refreshPassword.setOnEditorActionListener(actionListener);

    echoPassword.addTextChangedListener(textWatcher);
    echoPassword.setOnEditorActionListener(actionListener);
    // This replaces the listener set on the line above, so only Done advances from the
    // confirmation field.
    echoPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          handled = true;
          onNextClicked();
        }
        return handled;
      }
    });

    return layout;
  }

  private void setHtmlWithClickableLinks(TextView textView, int resource) {
    // Without a movement method the links in the HTML text would show but not respond to taps.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    CharSequence htmlText = Html.fromHtml(getActivity().getString(resource));
    textView.setText(htmlText);
  }

  /**
   * Only the token is saved; the step object is rebuilt from it in onActivityCreated.
   */
  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putSerializable(STEP_KEY, step.getToken());
  }

  private SignupStep step;

  /**
   * Asking for the token already shown does nothing, which is how a rejected goForth stays put
   * without re-running init. For example, YourId on SIGNUP_ID with a blank last name returns
   * SIGNUP_ID, and the call ends here.
   */
  public void setAndShowNextStep(StepToken step) {
    if (this.step == null || this.step.getToken() != step) {
      this.step = step.getStep(this);
      flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
          R.anim.core_view_flipper_slide_in_from_right));
      flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
          R.anim.core_view_flipper_slide_out_to_left));
      // Jumping by id lets forward moves skip flipper children, unlike the back path.
      flipper.setDisplayedChildById(this.step.viewId());

      initStep();
    }
  }

  public void setEmail(String emailAddress) {
    email.setText(emailAddress);
  }

  public String getEmail() {
    // The email and both names are trimmed; the password getters return the text unchanged.
    return email.getText().toString().trim();
  }

  public String getNewPassword() {
    return createPassword.getText().toString();
  }

  public void setFirstName(String firstName) {
    this.firstName.setText(firstName);
  }

  public String getFirstName() {
    return firstName.getText().toString().trim();
  }

  public void setLastName(String lastName) {
    this.lastName.setText(lastName);
  }

  public String getLastName() {
    return lastName.getText().toString().trim();
  }

  public String getRefreshPassword() {
    return refreshPassword.getText().toString();
  }

  public void setCardInfo(Card.Brand brand, String last4) {
    cardViewer.setCardInfo(brand, last4);
  }

  public Card getCard() {
    return cardEditor.getCard();
  }

  /**
   * update() recomputes the photo prompt and the Next state, which depend on userBitmap.
   */
  public void setUserImage(Bitmap image) {
    userBitmap = image;
    userImageView.setImageBitmap(image);
    userOverlayView.setBackgroundResource(R.drawable.quickcontact_badge_overlay_light);
    update();
  }

  public Bitmap getUserImage() {
    return userBitmap;
  }

  private Listener getListener() {
    return (Listener) getActivity();
  }

  public void onNextClicked() {
    setAndShowNextStep(step.goForth());
  }

  private void reportEditorCanceled() {
    // Logs the step where the user left before telling the host.
    getAnalytics().log(ANALYTICS_TAG, ANALYTICS_DISCARDED, step.getToken().name());
    getListener().onAccountEditorCanceled();
  }

  private void reportEditorDone() {
    getAnalytics().log(ANALYTICS_TAG, ANALYTICS_SAVED, step.getToken().name());
    getListener().onAccountEditorDone(step.getToken());
  }

  /**
   * Lives inside the fragment so each step reads and writes its views directly.
   */
  private interface SignupStep {
    void update(Control backButton, Control nextButton);

    void init();

    int viewId();

    StepToken goBack();

    StepToken goForth();

    StepToken getToken();
  }

  private void update() {
    step.update(backButton, nextButton);
  }

  private void setNumberPadInUse(boolean isInUse) {
    // Only a real change toggles visibility, so repeated calls with the same value cost nothing.
    if (numberPadInUse != isInUse) {
      numberPadInUse = isInUse;
      numberPad.setVisibility(isInUse ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A null back or next makes that direction finish the editor: goBack reports canceled and
   * goForth reports done, and each then returns its own token so the flipper stays.
   */
  private abstract class BaseStep implements SignupStep {
    private final StepToken back;
    private final StepToken next;
    private final StepToken self;
    private final int title;
    private final int view;

    protected BaseStep(StepToken self, StepToken back, StepToken next, int title, int view) {
      this.back = back;
      this.next = next;
      this.self = self;
      this.title = title;
      this.view = view;
    }

    @Override public StepToken getToken() {
      return self;
    }

    @Override public StepToken goBack() {
      if (back == null) {
        reportEditorCanceled();
        return getToken();
      }
      return back;
    }

    @Override public StepToken goForth() {
      if (next == null) {
        reportEditorDone();
        return getToken();
      }
      return next;
    }

    @Override public void init() {
      // Every step starts with the number pad off; LinkCardStep turns it back on after calling
      // this.
      setNumberPadInUse(false);
      getListener().setEditorTitle(title);
      getAnalytics().log(ANALYTICS_TAG, ANALYTICS_STEP_STARTED, getToken().name());
    }

    @Override public int viewId() {
      return view;
    }
  }

  /**
   * Back cancels the editor; Next is hidden here, and the change-card button reaches LINK_CARD
   * through onNextClicked.
   */
  private class ViewCardStep extends BaseStep {
    protected ViewCardStep(StepToken self) {
      super(self, null, StepToken.LINK_CARD,
          R.string.account_edit_card_title,
          R.id.view_payment_card);
    }

    @Override public void init() {
      super.init();
      Views.hideSoftKeyboard(getView());
    }

    @Override public void update(Control backButton, Control nextButton) {
      nextButton.setVisible(false);
    }
  }

  private class LinkCardStep extends BaseStep {
    private final CardEditorStyle style;

    protected LinkCardStep(StepToken self, StepToken back, StepToken next,
        int title, CardEditorStyle style) {
      super(self, back, next, title, R.id.account_payment_card);
      this.style = style;
    }

    /**
     * A missing card keeps strict and optional on this step; editor style proceeds with any card,
     * including none.
     */
    @Override public StepToken goForth() {
      Card card = cardEditor.getCard();
      if (style != CardEditorStyle.editor && card == null) {
        return getToken();
      }
      return super.goForth();
    }

    @Override public int viewId() {
      // Runs when setAndShowNextStep asks for the child id, so the soft keyboard is dropped before
      // the card editor and number pad appear.
      Views.hideSoftKeyboard(getView());
      return super.viewId();
    }

    @Override public void init() {
      super.init();
      if (style == CardEditorStyle.editor) {
        goEditorStyle();
      }
      setNumberPadInUse(true);
      cardEditor.requestFocus();
      incentiveBubble.setVisibility(hasIncentive ? View.VISIBLE : View.GONE);

      LinearLayout.LayoutParams c =
          (LinearLayout.LayoutParams) cardEditor.getLayoutParams();
      // With the incentive bubble shown above the card editor, the extra top gap is dropped.
      c.topMargin = hasIncentive
          ? 0
          : (int) getResources().getDimension(R.dimen.card_sheet_vgap_large);
    }

    @Override public void update(Control backButton, Control nextButton) {
      // The Skip label sits on the back control; with no back token it reports the editor
      // canceled.
      if (style == CardEditorStyle.optional) {
        backButton.setVisible(true);
        backButton.setTitle(R.string.account_skip_button);
      }
      if (style != CardEditorStyle.editor) {
        nextButton.setTitle(R.string.account_done_button);
        nextButton.setEnabled(cardEditor.getCard() != null);
      }

      // The ABC key appears only while the postal code is being edited, which needs letters in
      // some regions.
      numberPad.setCustomButtonType(cardEditor.isEditingPostalCode()
          ? Keyboard.CustomButtonType.ABC
          : Keyboard.CustomButtonType.NONE);
    }
  }

  private class YourId extends BaseStep {
    private final boolean photoOptional;
    private final boolean isEditorStyleStep;

    private YourId(StepToken self, StepToken back, StepToken next, int title,
        boolean photoOptional, boolean isEditorStyleStep) {
      super(self, back, next, title, R.id.account_your_id);
      this.photoOptional = photoOptional;
      this.isEditorStyleStep = isEditorStyleStep;
    }

    @Override public StepToken goForth() {
      // A bad name shows a dialog and focuses the first blank field, first name before last name.
      // A missing required photo alone stays silently, since Next is already disabled in that
      // case.
      boolean ok = isValidName() && isValidPhoto();
      if (!ok) {
        if (!isValidName()) {
          showInvalidNameDialog();
          if (Strings.isBlank(firstName.getText())) {
            firstName.requestFocus();
          } else {
            lastName.requestFocus();
          }
        }
        return getToken();
      }
      return super.goForth();
    }

    @Override public void init() {
      super.init();
      if (isEditorStyleStep) {
        goEditorStyle();
      }
      firstName.requestFocus();
    }

    @Override public void update(Control backButton, Control nextButton) {
      // Editor-style steps leave the save/discard controls alone.
      if (!isEditorStyleStep) { // When in the editor, the back button is just "discard editor".
        backButton.setVisible(false);

        nextButton.setTitle(R.string.next);
        nextButton.setEnabled(isValidName() && isValidPhoto());
      }
      addPhotoPrompt.setVisibility(userBitmap != null ? View.GONE : View.VISIBLE);
    }

    private boolean isValidName() {
      return !Strings.isBlank(getFirstName()) && !Strings.isBlank(getLastName());
    }

    private boolean isValidPhoto() {
      // Example: PHOTO_REQUIRED passes false, so Next stays disabled until setUserImage supplies a
      // bitmap.
      return photoOptional || userBitmap != null;
    }

    private void showInvalidNameDialog() {
      getSquareActivity().manage(
          new ErrorDialogFactory(R.string.account_full_name_title, R.string.account_full_name_error,
              "account_password_too_short_dismiss_button")).show();
    }
  }

  private class Incentive extends BaseStep {
    /**
     * No back token, so back from the splash cancels the editor.
     */
    protected Incentive(StepToken self, StepToken next) {
      super(self, null, next,
          R.string.application_label, R.id.account_incentive);
    }

    @Override public void init() {
      super.init();
    }

    @Override public void update(Control backButton, Control nextButton) {
      nextButton.setVisible(true);
      nextButton.setEnabled(true);
      nextButton.setTitle(R.string.next);
    }
  }

  private class SignupEmailAndPasswordStep extends BaseStep {
    protected SignupEmailAndPasswordStep() {
      super(StepToken.SIGNUP_EMAIL_AND_PASSWORD, StepToken.SIGNUP_ID, null,
          R.string.account_email_and_password_title,
          R.id.account_account);
    }

    /**
     * Checks run in order: email format, then password length, then match, and the first failure
     * shows its dialog and keeps this step. Example: email valid and password "abc" shows the
     * too-short dialog and clears both fields.
     */
    @Override public StepToken goForth() {
      if (!EmailValidator.isValid(getEmail())) {
        showInvalidEmailDialog();
        email.requestFocus();
        return getToken();
      }
      if (!passwordLengthOkay()) {
        showPasswordTooShortDialog();
        clearPasswords();
        createPassword.requestFocus();
        return getToken();
      }
      if (!passwordsMatch()) {
        showPasswordMismatchDialog();
        clearPasswords();
        return getToken();
      }
      return super.goForth();
    }

    @Override public void init() {
      super.init();
      if (Strings.isBlank(email.getText())) {
        email.requestFocus();
      } else {
        createPassword.requestFocus();
      }

      // The fine print is hidden when the incentive screen came first.
      finePrint.setVisibility(hasIncentive ? View.GONE : View.VISIBLE);
    }

    @Override public void update(Control backButton, Control nextButton) {
      backButton.setVisible(false);
      nextButton.setTitle(R.string.account_next_button);
      // The email uses isBlank but the passwords use isEmpty, so a password of spaces enables Next
      // and then fails the length check in goForth.
      nextButton.setEnabled(!Strings.isBlank(email.getText()) &&
          !Strings.isEmpty(createPassword.getText()) &&
          !Strings.isEmpty(echoPassword.getText()));
    }

    private void clearPasswords() {
      createPassword.setText("");
      echoPassword.setText("");
      createPassword.requestFocus();
    }

    private String getPassword2() {
      return echoPassword.getText().toString();
    }

    /**
     * Minimum password length is 8, ignoring surrounding whitespace.
     */
    private boolean passwordLengthOkay() {
      // Example: "  abc1234 " trims to "abc1234", which has 7 characters and fails; the match
      // check compares the untrimmed text.
      return getNewPassword().trim().length() >= 8;
    }

    private boolean passwordsMatch() {
      // Case-sensitive comparison of the untrimmed text in both fields.
      return getNewPassword().equals(getPassword2());
    }

    private void showInvalidEmailDialog() {
      getSquareActivity().manage(
          new ErrorDialogFactory(R.string.invalid_email,
              R.string.invalid_email_message,
              "invalid_email_dismiss_button"))
          .show();
    }

    private void showPasswordMismatchDialog() {
      getSquareActivity().manage(
          new ErrorDialogFactory(R.string.password_mismatch,
              R.string.password_mismatch_message,
              "signup_password_mismatch_dismiss_button"))
          .show();
    }

    private void showPasswordTooShortDialog() {
      getSquareActivity().manage(
          new ErrorDialogFactory(R.string.password_too_short,
              R.string.password_too_short_message,
              "signup_password_too_short_dismiss_button"))
          .show();
    }
  }

  /**
   * Both directions finish: Next reports done once the password is entered, and back reports
   * canceled.
   */
  private class RefreshPasswordStep extends BaseStep {
    protected RefreshPasswordStep() {
      super(StepToken.REFRESH_PASSWORD, null, null,
          R.string.account_refresh_password_title,
          R.id.account_refresh_password);
    }

    @Override public void init() {
      super.init();
      refreshPassword.requestFocus();
    }

    @Override
    public void update(Control backButton, Control nextButton) {
      AccountEditor.this.nextButton.setTitle(R.string.account_next_button);
      nextButton.setEnabled(!Strings.isEmpty(refreshPassword.getText().toString()));
    }
  }

  private class ErrorDialogFactory implements DialogFactory {
    private final String analyticsTag;
    private final int message;
    private final int title;

    private ErrorDialogFactory(int title, int message, String analyticsTag) {
      this.analyticsTag = analyticsTag;
      this.message = message;
      this.title = title;
    }

    /**
     * Cancelable, with one Dismiss button that logs its analytics tag when tapped.
     */
    @Override public Dialog newDialog(final ManagedDialog managedDialog) {
      return new HoloAlertDialog.Builder(getActivity())
          .setTitle(title)
          .setMessage(message)
          .setCancelable(true)
          .setNeutralButton(R.string.dismiss,
              AnalyticsOnClickListener.wrapAnalytics(getActivity(), analyticsTag))
          .create();
    }
  }

  private class RemoveCardDialog implements DialogFactory {
    /**
     * Confirming sets the removal flag and reports the editor done before dismissing; Cancel only
     * dismisses.
     */
    @Override public Dialog newDialog(final ManagedDialog managedDialog) {
      return new HoloAlertDialog.Builder(getActivity())
          .setTitle(R.string.remove_are_you_sure)
          .setMessage(R.string.remove_are_you_sure_message)
          .setPositiveButton(R.string.remove,
              AnalyticsOnClickListener.wrapAnalytics(getActivity(), "confirm_remove_card_button",
                  new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                      doRemoveCard();
                      managedDialog.dismiss();
                    }
                  }))
          .setNegativeButton(R.string.cancel,
              AnalyticsOnClickListener.wrapAnalytics(getActivity(),
                  "confirm_remove_card_cancel_button",
                  managedDialog.dialogClickDismisser()))
          .create();
    }
  }
}
