/*
 * A single-line password field that hides the input, scrolls sideways and fades at its horizontal
 * edges. Each of its three constructors passes its arguments to EditText and then applies the same
 * settings through init.
 */
package com.squareup.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/** An edit text for passwords. Deals properly with scrolling and scrollbars. */
public class PasswordEditor extends EditText {
  public PasswordEditor(Context context) {
    super(context);
    init(context);
  }

  public PasswordEditor(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public PasswordEditor(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // This runs after setInputType, so the default typeface is the one that stays in effect.
    setTypeface(Typeface.DEFAULT);
    // Long passwords scroll sideways on one line instead of wrapping onto new lines.
    setHorizontallyScrolling(true);
    setHorizontalFadingEdgeEnabled(true);
  }
}
