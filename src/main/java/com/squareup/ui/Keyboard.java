/*
 * Numeric keypad view group that inflates a grid of keys, a backspace button and a glass pane,
 * maps each key to a key code, and sends synthetic down/up key events to whichever view in the
 * window holds focus. Focus is tracked by a global focus listener registered lazily on the root's
 * ViewTreeObserver and removed on detach. Skin and custom-button type come from XML attributes or
 * setters and are applied by updateSkin and updateCustomButton once inflation is done. onLayout
 * computes whole-pixel divider positions that dispatchDraw draws as grid lines. Disabling the view
 * shows the glass pane and stops key dispatch.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.inject.Inject;
import com.squareup.DeviceQuirks;
import com.squareup.core.R;
import com.squareup.widgets.GlassPane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom numeric keypad.  Retains the focused view when a button is clicked and sends
 * digits to that view.
 */
public class Keyboard extends ViewGroup {
  /**
   * Stroke paint for the grid lines; updateSkin sets its color.
   */
  private final Paint gridLinePaint = new Paint();
  /**
   * Drawn over the keys along the top edge; onLayout sets its bounds.
   */
  private Drawable topShadow;
  private int topShadowHeight;
  /**
   * Covers the whole keypad while the view is disabled.
   */
  private GlassPane glassPane;
  /**
   * Pixel offset of the first key row. It is nonzero only for the textured skin, where it is
   * converted from dip.
   */
  private float keyboardTopPadding;

  public static enum Skin {
    SMOOTH, TEXTURED
  }

  public static enum CustomButtonType {
    ABC, DOUBLE_ZERO, DECIMAL, NONE
  }

  /**
   * Requested type. ABC may still resolve to NONE at update time, so this value is not always what
   * is shown.
   */
  private CustomButtonType customButtonType;

  private Button customButton;

  /**
   * Static injection, so every keyboard shares one Texture. It is read only when the skin is
   * TEXTURED.
   */
  @Inject static Texture texture;
  private Skin skin;

  private ImageButton backspaceButton;
  /**
   * Holds the custom button and the ten digit keys, which updateSkin restyles together. The
   * backspace is styled separately.
   */
  private List<Button> buttons = new ArrayList<Button>();
  /**
   * Key code for each clickable key, used by buttonClickListener. The custom button's entry is
   * added for DECIMAL and removed for NONE.
   */
  private Map<View, Integer> keyCodeLookup = new HashMap<View, Integer>();

  /**
   * Cached observer and last focused view. Both are cleared on detach, which forces
   * findFocusedView to re-register the listener.
   */
  private ViewTreeObserver viewTreeObserver;
  private View focusedView;

  public Keyboard(Context context) {
    super(context);
    init(context, null);
  }

  public Keyboard(Context context, AttributeSet atts) {
    super(context, atts);
    init(context, atts);
  }

  public Keyboard(Context context, AttributeSet atts, int defStyle) {
    super(context, atts, defStyle);
    init(context, atts);
  }

  public void setCustomButtonType(CustomButtonType type) {
    this.customButtonType = type;
    updateCustomButton();
  }

  public void setSkin(Skin skin) {
    this.skin = skin;
    updateSkin();
  }

