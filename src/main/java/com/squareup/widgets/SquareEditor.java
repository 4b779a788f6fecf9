/*
 * A self-drawn, single-line text entry View: it paints its own text, hint and blinking cursor
 * instead of wrapping a platform text widget. Key events go through doSetValue into setValue,
 * which filters or truncates the text, marks the layout dirty, notifies listeners and may move
 * focus onward. onDraw calls layoutNow lazily while dirty; layoutNow shrinks the text size to fit,
 * ellipsizes, and places the cursor and baseline. One static Cursor runnable, shared by every
 * instance, blinks the cursor of whichever editor last called show, posting itself on that view's
 * Handler. With a PasswordMask set, the text is masked only when drawn, and a delayed runnable
 * ends the short reveal of a newly typed character.
 */
package com.squareup.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.squareup.core.R;
import com.squareup.ui.Views;
import com.squareup.util.Objects;
import com.squareup.util.Strings;
import com.squareup.widgets.validation.HasValue;
import com.squareup.widgets.validation.ValidationDisplay;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements HasValue so callers and listeners see getValue(), the trimmed or filter-stripped
 * text, rather than the raw text field.
 */
public class SquareEditor extends View implements HasValue<String> {

  /**
   * When a filter is set, setValue uses it instead of the maxLength cut-off, and onKeyDown appends
   * any single-char key instead of only letters, digits and '.'.
   */
  public static interface TextFilter {

    /**
     *  Receives the current text along with the proposed text before the text is updated.
     *  This is useful when using formatted text.
     *
     *  The returned value from this method will be used rather than the original text to update the
     *  SquareEditor.
     */
    String preUpdate(String builtText, String appendedText);

    /** The text that the user has entered stripped of any formatting chars. */
    String stripText(String text);
  }

  /**
   * Applied only through maskText at layout and draw time; the text field always holds the
   * unmasked characters, and newCharacter tells the mask whether the last typed character may
   * still be shown.
   */
  public static interface PasswordMask {
    static final char DOT = '\u2022';
    String mask(String text, boolean newCharacter);
  }

  /**
   * Called from both onWindowFocusChanged and onFocusChanged, and in both cases it receives the
   * view's own hasFocus(), not the window focus flag.
   */
  public interface FocusListener {
    void onWindowFocusChanged(boolean hasFocus);
  }

  /**
   * Static, so one blink timer serves every editor; only the editor stored in cursor.editor draws
   * its cursor line.
   */
  private static final Cursor cursor = new Cursor();
  /**
   * Gap dimension plus the cursor stroke width; it separates the text end from the cursor,
   * reserves trailing room in fits, and is added twice in measureWidth.
   */
  private final float cursorGap;

  private float cursorX;
  private float cursorBottom;
  private Rect cursorRect;
  private float cursorTop;
  private EditorActionListener editListener;
  /**
   * Copy-on-write lets a listener add or remove listeners while valueChanged is being delivered;
   * adding the same listener twice has no effect.
   */
  private final Set<HasValue.Listener<String>> listeners =
      new CopyOnWriteArraySet<HasValue.Listener<String>>();
  /**
   * Set by any change to text, hint, size or text size; onDraw calls layoutNow only while true,
   * and layoutNow clears it.
   */
  private boolean dirty = true;
  private final Paint cursorPaint = new Paint();
  /**
   * The default -1 means no limit; setValue truncates only when this is positive and no filter is
   * set.
   */
  private final int maxLength;
  private FocusListener focusListener;
  private String text;
  private TextFilter filter;
  /**
   * When true, setValue redraws and notifies listeners even if the filtered text equals the
   * current text.
   */
  private boolean alwaysNotify = false;
  private boolean editable = true;
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private float textX;
  private float textY;
  private float minTextSize;
  /**
   * The requested size; autoFitText shrinks textPaint from it toward minTextSize, while
   * measureWidth and getPossibleCharsBounds measure at this size, not the shrunk one.
   */
  private float origTextSize;
  private int availableWidth;
  /**
   * When non-null, vertical sizing and the baseline use the glyph bounds of these characters
   * instead of the font metrics.
   */
  private String possibleChars = null;
  private int textStyle = 0;
  private PasswordMask passwordMask;
  private boolean newCharacter;
  private Runnable newCharacterHider;
  private String hint;
  private ColorStateList textColor;
  private int curTextColor;
  private ColorStateList hintTextColor;
  private int curHintTextColor;
  private final ValidationDisplay validationDisplay = new ValidationDisplay(this);
  /**
   * When positive, typing up to exactly this length moves focus in autoAdvanceFocusDirection.
   */
  private int autoAdvanceLength;
  private int autoAdvanceFocusDirection;
  private DeleteEmptyListener deleteEmptyListener;
  private final ShadowStyle shadow;
  private int gravity;
  /**
   * Masked text after fitting and ellipsizing in layoutNow; onDraw paints it whenever the text is
   * non-empty.
   */
  private String ellipsizedText;

