/*
 * Draws its text as a single line that shrinks from the configured size toward a minimum until it
 * fits the width between the paddings, then ellipsizes whatever still overflows. The constructor
 * reads text, gravity, color, size, typeface, shadow and ellipsize attributes. onMeasure, and
 * setText or setGravity through requestLayout, mark the view dirty, and onDraw reruns autoFit
 * before drawing when it is. autoFit sets the paint's text size, the layout and yOffset, and
 * onDraw translates the canvas by the left padding and yOffset to draw that layout.
 */
package com.squareup.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.squareup.core.R;
import com.squareup.ui.Views;

/** Draws text that scales to fit its bounds. */
public class ScalingTextView extends View {
  /**
   * Same view, but reports ActionBar.LayoutParams wrapping its own params, building a new wrapper
   * on every call.
   */
  public static final class ForActionBars extends ScalingTextView {
    public ForActionBars(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override public ViewGroup.LayoutParams getLayoutParams() {
      return new ActionBar.LayoutParams(super.getLayoutParams());
    }
  }

  private TextPaint textPaint;
  private Layout layout;
  /**
   * True while layout and yOffset are stale; starts true so the first onDraw builds the layout.
   */
  private boolean dirty;
  private ColorStateList textColor;
  private float yOffset;
  private String text;
  private float origTextSize;
  private float minTextSize;
  private int gravity;
  private TextUtils.TruncateAt ellipsize;
  private int availableWidth;
  private boolean includeFontPadding;
  /**
   * Color used for any drawable state the textColor list has no entry for.
   */
  private final int defaultColor;

  public ScalingTextView(Context context) {
    this(context, null);
  }

  public ScalingTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScalingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    dirty = true;

    Resources resources = getResources();
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScalingTextView);
    text = a.getString(R.styleable.ScalingTextView_android_text);
    if (text == null) text = "";
    gravity = a.getInt(R.styleable.ScalingTextView_android_gravity, Gravity.LEFT);

    includeFontPadding = a.getBoolean(R.styleable.ScalingTextView_android_includeFontPadding, true);

    textColor = a.getColorStateList(R.styleable.ScalingTextView_android_textColor);
    // Without a textColor attribute, the color list holds the primary text color for every state.
    if (textColor == null) setTextColor(resources.getColor(R.color.primary_text));
    defaultColor = resources.getColor(R.color.primary_text);

    origTextSize = a.getDimension(R.styleable.ScalingTextView_android_textSize,
        resources.getDimension(R.dimen.primary_text_size));
    textPaint.setTextSize(origTextSize);

    int typefaceIndex = a.getInt(R.styleable.ScalingTextView_android_typeface, 0);
    // The order follows the android:typeface values normal, sans, serif and monospace, so the
    // attribute value indexes the array directly.
    Typeface[] typefaces = { Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF,
        Typeface.MONOSPACE };
    textPaint.setTypeface(typefaces[typefaceIndex]);

    this.minTextSize = a.getDimension(R.styleable.ScalingTextView_minimumTextSize,
        resources.getDimension(R.dimen.minimum_text_size));

    float shadowRadius = a.getFloat(R.styleable.ScalingTextView_android_shadowRadius, 0);
    float shadowDx = a.getFloat(R.styleable.ScalingTextView_android_shadowDx, 0);
    float shadowDy = a.getFloat(R.styleable.ScalingTextView_android_shadowDy, 0);
    int shadowColor = a.getColor(R.styleable.ScalingTextView_android_shadowColor, 0);
    textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

    ellipsize = Views.getEllipsize(a, R.styleable.ScalingTextView_android_ellipsize,
        TextUtils.TruncateAt.END);