  protected void init(Context context, AttributeSet atts) {
    Resources res = getResources();

    // A one-pixel stroke with anti-aliasing off keeps the grid lines on whole pixels.
    gridLinePaint.setStrokeWidth(1f);
    gridLinePaint.setAntiAlias(false);
    gridLinePaint.setStyle(Paint.Style.STROKE);

    // Attribute 0 is the custom button type, attribute 1 the skin.
    TypedArray a = context.obtainStyledAttributes(atts, R.styleable.Keyboard);
    // Falls back to DOUBLE_ZERO and SMOOTH when the XML does not set the attributes.
    customButtonType = Views.getEnum(a, 0, CustomButtonType.values(),
        CustomButtonType.DOUBLE_ZERO);
    skin = Views.getEnum(a, 1, Skin.values(), Skin.SMOOTH);
    a.recycle();

    topShadow = res.getDrawable(R.drawable.core_shadow);
    topShadowHeight = res.getDimensionPixelSize(R.dimen.keyboard_shadow_height);

    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // Inflating with attachToRoot true adds the keys directly as children of this view, which
    // onLayout then positions by index.
    layoutInflater.inflate(R.layout.core_keyboard, this, true);

    backspaceButton = (ImageButton) findViewById(R.id.kbd_backspace);
    // Not focusable, so tapping backspace does not steal focus from the view receiving the keys.
    backspaceButton.setFocusable(false);
    backspaceButton.setOnClickListener(buttonClickListener);
    keyCodeLookup.put(backspaceButton, KeyEvent.KEYCODE_DEL);

    customButton = (Button) findViewById(R.id.kbd_custom);
    // The custom button gets its text and listener later, in updateCustomButton.
    buttons.add(customButton);

    initializeButton(R.id.kbd_0, KeyEvent.KEYCODE_0);
    initializeButton(R.id.kbd_1, KeyEvent.KEYCODE_1);
    initializeButton(R.id.kbd_2, KeyEvent.KEYCODE_2);
    initializeButton(R.id.kbd_3, KeyEvent.KEYCODE_3);
    initializeButton(R.id.kbd_4, KeyEvent.KEYCODE_4);
    initializeButton(R.id.kbd_5, KeyEvent.KEYCODE_5);
    initializeButton(R.id.kbd_6, KeyEvent.KEYCODE_6);
    initializeButton(R.id.kbd_7, KeyEvent.KEYCODE_7);
    initializeButton(R.id.kbd_8, KeyEvent.KEYCODE_8);
    initializeButton(R.id.kbd_9, KeyEvent.KEYCODE_9);

    glassPane = (GlassPane) findViewById(R.id.glass_pane);

    // customButton is now set, so both update methods pass their inflated() check and apply the
    // initial attributes.
    updateSkin();
    updateCustomButton();
  }

  /**
   * Besides the normal enabled state, this shows or hides the glass pane over the keys.
   */
  @Override public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    if (enabled) {
      glassPane.setVisibility(GONE);
    } else {
      glassPane.setVisibility(VISIBLE);
    }
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Grid lines and the top shadow are skipped while disabled.
    if (!isEnabled()) return;

    final Paint p = gridLinePaint;

    int width = getWidth() - 1;
    for (int y : horizontalDividers) {
      canvas.drawLine(0, y, width, y, p);
    }

