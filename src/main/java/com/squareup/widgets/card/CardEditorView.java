/*
 * Card entry widget that flips between a number panel, a details panel and a swiped-card panel.
 * Each change to the card number re-guesses the brand and pushes it into the indicator, number
 * mask, number filter, CVV filter and CVV validator. Once the number is valid at the brand's
 * maximum length, the details panel is shown unless panOnly is set. Pressing delete in an empty
 * field steps back one field. getCard builds a Card only when every field is complete, and the
 * Listener hears of each change.
 */
package com.squareup.widgets.card;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.Card;
import com.squareup.Card.Brand;
import com.squareup.card.LuhnChecker;
import com.squareup.core.R;
import com.squareup.util.Strings;
import com.squareup.widgets.Listeners;
import com.squareup.widgets.PersistentViewFlipper;
import com.squareup.widgets.SquareEditor;
import com.squareup.widgets.card.CardBrandIndicator.CardIndicatorType;
import com.squareup.widgets.validation.HasValue;
import com.squareup.widgets.validation.Validator;

import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import static com.squareup.widgets.card.CardNumberFilter.OBFUSCATION_PAD_CHAR;

/**
 * View that combines several text fields along with some logic to validate them.  Flips between
 * a card number panel, a details panel (expiration date, CVV and postal code) and a swiped card
 * panel.
 */
public class CardEditorView extends LinearLayout {

  private CardBrandIndicator brandIndicator;
  private SquareEditor cvvField;
  private SquareEditor cardNumberField;
  /**
   * Child 0 holds the number, 1 the details and 2 a swiped card, as the flipTo callers use them.
   */
  private PersistentViewFlipper viewFlipper;
  private Animation detailsInAnim;
  private Animation detailsOutAnim;
  private Animation numberInAnim;
  private Animation numberOutAnim;
  private SquareEditor unmaskedDigitsField;
  private SquareEditor expirationDateField;
  private SquareEditor postalField;
  private TextView swipedUnmaskedDigitsField;
  private TextView swipedExpirationDateField;
  /**
   * Mirrors the postal field's focus, as set by its ChangeNotifier.
   */
  private boolean inPostalField = false;
  /**
   * When set, a valid number does not advance to the details panel, and a swiped card's PAN goes
   * into the number field instead of the swiped panel.
   */
  private boolean panOnly;

  private Listener listener;
  private final Validator<String> cardNumberValidator = new CardNumberValidator();

  // Must be created early so can be set onto the cardNumberField in init().
  private final CardNumberFilter cardNumberFilter = new CardNumberFilter();

  // Must be created early so can be set onto the cvvField in init().
  private final CvvValidator cvvValidator = new CvvValidator();

  // Must be created early so can be set onto the cvvField in init().
  private final CvvFilter cvvFilter = new CvvFilter();

  // Must be created early so can be set onto the cardNumberField in init().
  private final CardNumberMask cardNumberMask = new CardNumberMask();

  /**
   * EMPTY means no characters. PARTIAL means a length the brand does not accept, or not its
   * maximum when only the maximum is allowed. Otherwise the number is VALID or INVALID according
   * to cardNumberValidator.
   */
  public enum CardNumberState {
    EMPTY, PARTIAL, VALID, INVALID
  }

  /** Card details editor interface. */
  public static interface Listener {
    public void cardEditorChanged();

    /**
     * Notifies that the user has finished entering the card as defined by a done action from the
     * post code field.
     */
    public void cardEditingDone();
  }

  public CardEditorView(Context context) {
    super(context);
    init(context, null);
  }

