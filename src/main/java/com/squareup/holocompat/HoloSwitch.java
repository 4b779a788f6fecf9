/*
 * onDraw paints from the checked state, or during a drag from thumbOffset. onTouchEvent runs the
 * drag: down records x, a move beyond touch slop starts a drag, and up or cancel settles it. Taps
 * go to CompoundButton's click handling, which toggles. Sizes are fixed in dp and turned into
 * pixels once in the constructor; the thumb is half the track and slides across the other half.
 */
package com.squareup.holocompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

/**
 * An on/off switch in the Holo style for platforms without {@code android.widget.Switch}: a
 * track with a thumb that shows {@code android:textOn} or {@code android:textOff}. A tap toggles
 * it; the thumb can also be dragged, and lands on the side it is released nearer to.
 */
public class HoloSwitch extends CompoundButton {

  /**
   * The styled-attribute reads below use indices 0 and 1 in this array's order.
   */
  private static final int[] TEXT_ATTRS = {android.R.attr.textOn, android.R.attr.textOff};

  private static final float SWITCH_WIDTH_DP = 88;
  private static final float SWITCH_HEIGHT_DP = 30;
  private static final float CORNER_RADIUS_DP = 2;
  private static final float TEXT_SIZE_SP = 12;

  private static final int TRACK_COLOR = 0x33000000;
  private static final int THUMB_OFF_COLOR = 0xFFB0B0B0;
  private static final int THUMB_ON_COLOR = 0xFF33B5E5;
  private static final int THUMB_TEXT_COLOR = 0xFFFFFFFF;
  /**
   * Alpha out of 255 for the thumb and text while disabled; it also scales the track's own alpha.
   */
  private static final int DISABLED_ALPHA = 0x66;

  private final CharSequence textOn;
  private final CharSequence textOff;

  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();

  /**
   * Pixel sizes worked out once from dp in the constructor.
   */
  private final int switchWidth;
  private final int switchHeight;
  private final float cornerRadius;
  /**
   * Distance in pixels a finger has to move before a touch becomes a drag.
   */
  private final int touchSlop;

  /**
   * True only from a move beyond touch slop until the next up or cancel.
   */
  private boolean dragging;
  /**
   * Finger x at down; the slop test and the drag offset both measure from it.
   */
  private float downX;
  /**
   * Thumb position when the drag began: thumbRange if checked, otherwise 0.
   */
  private float dragStartOffset;
  /** The thumb's distance from the left end of the track while dragging. */
  private float thumbOffset;

  public HoloSwitch(Context context) {
    this(context, null);
  }

  public HoloSwitch(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public HoloSwitch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Without a button style nothing makes the view clickable, and a tap must toggle it.
    setClickable(true);
    setFocusable(true);

    TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
    CharSequence on = a.getText(0);
    CharSequence off = a.getText(1);
    a.recycle();
    // Unset attributes fall back to the literals ON and OFF.
    textOn = on != null ? on : "ON";
    textOff = off != null ? off : "OFF";

    float density = getResources().getDisplayMetrics().density;
    float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    // At density 1.5 this gives 132 by 45 px; Math.round keeps the sizes whole.
    switchWidth = Math.round(SWITCH_WIDTH_DP * density);
    switchHeight = Math.round(SWITCH_HEIGHT_DP * density);
    cornerRadius = CORNER_RADIUS_DP * density;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    trackPaint.setColor(TRACK_COLOR);
    textPaint.setColor(THUMB_TEXT_COLOR);
    textPaint.setTextSize(TEXT_SIZE_SP * scaledDensity);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setFakeBoldText(true);
  }

  @Override public void setChecked(boolean checked) {
    super.setChecked(checked);
    // Redraws so the thumb moves on programmatic changes as well as touches.
    invalidate();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Padding surrounds the fixed switch size; resolveSize lets an exact spec, or a smaller
    // at-most spec, win.
    int width = switchWidth + getPaddingLeft() + getPaddingRight();
    int height = switchHeight + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(resolveSize(width, widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  private int thumbWidth() {
    // Integer halving: with a width of 133 px the thumb is 66 px and the range 67 px.
    return switchWidth / 2;
  }

  private int thumbRange() {
    return switchWidth - thumbWidth();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      // A disabled switch gets plain CompoundButton handling and no drag.
      return super.onTouchEvent(event);
    }
    // ACTION_MASK strips the pointer index bits so multitouch actions match the cases.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        dragging = false;
        break;

      case MotionEvent.ACTION_MOVE:
        // With a touch slop of 16 px, a finger going from 100 to 120 moves 20 px and starts a
        // drag.
        if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
          dragging = true;
          // The drag starts from the thumb's resting place, so the thumb does not jump.
          dragStartOffset = isChecked() ? thumbRange() : 0;
          if (getParent() != null) {
            // Once dragging, a scrolling parent may not take over the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
          }
          // A drag is not a click: drop the pressed state.
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          super.onTouchEvent(cancel);
          cancel.recycle();
        }
        if (dragging) {
          // Clamped to 0 through thumbRange; with a range of 66, a start of 0 and a finger 40 px
          // right, the offset is 40.
          thumbOffset = Math.max(0, Math.min(thumbRange(), dragStartOffset + event.getX() - downX));
          invalidate();
          // Consuming the move keeps it from CompoundButton.
          return true;
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          boolean up = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
          // Up settles on the nearer side; cancel keeps the state from before the drag. With a
          // range of 66, an offset of 40 is beyond 33, so the switch becomes checked.
          setChecked(up ? thumbOffset > thumbRange() / 2f : isChecked());
          // Returning true skips super, so the release does not also count as a click and toggle a
          // second time.
          return true;
        }
        break;
    }
    // Down, non-drag moves and a tap's up reach CompoundButton, whose click on up toggles the
    // state.
    return super.onTouchEvent(event);
  }

  @Override protected void onDraw(Canvas canvas) {
    int alpha = isEnabled() ? 0xFF : DISABLED_ALPHA;

    int left = getPaddingLeft();
    // Centers the track vertically in the content area; horizontally it starts at the left
    // padding.
    int top = getPaddingTop()
        + (getHeight() - getPaddingTop() - getPaddingBottom() - switchHeight) / 2;

    // setAlpha replaces the color's alpha, so the track's own 0x33 is scaled by hand: 51 × 102 /
    // 255 rounds to 20 when disabled.
    trackPaint.setAlpha(Math.round((TRACK_COLOR >>> 24) * alpha / 255f));
    rect.set(left, top, left + switchWidth, top + switchHeight);
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, trackPaint);

    boolean checked = isChecked();
    // Outside a drag the thumb rests at 0 or at thumbRange, by checked state.
    float offset = dragging ? thumbOffset : (checked ? thumbRange() : 0);
    // During a drag the color and label follow the thumb's half, showing the state a release there
    // would set.
    boolean showOn = dragging ? offset > thumbRange() / 2f : checked;
    thumbPaint.setColor(showOn ? THUMB_ON_COLOR : THUMB_OFF_COLOR);
    thumbPaint.setAlpha(alpha);
    // rect is reused for the thumb, so the text below is centered on the thumb, not on the track.
    rect.set(left + offset, top, left + offset + thumbWidth(), top + switchHeight);
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, thumbPaint);

    textPaint.setAlpha(alpha);
    CharSequence text = showOn ? textOn : textOff;
    // ascent is negative, so subtracting half of descent plus ascent puts the text's vertical
    // middle at the thumb's center.
    float textY = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
    canvas.drawText(text, 0, text.length(), rect.centerX(), textY, textPaint);
  }
}