    int height = getHeight() - 1;
    for (int x : verticalDividers) {
      canvas.drawLine(x, 0, x, height, p);
    }
    // The shadow is drawn after the children and lines, so it overlays the top row.
    topShadow.draw(canvas);
  }

  private void initializeButton(int id, int keyCode) {
    Button b = (Button) findViewById(id);
    b.setOnClickListener(buttonClickListener);
    keyCodeLookup.put(b, keyCode);
    buttons.add(b);
  }

  /**
   * Sends the clicked key's code to the focused view. It does nothing when no view has focus.
   */
  private final OnClickListener buttonClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      View focus = findFocusedView();
      if (focus == null) return;

      Integer keyCode = keyCodeLookup.get(v);
      sendDownUpKeyEvents(focus, keyCode);
    }
  };

  /**
   * One tap of the 00 key sends two separate 0 presses.
   */
  private final OnClickListener doubleZeroClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      View focus = findFocusedView();
      if (focus == null) return;
      sendDownUpKeyEvents(focus, KeyEvent.KEYCODE_0);
      sendDownUpKeyEvents(focus, KeyEvent.KEYCODE_0);
    }
  };

  /**
   * Both events share the same down time. The up event gets a fresh event time. The flags mark the
   * events as coming from a soft keyboard and keep touch mode. Haptic feedback fires when either
   * the down or the up event was handled. Nothing is sent while disabled.
   */
  private void sendDownUpKeyEvents(View focus, int keyCode) {
    if (!isEnabled()) return;

    long when = SystemClock.uptimeMillis();
    boolean handled =
        focus.dispatchKeyEvent(new KeyEvent(when, when, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0,
            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    handled |= focus.dispatchKeyEvent(
        new KeyEvent(SystemClock.uptimeMillis(), when, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 0,
            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));

    if (handled) {
      performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
  }

  /**
   * Registers the focus listener on first use, or again when the cached observer is no longer
   * alive, and seeds the cache from the root's current focus. After that the listener keeps the
   * cache up to date. The result may be null.
   */
  private View findFocusedView() {
    if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
      View rootView = getRootView();
      viewTreeObserver = rootView.getViewTreeObserver();
      viewTreeObserver.addOnGlobalFocusChangeListener(focusListener);

      focusedView = rootView.findFocus();
    }
    return focusedView;
  }

  private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
      new ViewTreeObserver.OnGlobalFocusChangeListener() {
        // newFocus may be null when focus leaves the window's views, and the cache then holds
        // null.
        @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
          focusedView = newFocus;
        }
      };

  /**
   * Unregisters only from a live observer, then clears the cache so the next click registers again
   * on the current root.
   */
  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
      viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener);
    }
    viewTreeObserver = null;
    focusedView = null;
  }

  /**
   * customButton is assigned in init only after inflation, so it serves as the inflation marker.
   */
  private boolean inflated() {
    return customButton != null;
  }

  /**
   * Reporting opaque lets the framework skip drawing whatever lies behind this view, so the
   * background set in updateSkin must cover it.
   */
  @Override public boolean isOpaque() {
    return true;
  }

  /**
   * TEXTURED takes resource ids and metrics from the injected Texture and converts its top padding
   * from dip to pixels; for example, 4 dip at density 1.5 gives 6 px. SMOOTH uses fixed resources,
   * one selector for all keys, and no top padding. Either way, the result is applied to the paint,
   * the backspace, the background and every button.
   */
  private void updateSkin() {
    if (!inflated()) {
      return;
    }

    Resources res = getResources();

    int backspaceDrawableId;
    int backgroundDrawableId;
    int buttonSelectorId;
    int backspaceSelectorId;

    int textColor;
    int gridColor;
    int shadowColor;
    final float shadowRadius;
    final float shadowDx;
    float shadowDy;

    if (skin == Skin.TEXTURED) {
      backspaceDrawableId = texture.getBackspaceGlyph();
      backgroundDrawableId = texture.getBackgroundDrawable();
      buttonSelectorId = texture.getButtonSelector();
      backspaceSelectorId = texture.getBackspaceSelector();

      textColor = res.getColor(texture.getTextColorId());
      gridColor = res.getColor(texture.getGridColorId());
      shadowColor = res.getColor(texture.getShadowColorId());
      shadowRadius = texture.getShadowRadius();
      shadowDx = 0;
      shadowDy = texture.getShadowDy();

      keyboardTopPadding =
          TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, texture.getTopPadding(),
              res.getDisplayMetrics());
    } else {
      backspaceDrawableId = R.drawable.core_key_backspace_glyph;
      backgroundDrawableId = R.drawable.core_smooth_keyboard_background;
      // The smooth skin uses the same selector for the backspace as for the digit keys.
      backspaceSelectorId = buttonSelectorId = R.drawable.core_smooth_keyboard_button_selector;

      textColor = res.getColor(R.color.core_smooth_keyboard_text);
      gridColor = res.getColor(R.color.core_keyboard_gridlines);
      shadowColor = res.getColor(R.color.core_smooth_keyboard_text_shadow);
      shadowRadius = 0.5f;
      shadowDx = 0;
      shadowDy = -1;

      keyboardTopPadding = 0;
    }

    gridLinePaint.setColor(gridColor);
    backspaceButton.setImageResource(backspaceDrawableId);
    backspaceButton.setBackgroundResource(backspaceSelectorId);
    setBackgroundResource(backgroundDrawableId);

    for (Button b : buttons) {
      b.setBackgroundResource(buttonSelectorId);
      b.setTextColor(textColor);
      b.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }
  }

  /**
   * Same as the three-argument form with no extra adjustment.
   */
  public void fixHeight(View topView, int percentageOfScreen) {
    fixHeight(topView, percentageOfScreen, 0);
  }

  /**
   * -1 means the height has not been computed yet. After the first call the cached value is
   * reused, and later percentages are ignored.
   */
  private int topViewHeight = -1;

  /**
   * percentageOfScreen is the keyboard's share, and the top view gets the rest. For example, an
   * 800 px display and 60 give 800 * 40 / 100 = 320 px, minus percentageAdjust. Integer division
   * truncates.
   */
  public void fixHeight(View topView, int percentageOfScreen, int percentageAdjust) {
    if (topViewHeight == -1) {
      Resources resources = getResources();
      int height = resources.getDisplayMetrics().heightPixels;
      percentageOfScreen = 100 - percentageOfScreen;
      topViewHeight = height * percentageOfScreen / 100 - percentageAdjust;
    }
    ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
    layoutParams.height = topViewHeight;
    topView.setLayoutParams(layoutParams);
  }

  /**
   * Two vertical lines bound three columns, and three horizontal lines bound four rows. The edge
   * arrays hold the inclusive pixel bounds of each column and row.
   */
  private final int[] verticalDividers = new int[2];
  private final int[] leftEdges = new int[3];
  private final int[] rightEdges = new int[3];
  private final int[] horizontalDividers = new int[3];
  private final int[] topEdges = new int[4];
  private final int[] bottomEdges = new int[4];

  /**
   * The column and row bounds sit one pixel clear of each divider line. For width 302, the lines
   * fall at x 100 and 202, and the columns span 0–99, 101–201 and 203–301. For height 401 with no
   * padding, the lines fall at y 100, 200 and 301, and the rows start at 0, 101, 201 and 302.
   */
  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    final int width = right - left;
    final int height = bottom - top;

    verticalDividers[0] = round((width - 2) / 3f);
    // Mirroring the first divider from the right edge keeps the outer two columns the same width.
    verticalDividers[1] = width - verticalDividers[0];

    leftEdges[0] = 0;
    leftEdges[1] = verticalDividers[0] + 1;
    leftEdges[2] = verticalDividers[1] + 1;

    rightEdges[0] = verticalDividers[0] - 1;
    rightEdges[1] = verticalDividers[1] - 1;
    rightEdges[2] = width - 1;

    horizontalDividers[1] = round((height - 1) / 2f);
    // The upper line splits the top half again. The third line mirrors it from the bottom, so the
    // outer rows match.
    horizontalDividers[0] = round((horizontalDividers[1] - 1) / 2f);
    horizontalDividers[2] = height - horizontalDividers[0];

    // Top padding shrinks only the first row. The divider lines are not moved.
    topEdges[0] = round(keyboardTopPadding);
    topEdges[1] = horizontalDividers[0] + 1;
    topEdges[2] = horizontalDividers[1] + 1;
    topEdges[3] = horizontalDividers[2] + 1;

    bottomEdges[0] = horizontalDividers[0] - 1;
    bottomEdges[1] = horizontalDividers[1] - 1;
    bottomEdges[2] = horizontalDividers[2] - 1;
    bottomEdges[3] = height - 1;

    // Lay out the 4x3 button grid between the divider lines, rounding to whole pixels.
    for (int row = 0; row < 4; row++) {
      float top1 = topEdges[row];
      float bottom1 = bottomEdges[row];
      int heightSpec = MeasureSpec.makeMeasureSpec(round(bottom1 - top1), MeasureSpec.EXACTLY);
      for (int col = 0; col < 3; col++) {
        float left1 = leftEdges[col];
        float right1 = rightEdges[col];
        // This assumes the first twelve children of the inflated layout are the keys in row-major
        // order.
        View child = getChildAt(row * 3 + col);

        int widthSpec = MeasureSpec.makeMeasureSpec(round(right1 - left1), MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
        child.layout(round(left1), round(top1), round(right1), round(bottom1));
      }
    }

    topShadow.setBounds(0, 0, width - 1, topShadowHeight);

    // The glass pane spans the full bounds and is laid out after the keys, so it sits over them.
    glassPane.layout(0, 0, getWidth(), getHeight());
  }

  /**
   * Adds 0.5 and truncates, which rounds halves up for the non-negative values used here; for
   * example, 99.5 gives 100.
   */
  private static int round(float rawValue) {
    return (int) (0.5f + rawValue);
  }

  /**
   * The configuration can change whether DeviceQuirks reports the hardware keyboard as hidden, so
   * the ABC key is resolved again.
   */
  @Override protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    updateCustomButton();
  }

  private void updateCustomButton() {
    if (!inflated()) return;

    // ABC becomes NONE when DeviceQuirks reports the hardware keyboard hidden for the current
    // configuration.
    CustomButtonType resolvedCustomButtonType = customButtonType;
    if (resolvedCustomButtonType == CustomButtonType.ABC) {
      Configuration configuration = getContext().getResources().getConfiguration();
      if (DeviceQuirks.getInstance().isHardKeyboardHidden(configuration)) {
        resolvedCustomButtonType = CustomButtonType.NONE;
      }
    }

    switch (resolvedCustomButtonType) {
      case DOUBLE_ZERO:
        customButton.setText(R.string.kbd_00);
        customButton.setOnClickListener(doubleZeroClickListener);
        customButton.setClickable(true);
        customButton.setVisibility(VISIBLE);
        break;
      case ABC:
        customButton.setText(R.string.kbd_abc);
        customButton.setOnClickListener(abcClickListener);
        customButton.setClickable(true);
        customButton.setVisibility(VISIBLE);
        break;
      case DECIMAL:
        customButton.setText(R.string.kbd_decimal);
        customButton.setOnClickListener(buttonClickListener);
        // DECIMAL reuses the shared key listener and registers the period key code for the custom
        // button.
        keyCodeLookup.put(customButton, KeyEvent.KEYCODE_PERIOD);
        customButton.setClickable(true);
        customButton.setVisibility(VISIBLE);
        break;
      case NONE:
        customButton.setText(null);
        customButton.setOnClickListener(null);
        customButton.setClickable(false);
        keyCodeLookup.remove(customButton);
        // INVISIBLE rather than GONE keeps the button's grid cell, which onLayout still measures
        // and positions.
        customButton.setVisibility(INVISIBLE);
        break;
      default:
        throw new InternalError("Unknown customButtonType: " + resolvedCustomButtonType);
    }
  }

  /**
   * Tapping ABC asks Views to show the system soft keyboard for this view.
   */
  private final OnClickListener abcClickListener = new OnClickListener() {
    @Override public void onClick(View v) {
      Views.showSoftKeyboard(Keyboard.this);
    }
  };

  /**
   * Supplies the textured skin's drawable, selector and color resource ids, plus its shadow
   * metrics. getTopPadding is in dip and is converted by updateSkin.
   */
  public interface Texture {
    int getBackspaceGlyph();

    int getBackgroundDrawable();

    int getButtonSelector();

    int getBackspaceSelector();

    int getTextColorId();

    int getGridColorId();

    int getShadowColorId();

    int getTopPadding();

    float getShadowRadius();

    float getShadowDy();
  }
}