  public CardEditorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Read only when the number changes or a card is swiped, so it affects later events, not the
   * panel already shown.
   */
  public void setPanOnly(boolean panOnly) {
    this.panOnly = panOnly;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /** If true, shows PAN only - no CVV, expiration date, or postal code. */
  public boolean isShowingNumber() {
    // True only while child 0 is displayed; the details and swiped panels both give false.
    return viewFlipper.getDisplayedChild() == 0;
  }

  public boolean isEditingPostalCode() {
    return inPostalField;
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.core_card_editor_view, this, true);
    Resources res = getResources();

    setBackgroundResource(R.drawable.textfield_activated_holo_light);

    detailsInAnim = AnimationUtils.loadAnimation(context, R.anim.core_card_editor_details_in);
    detailsOutAnim = AnimationUtils.loadAnimation(context, R.anim.core_card_editor_details_out);
    numberInAnim = AnimationUtils.loadAnimation(context, R.anim.core_card_editor_number_in);
    numberOutAnim = AnimationUtils.loadAnimation(context, R.anim.core_card_editor_number_out);

    setPadding(res.getDimensionPixelSize(R.dimen.holo_gap), 0, 0, 0);
    setGravity(Gravity.CENTER_VERTICAL);

    brandIndicator = (CardBrandIndicator) findViewById(R.id.ce_brand_indicator);

    cardNumberField = (SquareEditor) findViewById(R.id.ce_card_number_field);

    viewFlipper = (PersistentViewFlipper) findViewById(R.id.ce_view_flipper);

    unmaskedDigitsField = (SquareEditor) findViewById(R.id.ce_unmasked_digits_field);
    unmaskedDigitsField.setClickable(false);

    expirationDateField = (SquareEditor) findViewById(R.id.ce_expiration_date_field);
    expirationDateField.setClickable(false);

    cvvField = (SquareEditor) findViewById(R.id.ce_cvv_field);
    cvvField.setClickable(false);

    postalField = (SquareEditor) findViewById(R.id.ce_postal_field);
    postalField.setClickable(false);

    swipedUnmaskedDigitsField = (TextView) findViewById(R.id.ce_swiped_card_unmasked_digits_field);
    swipedExpirationDateField = (TextView) findViewById(R.id.ce_swiped_card_expiration_date_field);

    cardNumberField.addListener(new HasValue.Listener<String>() {
      @Override public void valueChanged(String value) {
        cardNumberChanged();
      }
    });
    cardNumberField.setPasswordMask(cardNumberMask);
    cardNumberField.setFilter(cardNumberFilter);
    // Listen for all events, necessary to track unmasked digits.
    cardNumberField.setAlwaysNotify(true);

    cardNumberValidator.bind(cardNumberField, false);
    // Pushes the brand guessed from the number field's starting value into every brand-dependent
    // helper before the user types.
    updateBrandIndicator();

    cvvField.setFilter(cvvFilter);
    // Entering the field clears earlier CVV errors so they are not shown while typing.
    new ChangeNotifier(cvvField, res.getString(R.string.ce_cvv_hint)) {

      @Override public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (hasFocus) {
          cvvValidator.clearErrors();
        } else {
          // Validate on exit.
          cvvValidator.validate();
        }
      }
    }.bind();
    cvvValidator.bind(cvvField, false);

    expirationDateField.setFilter(new ExpirationDateFilter());
    new ChangeNotifier(expirationDateField, res.getString(R.string.ce_expiration_date_hint)).bind();

    expirationDateField.setAutoAdvance(5, 66);