  public SquareEditor(Context context) {
    this(context, null);
  }

  public SquareEditor(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.squareEditorStyle);
  }

  /**
   * Order matters here: minTextSize is read before setTextSize, and textColor gets a value (black
   * if unset) before setHintTextColor, because updateTextColors reads textColor without a null
   * check.
   */
  public SquareEditor(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareEditor, 0, R.style.SquareEditor);
    Resources resources = a.getResources();

    float cursorWidth = resources.getDimension(R.dimen.cursor_width);
    cursorGap = resources.getDimension(R.dimen.cursor_gap) + cursorWidth;

    cursorPaint.setStrokeWidth(cursorWidth);
    cursorPaint.setColor(resources.getColor(R.color.primary_text_focused));
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setSubpixelText(true);

    minTextSize = a.getDimension(3,
        resources.getDimension(R.dimen.editor_min_text_size));
    setTextSize(a.getDimension(1,
        resources.getDimension(R.dimen.primary_text_size)));

    maxLength = a.getInt(5, -1);
    setEditable(a.getBoolean(9, true));
    if (a.getBoolean(6, false)) {
      setPasswordMask(new DotPasswordMask());
    }
    textStyle = a.getInt(11, 0);
    textPaint.setTypeface(Typeface.defaultFromStyle(textStyle));

    hint = a.getString(4);
    // Null hint and text become "" so that later length() and equals() calls need no null checks.
    hint = hint == null ? "" : hint;
    text = a.getString(7);
    text = text == null ? "" : text;


    ColorStateList textColor = a.getColorStateList(2);
    ColorStateList hintTextColor =
        a.getColorStateList(8);

    if (textColor != null) {
      setTextColor(textColor);
    } else {
      setTextColor(Color.BLACK);
    }

    setShakeWhenInvalid(a.getBoolean(10, true));
    // shadow is final and assigned only here, so the shadow layer set in onDraw always uses these
    // values.
    shadow = ShadowStyle.NONE;
    setHintTextColor(hintTextColor);
    gravity = a.getInt(0, Gravity.LEFT);
    a.recycle();

    // Non-editable editors stay unfocusable, because setEditable cleared focusability.
    if (editable) setFocusableInTouchMode(true); // Focusable in touch mode
    setClickable(true);
  }

  /**
   * Always advertises DONE as the IME action. DONE hides the keyboard, notifies the listener and
   * returns true to consume the action; any other action is reported too but returns false.
   */
  @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
    return new BaseInputConnection(this, false) {
      @Override public boolean performEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
          Views.hideSoftKeyboard(SquareEditor.this);
          fireEditorAction(actionCode);
          return true;
        } else {
          fireEditorAction(actionCode);
          return false;
        }
      }
    };
  }

  private void fireEditorAction(int actionCode) {
    if (editListener != null) {
      editListener.onEditorAction(actionCode);
    }
  }

  /**
   * Requests a new layout because measureWidth measures the hint whenever the text is empty.
   */
  public void setHint(String hint) {
    this.hint = hint == null ? "" : hint;
    dirty = true;
    requestLayout();
    invalidate();
  }

  public interface EditorActionListener {
    void onEditorAction(int actionCode);
  }

  public void setFocusListener(FocusListener focusListener) {
    this.focusListener = focusListener;
  }

  public void setOnEditorActionListener(EditorActionListener listener) {
    this.editListener = listener;
  }

  public int getMaxLength() {
    return maxLength;
  }

  /**
   * The hider runnable is created once and reused, so setNewCharacter can cancel the pending
   * instance with removeCallbacks before posting again.
   */
  public void setPasswordMask(PasswordMask passwordMask) {
    this.passwordMask = passwordMask;
    if (newCharacterHider == null) {
      newCharacterHider = new Runnable() {
        @Override public void run() {
          setNewCharacter(false);
        }
      };
    }
    invalidate();
  }

  /**
   * Colors are recomputed only when a color list depends on state; stateless lists give the same
   * color for every state.
   */
  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    if ((textColor != null && textColor.isStateful())
        || (hintTextColor != null && hintTextColor.isStateful())) {
      updateTextColors();
    }
  }

  /**
   * A null value is treated as empty. Without a filter the value is cut to maxLength, so maxLength
   * 4 turns "12345" into "1234"; with a filter, preUpdate receives the old text and the proposal
   * and its result is used. If nothing changes and alwaysNotify is off, the call has no effect.
   * Listeners receive getValue(), not the raw text.
   */
  @Override public void setValue(String proposedValue) {
    if (proposedValue == null) {
      proposedValue = "";
    }

    String filteredText;
    if (filter == null) {
      if (maxLength > 0) {
        filteredText = left(proposedValue, maxLength);
      } else {
        filteredText = proposedValue;
      }
    } else {
      filteredText = filter.preUpdate(text, proposedValue);
    }

    if (alwaysNotify || !text.equals(filteredText)) {
      String oldText = text;
      text = filteredText;
      dirty = true;
      // Only growth counts as a new character, so deleting re-masks at once instead of showing the
      // last character.
      setNewCharacter(text.length() > oldText.length());
      requestLayout();
      invalidate();

      String newValue = getValue();
      if (listeners != null) {
        for (Listener<String> listener: listeners) {
          listener.valueChanged(newValue);
        }
      }

      // For example, with autoAdvanceLength 5, the fifth accepted character moves focus to the
      // next view in the set direction, but only while this view is shown.
      if (autoAdvanceLength > 0 && text.length() == autoAdvanceLength && isShown()) {
        View focused = focusSearch(autoAdvanceFocusDirection);
        if (focused != null) {
          focused.requestFocus();
        }
      }
    }
  }

  /**
   * Keeps at most max leading characters: ("abcdef", 4) gives "abcd"; shorter strings and null
   * come back unchanged.
   */
  private static String left(String s, int max) {
    if (s != null && s.length() > max) {
      return s.substring(0, max);
    } else {
      return s;
    }
  }

  public void setFilter(TextFilter filter) {
    this.filter = filter;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (getVisibility() == VISIBLE) {
      // The mask is dropped while the text is empty, so the hint is drawn unmasked and layoutNow
      // fits the hint's layout unmasked as well.
      PasswordMask passwordMask = text.length() > 0 ? this.passwordMask : null;

      if (dirty) {
        layoutNow(passwordMask);
      }

      if (text.length() == 0 && hint != null) {
        drawText(canvas, hint, curHintTextColor, passwordMask);

        // This removes any left-over shadow from drawing the user's actual input
        textPaint.setShadowLayer(0, 0, 0, 0);
      } else if (text.length() > 0) {
        // User text gets the shadow; the hint branch above clears it again because both draw with
        // the shared textPaint.
        textPaint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
        drawText(canvas, ellipsizedText, curTextColor, passwordMask);
      }

      // Drawn only in the on phase of the blink, and only by the editor that owns the shared
      // cursor.
      if (cursor.blinkOn && cursor.editor == this) {
        canvas.drawLine(cursorX, cursorTop, cursorX, cursorBottom, cursorPaint);
      }
    }
  }

  /**
   * Offsets the text horizontally by gravity using the space left after measuring. For example,
   * availableWidth 200 and text width 120 leave 80: centered text moves 40, right-aligned text
   * moves 80 minus cursorGap so the cursor still fits after it; left gravity adds nothing.
   */
  private void drawText(Canvas canvas, String text, int textColor, PasswordMask passwordMask) {
    textPaint.setColor(textColor);
    String maskedText = maskText(text, passwordMask);
    float textWidth = textPaint.measureText(maskedText);
    float remainingWidth = availableWidth - textWidth;

    float leftOffset = 0;
    if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
      leftOffset = remainingWidth / 2;
    } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
      leftOffset =  remainingWidth - cursorGap;
    }

    canvas.drawText(maskedText, textX + leftOffset, textY, textPaint);
  }

  private String maskText(String text, PasswordMask passwordMask) {
    if (passwordMask != null) {
      text = passwordMask.mask(text, newCharacter);
    }

    return text;
  }

  /** Adjusts the text size until it is small enough to fit in the view. */
  private void autoFitText(String text) {
    float curTextSize = origTextSize;
    textPaint.setTextSize(origTextSize);

    // Keep shrinking the text size until the text fits or we hit our ugly limit.
    while (curTextSize > minTextSize && !fits(text)) {
      curTextSize--;
      textPaint.setTextSize(curTextSize);
    }

    ellipsizedText =
        TextUtils.ellipsize(text, textPaint, availableWidth, TextUtils.TruncateAt.END).toString();
  }

  /** Returns true if the text can be fit into the view. */
  private boolean fits(String text) {
    float textWidth = textPaint.measureText(text);
    if (editable) {
      textWidth += cursorGap; // We include the trailing cursor gap on editable numbers
    }
    return textWidth <= availableWidth;
  }

  /**
   * Does nothing without a mask. When set, it restarts the 1500 ms timer that clears the flag, so
   * each new character gets a full reveal. With no Handler nothing is posted and the flag stays
   * set until it is cleared. Clearing it redraws the masked text.
   */
  private void setNewCharacter(boolean newCharacter) {
    if (passwordMask != null) {
      this.newCharacter = newCharacter;
      if (newCharacter) {
        Handler handler = getHandler();
        if (handler != null) {
          handler.removeCallbacks(newCharacterHider);
          handler.postDelayed(newCharacterHider, 1500);
        }
      } else {
        invalidate();
      }
    }
  }

  /**
   * A new size changes availableWidth, so fitting and cursor placement must be redone on the next
   * draw.
   */
  @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    dirty = true;
    super.onSizeChanged(w, h, oldW, oldH);
  }

  /**
   * Fits the text to the padded content area, then places the cursor and the text baseline. Left
   * gravity puts the cursor cursorGap past the text end, or at textX when there is no text.
   * Centered text puts it past the right edge of the centered text: textX 10, availableWidth 200,
   * width 120 and gap 6 give 10 + 160 + 6 = 176. If no gravity branch matches, cursorX keeps its
   * old value.
   */
  private void layoutNow(PasswordMask passwordMask) {
    final int paddingTop = getPaddingTop();
    final int paddingBottom = getPaddingBottom();
    final int paddingLeft = getPaddingLeft();
    final int paddingRight = getPaddingRight();

    final int availableHeight = getHeight() - paddingTop - paddingBottom;
    textX = paddingLeft;
    availableWidth = getWidth() - paddingLeft - paddingRight;

    String displayText = maskText(text, passwordMask);

    autoFitText(displayText); // Determine the text size based on # of available pixels

    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    float textWidth = textPaint.measureText(displayText);

    if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
      cursorX =  textX + (textWidth > 0 ? textWidth + cursorGap : 0);
    } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
      cursorX = textX + (availableWidth + textWidth) / 2f + cursorGap;
    } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
      cursorX = availableWidth - cursorGap;
    }

    // The cursor spans ascent to descent and is centered in the available height.
    float cursorHeight = fontMetrics.descent - fontMetrics.ascent;
    float cursorMargin = (availableHeight - cursorHeight) / 2;
    cursorTop = cursorMargin + paddingTop;
    cursorBottom = cursorTop + cursorHeight;
    final float cursorHalfWidth = cursorPaint.getStrokeWidth() / 2;
    // Rounded outward so the rectangle covers the antialiased stroke; invalidateCursor repaints
    // only this area.
    cursorRect = new Rect((int) FloatMath.floor(cursorX - cursorHalfWidth),
        (int) FloatMath.floor(cursorTop),
        (int) FloatMath.ceil(cursorX + cursorHalfWidth),
        (int) FloatMath.ceil(cursorBottom));

    // Center the text vertically based on the maximum text height.
    float maxTextHeight = getMaxTextHeight(textPaint);
    // For example, height 100, padding 10 and 10, and a max text height 40 give availableHeight 80
    // and textMargin 20; with a bottom extent of 8, textY = 100 - 20 - 10 - 8 = 62.
    final float textMargin = (availableHeight - maxTextHeight) / 2;
    textY = getHeight() - textMargin // baseline starts at the bottom
        - paddingBottom
        - (possibleChars == null ? fontMetrics.bottom : getPossibleCharsBounds().bottom);
    dirty = false;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
  }

  /**
   * Unless the width is EXACTLY, measures the text (or the hint when the text is empty) at
   * origTextSize and then restores the fitted size. For example, padding 8 and 8, text 100 and gap
   * 6 give 128, clamped to the spec size under AT_MOST.
   */
  private int measureWidth(int widthMeasureSpec) {
    int specMode = MeasureSpec.getMode(widthMeasureSpec);
    int specSize = MeasureSpec.getSize(widthMeasureSpec);
    int measured;
    if (specMode == MeasureSpec.EXACTLY) {
      // We were told how big to be
      measured = specSize;
    } else {
      float currentTextSize = textPaint.getTextSize();
      textPaint.setTextSize(origTextSize);
      String text = Strings.isEmpty(this.text) ? hint : this.text;
      float textWidth = textPaint.measureText(text);
      textPaint.setTextSize(currentTextSize);
      measured = (int) (getPaddingLeft() + textWidth + cursorGap * 2 + getPaddingRight());
      if (specMode == MeasureSpec.AT_MOST) {
        // Respect AT_MOST value if that was what is called for by measureSpec
        measured = Math.min(measured, specSize);
      }
    }
    return measured;
  }

  /**
   * Height is padding plus getMaxTextHeight, clamped under AT_MOST; an EXACTLY spec is used as
   * given.
   */
  private int measureHeight(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);
    int measured;
    if (specMode == MeasureSpec.EXACTLY) {
      // We were told how big to be
      measured = specSize;
    } else {
      float textHeight = getMaxTextHeight(textPaint);
      measured = (int) (getPaddingTop() + getPaddingBottom() + textHeight);
      if (specMode == MeasureSpec.AT_MOST) {
        // Respect AT_MOST value if that was what is called for by measureSpec
        measured = Math.min(measured, specSize);
      }
    }
    return measured;
  }

  /**
   * Either the height of the font, or the highest and lowest possible bounds of the possible
   * characters.
   */
  private float getMaxTextHeight(Paint textPaint) {
    float upperBound, lowerBound;
    if (possibleChars == null) {
      Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
      upperBound = fontMetrics.top;
      lowerBound = fontMetrics.bottom;
    } else {
      Rect bounds = getPossibleCharsBounds();
      upperBound = bounds.top;
      lowerBound = bounds.bottom;
    }
    return lowerBound - upperBound;
  }

  /**
   * Measured at origTextSize, not the fitted size, so the height stays stable as autoFitText
   * shrinks the text; the current size is restored afterwards. Throws if possibleChars is unset.
   */
  private Rect getPossibleCharsBounds() {
    if (possibleChars == null) {
      throw new NullPointerException("possibleChars");
    }
    Rect bounds = new Rect();
    float currentTextSize = textPaint.getTextSize();
    textPaint.setTextSize(origTextSize);
    textPaint.getTextBounds(possibleChars, 0, possibleChars.length(), bounds);
    textPaint.setTextSize(currentTextSize);
    return bounds;
  }

  /**
   * Reports the view's focus state and then re-checks whether the shared cursor should blink for
   * this editor.
   */
  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (focusListener != null) {
      focusListener.onWindowFocusChanged(hasFocus());
    }
    syncCursor();
  }

  @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    if (gainFocus) {
      // Gaining focus hides the soft keyboard rather than showing it.
      Views.hideSoftKeyboard(this);
    }
    if (focusListener != null) {
      focusListener.onWindowFocusChanged(hasFocus());
    }
    syncCursor();
  }

  /**
   * Claims the shared cursor when enabled, editable and focused; otherwise releases it if this
   * editor owns it.
   */
  private void syncCursor() {
    if (shouldShowCursor()) {
      cursor.show(this);
    } else {
      cursor.hide(this);
    }
  }

  public boolean isEditable() {
    return editable;
  }

  /**
   * Called only from the constructor; non-editable editors lose keyboard focusability.
   */
  private void setEditable(boolean editable) {
    this.editable = editable;
    if (editable) {
      setFocusableInTouchMode(true);
    } else {
      // Remove keyboard focus for non-editable text fields
      setFocusable(false);
    }
    invalidate();
  }

  private boolean shouldShowCursor() {
    return isEnabled() && isEditable() && isFocused();
  }

  public String getText() {
    return text;
  }

  public float getCursorGap() {
    return cursorGap;
  }

  @Override
  public String getValue() {
    // Without a filter, surrounding whitespace is trimmed, so "  12 " yields "12"; with a filter,
    // stripText decides what is returned.
    String val = filter == null ? text.trim() : filter.stripText(text);
    return val;
  }

  @Override public void addListener(HasValue.Listener<String> hasValueListener) {
    listeners.add(hasValueListener);
  }

  @Override public void removeListener(HasValue.Listener<String> listener) {
    listeners.remove(listener);
  }

  @Override public void setValid(boolean valid) {
    validationDisplay.setValid(valid);
  }

  @Override public boolean isValid() {
    return validationDisplay.isValid();
  }

  public void setShakeWhenInvalid(boolean shakeWhenInvalid) {
    validationDisplay.setShake(shakeWhenInvalid);
  }

  public void setAutoAdvance(int formattedLength, int direction) {
    autoAdvanceLength = formattedLength;
    autoAdvanceFocusDirection = direction;
  }

  public void setDeleteEmptyListener(DeleteEmptyListener listener) {
    deleteEmptyListener = listener;
  }

  public interface DeleteEmptyListener {
    void onDeleteKey();
  }

  /**
   * Marks the cursor's location as dirty.
   */
  private void invalidateCursor() {
    if (cursorRect != null) {
      invalidate(cursorRect.left, cursorRect.top, cursorRect.right, cursorRect.bottom);
    } else {
      invalidate();
    }
  }

  public void setAlwaysNotify(boolean alwaysNotify) {
    this.alwaysNotify = alwaysNotify;
  }

  /**
   * Sets the base size that autoFitText starts from on the next layout.
   */
  public void setTextSize(float textSize) {
    origTextSize = textSize;
    textPaint.setTextSize(origTextSize);
    this.dirty = true;
    invalidate();
  }

  /**
   * Measures the view based on the vertical extent of any characters found in the input string.
   */
  public void measureHeightFrom(String possibleChars) {
    this.possibleChars = possibleChars;
  }

  /**
   * Wraps one color in a stateless list, so state changes never alter it.
   */
  public void setTextColor(int color) {
    textColor = ColorStateList.valueOf(color);
    updateTextColors();
  }

  /**
   * Set the color that the editor's value will appear in
   * @param textColors color that will be used to paint the entered text
   */
  public void setTextColor(ColorStateList textColors) {
    textColor = Objects.nonNull(textColors, "textColors");
    updateTextColors();
  }

  public ColorStateList getTextColors() {
    return textColor;
  }

  public final int getCurrentTextColor() {
    return curTextColor;
  }

  /**
   * Set the color that the editors hint text will appear in
   * @param hintTextColors the color that will paint the hint text
   */
  private void setHintTextColor(ColorStateList hintTextColors) {
    hintTextColor = hintTextColors;
    updateTextColors();
  }

  /** Updates the current text and hint colors after applying the color state list */
  private void updateTextColors() {
    boolean setColor = false;

    int color = textColor.getColorForState(getDrawableState(), 0);
    if (color != curTextColor) {
      curTextColor = color;
      setColor = true;
    }

    if (hintTextColor != null) {
      color = hintTextColor.getColorForState(getDrawableState(), 0);
      // The hint color is kept current even while text is entered, so it is ready once the text
      // is cleared.
      if (color != curHintTextColor) {
        curHintTextColor = color;
        setColor = true;
      }
    }

    if (setColor) {
      invalidate();
    }
  }


  /**
   * Delete on empty text calls deleteEmptyListener and reports success; otherwise it removes the
   * last character and reports whether the text changed. Other keys are appended only as a single
   * char that is a letter, digit or '.', or any single char when a filter is set; everything else
   * goes to the superclass.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean success = true;
    if (isEnabled() && isEditable()) {
      if (keyCode == KeyEvent.KEYCODE_DEL) {
        if (text.length() == 0 && deleteEmptyListener != null) {
          deleteEmptyListener.onDeleteKey();
       } else {
          if (text.length() > 0) {
            success = doSetValue(text.substring(0, text.length() - 1));
          } else {
            success = false;
          }
        }
      } else {
        int c = event.getUnicodeChar();
        char[] chars = Character.toChars(c);
        if (chars.length == 1 && (filter != null || chars[0] == '.' || Character.isLetterOrDigit(chars[0]))) {
          success = doSetValue(text + chars[0]);
        } else {
          success = super.onKeyDown(keyCode, event);
        }
      }
    } else {
      success = super.onKeyDown(keyCode, event);
    }

    return success;
  }

  /**
   * KEYCODE_UNKNOWN carries a string in getCharacters; it is appended to getValue(), the trimmed
   * or stripped value, not to the raw text. Other key codes go to the superclass.
   */
  @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    if (isEnabled() && isEditable()) {
      if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
        return doSetValue(getValue() + event.getCharacters());
      }
    } else {
      return super.onKeyMultiple(keyCode, repeatCount, event);
    }
    return super.onKeyMultiple(keyCode, repeatCount, event);
  }

  /** Sets the new text, returning true only if it changed as a result of the call. */
  private boolean doSetValue(String newVal) {
    final String oldText = text;
    setValue(newVal);
    // Compares the text fields because setValue may filter or truncate: with maxLength 4 and text
    // "1234", typing '5' leaves "1234" and returns false.
    return !oldText.equals(text);
  }

  /**
   * Saves the raw, unstripped text alongside the superclass state.
   */
  @Override public Parcelable onSaveInstanceState() {
    // Force our ancestor class to save its state
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState, text);
    return ss;
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState ss = (SavedState) state;
    super.onRestoreInstanceState(ss.getSuperState());
    // Assigns the text directly, without setValue, so no filter runs and no listener is notified.
    text = ss.text;
  }

  /**
   * The Parcel constructor reads the text after the superclass state, matching the order
   * writeToParcel writes them in.
   */
  private static class SavedState extends BaseSavedState {
    private final String text;

    SavedState(Parcelable state, String text) {
      super(state);
      this.text = text;
    }

    SavedState(Parcel in) {
      super(in);
      text = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeString(text);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  /**
   * A single Runnable toggles blinkOn every BLINK_RATE ms while its owner should show a cursor;
   * executing keeps it from being posted twice.
   */
  private static class Cursor implements Runnable {
    SquareEditor editor;

    boolean executing = false;
    boolean blinkOn = false;

    static final long BLINK_RATE = 500;

    /**
     * Switching to another editor only changes the owner; the pending post continues for it.
     * Without a Handler, as when the view is detached, no blink is started.
     */
    void show(SquareEditor editor) {
      this.editor = editor;
      if (!executing) {
        Handler handler = editor.getHandler();
        if (handler != null) {
          executing = true;
          handler.postDelayed(this, BLINK_RATE);
        }
      }
    }

    /**
     * Only the current owner can release the cursor; its cursor area is repainted so the line is
     * erased.
     */
    void hide(SquareEditor editor) {
      if (this.editor == editor) {
        this.editor = null;
        editor.invalidateCursor();
      }
    }

    @Override public void run() {
      // Cleared first so the show call below can post the next blink.
      executing = false;
      if (editor == null) {
        return;
      }

      if (editor.shouldShowCursor()) {
        blinkOn = !blinkOn;
        editor.invalidateCursor();
        show(editor);
      } else {
        // If the line is visible when the cursor stops, it is switched off and repainted before
        // the editor is released.
        if (blinkOn) {
          blinkOn = false;
          editor.invalidateCursor();
        }
        hide(editor);
      }
    }
  }
}