    a.recycle();
  }

  public void setTextColor(int color) {
    this.textColor = ColorStateList.valueOf(color);
    invalidate();
  }

  public void setShadowLayer(float radius, float dx, float dy, int color) {
    this.textPaint.setShadowLayer(radius, dx, dy, color);
    invalidate();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Any remeasure can change the width, so the next draw must refit.
    dirty = true;

    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    int leftPadding = getPaddingLeft();
    int rightPadding = getPaddingRight();

    int measuredWidth;
    if (widthSpecMode == MeasureSpec.EXACTLY) {
      measuredWidth = widthSpecSize;
    } else {
      measuredWidth = Math.max(widthSpecSize, getSuggestedMinimumWidth());
    }

    int measuredHeight;
    if (heightSpecMode == MeasureSpec.EXACTLY) {
      measuredHeight = heightSpecSize;
    } else {
      // Height is measured with the paint's current text size, which is whatever the last autoFit
      // left rather than necessarily origTextSize. This width can be negative, which createLayout
      // clamps.
      int availableWidth = widthSpecSize - leftPadding - rightPadding;
      Layout layout = createLayout(text, availableWidth);
      int desiredHeight = layout.getHeight() + getPaddingTop() + getPaddingBottom();
      measuredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
    }
    setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
        resolveSize(measuredHeight, heightMeasureSpec));
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (dirty) autoFit();

    textPaint.setColor(textColor.getColorForState(getDrawableState(), defaultColor));

    int saveCount = canvas.save();
    canvas.translate(getPaddingLeft(), yOffset);
    layout.draw(canvas);
    canvas.restoreToCount(saveCount);
  }

  private void autoFit() {
    int leftPadding = getPaddingLeft();
    int rightPadding = getPaddingRight();

    availableWidth = getWidth() - leftPadding - rightPadding;

    // Shrinks one unit per step while the full text is too wide. Example: origTextSize 20 and
    // minTextSize 12, with text measuring 150 at size 20 against 120 available, tries 19, 18 and
    // so on, stopping at the first size that fits or at 12. A non-whole gap between the two sizes
    // can end the loop up to one unit below the minimum.
    float textSize = origTextSize;
    textPaint.setTextSize(origTextSize);
    while (textSize > minTextSize && !fits()) {
      textSize--;
      textPaint.setTextSize(textSize);
    }

    // Text that still overflows at the final size is cut with the ellipsize mode; fits() measured
    // the untruncated text.
    String adjustedText = TextUtils.ellipsize(text, textPaint, availableWidth, ellipsize)
        .toString();
    layout = createLayout(adjustedText, availableWidth);

    int topPadding = getPaddingTop();
    int bottomPadding = getPaddingBottom();
    int viewHeight = getHeight();
    int vspace = viewHeight - topPadding - bottomPadding;
    int textHeight = layout.getHeight();
    int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

    switch (vgravity) {
      case Gravity.BOTTOM:
        yOffset = viewHeight - bottomPadding - textHeight;
        break;
      case Gravity.CENTER_VERTICAL:
        // Splits the leftover height evenly, with the shift rounding down: vspace 50 and
        // textHeight 21 give 29 >> 1 = 14 below the top padding.
        yOffset = topPadding + ((vspace - textHeight) >> 1);
        break;
      default:
        yOffset = topPadding;
    }

    dirty = false;
  }

  /**
   * Measures the full text, not the ellipsized one, against the width autoFit just stored.
   */
  private boolean fits() {
    float textWidth = textPaint.measureText(text);
    return textWidth <= availableWidth;
  }

  private Layout createLayout(String text, int layoutWidth) {
    int hgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;

    Layout.Alignment alignment;
    switch (hgravity) {
      case Gravity.CENTER_HORIZONTAL:
        alignment = Layout.Alignment.ALIGN_CENTER;
        break;
      case Gravity.RIGHT:
        alignment = Layout.Alignment.ALIGN_OPPOSITE;
        break;
      default:
        alignment = Layout.Alignment.ALIGN_NORMAL;
    }

    // isBoring returns null for text a BoringLayout would not normally handle. Falling back to the
    // paint's font metrics still forces a single-line BoringLayout for any text.
    BoringLayout.Metrics metrics = BoringLayout.isBoring(text, textPaint);
    if (metrics == null) {
      metrics = new BoringLayout.Metrics();
      textPaint.getFontMetricsInt(metrics);
    }

    // The width is clamped at zero, since measuring can pass in a negative available width.
    return BoringLayout.make(text, textPaint, Math.max(0, layoutWidth), alignment, 1f, 0f,
        metrics, includeFontPadding);
  }

  public void setText(int resId) {
    setText(getResources().getString(resId));
  }

  /**
   * Null becomes an empty string. requestLayout leads to onMeasure, which marks the view dirty so
   * the next draw refits the new text.
   */
  public void setText(String text) {
    this.text = text == null ? "" : text;
    requestLayout();
    invalidate();
  }

  public String getText() {
    return text;
  }

  /**
   * Horizontal bits choose the layout alignment and vertical bits choose yOffset; both are applied
   * on the next fit.
   */
  public void setGravity(int gravity) {
    this.gravity = gravity;
    requestLayout();
    invalidate();
  }
}