    postalField.setFilter(new PostalFilter());
    new ChangeNotifier(postalField, res.getString(R.string.ce_postal_hint)) {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        inPostalField = hasFocus;
      }
    }.bind();

    // Only the done action ends editing. Other actions, or any action while no listener is set,
    // are ignored.
    postalField.setOnEditorActionListener(new SquareEditor.EditorActionListener() {
      @Override public void onEditorAction(int actionId) {
        if (actionId == IME_ACTION_DONE && listener != null) {
          listener.cardEditingDone();
        }
      }
    });

    // A delete key in an empty field steps back along postal, CVV, expiration and card number,
    // removing the last character of the previous field.
    postalField.setDeleteEmptyListener(new SquareEditor.DeleteEmptyListener() {
      @Override public void onDeleteKey() {
        deleteInto(cvvField);
      }
    });
    cvvField.setDeleteEmptyListener(new SquareEditor.DeleteEmptyListener() {
      @Override public void onDeleteKey() {
        deleteInto(expirationDateField);
      }
    });
    expirationDateField.setDeleteEmptyListener(new SquareEditor.DeleteEmptyListener() {
      @Override public void onDeleteKey() {
        deleteInto(cardNumberField);
        // Stepping back from the expiration field also returns to the number panel, with
        // animation.
        showCardNumberPanel();
      }
    });

    // Switches the indicator to the CVV image while the CVV field has focus, and back to the card
    // front when it loses focus.
    Listeners.addOnFocusChangeListener(cvvField, new OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean focused) {
        updateBrandIndicator();
      }
    });

    // The default of -1 marks the size as unset, so only a positive size is applied. getDimension
    // yields pixels, which is why the two plain TextViews are given the pixel unit explicitly.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardEditorView);
    float textSize = a.getDimension(0, -1);
    if (textSize > 0) {
      cardNumberField.setTextSize(textSize);
      unmaskedDigitsField.setTextSize(textSize);
      expirationDateField.setTextSize(textSize);
      cvvField.setTextSize(textSize);
      postalField.setTextSize(textSize);
      swipedUnmaskedDigitsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      swipedExpirationDateField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    a.recycle();
  }

  /**
   * Drops one character from the target and focuses it; for example "123" becomes "12". An empty
   * target is left as it is but still takes focus.
   */
  private static void deleteInto(SquareEditor toField) {
    String toValue = toField.getValue();
    if (toValue.length() > 0) {
      toField.setValue(toValue.substring(0, toValue.length() - 1));
    }

    toField.requestFocus();
  }

  @Override public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    cardNumberField.setEnabled(enabled);
  }

  @Override public void setOnClickListener(OnClickListener l) {
    super.setOnClickListener(l);
    cardNumberField.setOnClickListener(l);
  }

  /**
   * The indicator type follows focus: CVV while the CVV field has focus, front otherwise.
   */
  private void updateBrandIndicator() {
    final String pan = cardNumberField.getValue();

    if (pan.length() > 0 && pan.charAt(0) == OBFUSCATION_PAD_CHAR) {
      // A masked PAN does not yield a brand, so leave the indicator as it is.
      return;
    }

    CardIndicatorType indicatorType =
        cvvField.hasFocus() ? CardIndicatorType.CVV : CardIndicatorType.FRONT;
    Brand guessedBrand = Card.guessBrand(pan);

    // All five helpers must receive the same brand, since the mask, the filter and the CVV checks
    // each read their own copy.
    cardNumberMask.setBrand(guessedBrand);

    brandIndicator.setBrand(guessedBrand, indicatorType);
    cardNumberFilter.setBrand(guessedBrand);
    cvvFilter.setBrand(guessedBrand);
    cvvValidator.setBrand(guessedBrand);
  }

  private Brand getBrand() {
    return Card.guessBrand(cardNumberField.getValue());
  }

  /**
   * Errors are cleared before revalidating, so a message about an earlier value does not linger
   * while the number changes.
   */
  private void cardNumberChanged() {
    String number = cardNumberField.getValue();

    updateBrandIndicator();

    cardNumberValidator.clearErrors();
    cvvValidator.clearErrors();

    // Passing true means a number of a valid but shorter length stays PARTIAL. Only a number at
    // the brand's maximum length fills the unmasked digits and advances.
    CardNumberState numberState = validateCardNumber(number, true);

    if (numberState == CardNumberState.VALID) {
      unmaskedDigitsField.setValue(getUnmaskedDigits());

      if (!panOnly) {
        showDetailPanel();
      }
    }

    fireCardEditorChanged();
  }

  /**
   * Returns the trailing digits that the guessed brand leaves unmasked, or null if the number is
   * not longer than that count. With a count of 4 and a 16-digit number, the last 4 digits are
   * returned.
   */
  private String getUnmaskedDigits() {
    String pan = cardNumberField.getValue();
    int unmaskedCount = getBrand().unmaskedDigits();
    return pan.length() > unmaskedCount ? pan.substring(pan.length() - unmaskedCount) : null;
  }

  public String getValidPan() {
    String pan = cardNumberField.getValue();
    if (CardNumberState.VALID != validateCardNumber(pan, true)) {
      pan = null;
    }
    return pan;
  }

  /**
   * A number starting with the pad character, as set for a short swiped PAN, counts as valid
   * without a checksum.
   */
  public boolean hasValidPan() {
    String pan = cardNumberField.getValue();
    return (pan.length() > 0 && pan.charAt(0) == OBFUSCATION_PAD_CHAR) || getValidPan() != null;
  }

  /**
   * Uses isValidNumberLength rather than the maximum-length test, so any length the brand accepts
   * is enough here.
   */
  public Card getCard() {
    Brand brand = getBrand();
    String cardNumber = cardNumberField.getValue();
    String cvv = cvvField.getValue();
    String postal = postalField.getValue();
    String expiration = expirationDateField.getValue();

    // Only build a card when all fields are complete and the number passes the checksum.
    if (cvv.length() == brand.cvvLength()
        && postal.length() >= 5
        && expiration.length() == 4
        && brand.isValidNumberLength(cardNumber.length())
        && LuhnChecker.isValid(cardNumber)) {

      // The expiration value is read as four characters: the first two become the month and the
      // last two the year.
      return new Card.Builder().pan(cardNumber)
          .expirationMonth(expiration.substring(0, 2))
          .expirationYear(expiration.substring(2, 4))
          .inputType(Card.InputType.MANUAL)
          .verification(cvv)
          .postalCode(postal)
          .build();
    }
    return null;
  }

  /**
   * A null card clears the editor. Otherwise, with panOnly the PAN goes into the number field;
   * without it, the swiped panel shows the card's unmasked digits and expiration, with no
   * animation.
   */
  public void setSwipedCard(Card card) {
    if (card == null) {
      clear();
    } else {
      if (panOnly) {
        String pan = card.getPan();
        if (pan == null) {
          pan = "";
        }

        Brand brand = card.getBrand();
        // A PAN shorter than 5 characters is left-padded with pad characters up to the last listed
        // valid length of its brand. With a last length of 16 and a 4-character PAN, 12 pad
        // characters are added.
        if (pan.length() < 5) {
          // Format with dots, to look like a PAN.
          int maxValidCardLength = brand.validNumberLengths[brand.validNumberLengths.length - 1];
          int length = maxValidCardLength - pan.length();
          StringBuilder newPan = new StringBuilder(maxValidCardLength);
          for (int i = 0; i < length; i++) {
            newPan.append(OBFUSCATION_PAD_CHAR);
          }
          newPan.append(pan);
          pan = newPan.toString();

          // updateBrandIndicator skips a number that starts with the pad character, so the brand
          // is set here directly.
          brandIndicator.setBrand(brand, CardIndicatorType.FRONT);
        }

        // The filter gets the brand and the swiped flag before setValue, so the value is grouped
        // for that brand and a later single-character delete empties the field.
        cardNumberFilter.setBrand(brand);
        cardNumberFilter.setSwiped(true);
        cardNumberField.setValue(pan);
      } else {
        brandIndicator.setBrand(card.getBrand(), CardIndicatorType.FRONT);

        if (card.includesExpiration()) {
          String expiration = card.getExpirationMonth() + "/" + card.getExpirationYear();
          swipedExpirationDateField.setText(expiration);
        }

        swipedUnmaskedDigitsField.setText(card.getUnmaskedDigits());
        // Go directly to showing the swiped card.
        flipTo(2, null, null);

        cardNumberFilter.setSwiped(true);
      }
    }

    fireCardEditorChanged();
  }

  /**
   * Resets the swiped flag, empties all four fields and their errors, and returns to child 0
   * without animation. It then recomputes the brand from the empty number.
   */
  public void clear() {
    cardNumberFilter.setSwiped(false);
    cardNumberField.setValue(null);
    cvvField.setValue(null);
    expirationDateField.setValue(null);
    postalField.setValue(null);
    cardNumberValidator.clearErrors();
    cvvValidator.clearErrors();
    flipTo(0, null, null);
    updateBrandIndicator();
    fireCardEditorChanged();
  }

  private void showCardNumberPanel() {
    flipTo(0, numberInAnim, detailsOutAnim);
    cardNumberField.requestFocus();
    fireCardEditorChanged();
  }

  /**
   * The CVV auto-advance length comes from the brand at the moment this panel is shown. Focus
   * starts on the expiration field.
   */
  private void showDetailPanel() {
    flipTo(1, detailsInAnim, numberOutAnim);
    cvvField.setAutoAdvance(getBrand().cvvLength(), 66);
    expirationDateField.requestFocus();
    fireCardEditorChanged();
  }

  private CardNumberState validateCardNumber(String cardNumber, boolean maxLengthOnly) {
    return determineCardNumberState(cardNumber, getBrand(), maxLengthOnly);
  }

  /**
   * VALID and INVALID come from cardNumberValidator.validate(), which is not given the cardNumber
   * argument; both callers pass the number field's current value.
   */
  private CardNumberState determineCardNumberState(String cardNumber, Brand brand,
      boolean maxLengthOnly) {
    boolean isMaximumLength = brand.isMaximumNumberLength(cardNumber.length());
    boolean isValidLength = brand.isValidNumberLength(cardNumber.length());

    // Check for empty first.
    if (cardNumber.length() == 0) {
      return CardNumberState.EMPTY;
    } else if (!isValidLength || (maxLengthOnly && !isMaximumLength)) {
      return CardNumberState.PARTIAL;
    } else if (cardNumberValidator.validate()) {
      return CardNumberState.VALID;
    } else {
      return CardNumberState.INVALID;
    }
  }

  private void fireCardEditorChanged() {
    if (listener != null) {
      listener.cardEditorChanged();
    }
  }

  /**
   * Does nothing when the target child is already shown, so its animations are not replayed. Null
   * animations switch without animation.
   */
  private void flipTo(int what, Animation inAnimation, Animation outAnimation) {
    if (viewFlipper.getDisplayedChild() != what) {
      viewFlipper.setInAnimation(inAnimation);
      viewFlipper.setOutAnimation(outAnimation);
      viewFlipper.setDisplayedChild(what);
    }
  }

  CvvFilter getCvvFilter() {
    return cvvFilter;
  }

  CvvValidator getCvvValidator() {
    return cvvValidator;
  }

  CardNumberFilter getCardNumberFilter() {
    return cardNumberFilter;
  }

  /**
   * Shows the hint only while its field has focus and is empty, removes it when focus is lost, and
   * reports every value change to the Listener.
   */
  private class ChangeNotifier implements HasValue.Listener<String>, OnFocusChangeListener {

    private final SquareEditor editor;
    private final String hint;

    private ChangeNotifier(SquareEditor editor, String hint) {
      this.editor = editor;
      this.hint = hint;
    }

    void bind() {
      editor.setOnFocusChangeListener(this);
      editor.addListener(this);
    }

    void updateHint() {
      editor.setHint(Strings.isEmpty(editor.getValue()) ? hint : "");
    }

    @Override public void valueChanged(String value) {
      fireCardEditorChanged();
      updateHint();
    }

    @Override public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        updateHint();
      } else {
        editor.setHint(null);
      }
    }
  }
}
