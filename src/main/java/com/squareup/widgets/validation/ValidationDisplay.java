package com.squareup.widgets.validation;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.squareup.core.R;
import com.squareup.widgets.SquareEditor;

/** A helper to interact with the visual representation of whether a field is valid or not. */
public class ValidationDisplay {

  /**
   * Exactly one of textView and squareEditor is non-null, fixed by the constructor.
   */
  private final TextView textView;
  private final SquareEditor squareEditor;
  private boolean valid = true;
  private ColorStateList validColors;
  private boolean shake = true;
  private Animation shakeAnimation;

  public ValidationDisplay(TextView textView) {
    this.squareEditor = null;
    this.textView = textView;
  }

  public ValidationDisplay(SquareEditor squareEditor) {
    this.squareEditor = squareEditor;
    this.textView = null;

  }

  public void setShake(boolean shake) {
    this.shake = shake;
  }

  /**
   * Mark the view as valid or invalid. An invalid view shows the error text color and, if enabled,
   * shakes; a valid view gets its previous text colors back.
   */
  public void setValid(boolean valid) {
    // A repeated call must not re-save colors, or the error colors would overwrite the saved valid
    // ones. It also keeps the shake to once per transition.
    if (this.valid == valid) return; // no change
    this.valid = valid;
    if (valid) {
      setTextColor(validColors);
      validColors = null;
    } else {
      // Save the current colors before switching to the error colors, so they can be restored when
      // valid again.
      validColors = getTextColors();
      if (validColors == null) {
        // With no color list available, fall back to a single list built from the current color.
        validColors = ColorStateList.valueOf(getCurrentTextColor());
      }
      setTextColor(getView().getResources().getColorStateList(R.color.core_error_text_selector));
      if (shake) {
        getView().startAnimation(getShakeAnimation());
      }
    }
  }

  /** @return {@code true} unless {@link #setValid} was last called with {@code false} */
  public boolean isValid() {
    return valid;
  }

  private View getView() {
    return (textView != null) ? textView : squareEditor;
  }

  private void setTextColor(ColorStateList colors) {
    if (textView != null) {
      textView.setTextColor(colors);
    } else {
      squareEditor.setTextColor(colors);
    }
  }

  private ColorStateList getTextColors() {
    return textView != null ? textView.getTextColors() : squareEditor.getTextColors();
  }

  private int getCurrentTextColor() {
    return textView != null ? textView.getCurrentTextColor() : squareEditor.getCurrentTextColor();
  }

  private Animation getShakeAnimation() {
    // Built once and reused. It slides in from 45 pixels left over 400 ms with a bounce.
    if (shakeAnimation != null) return shakeAnimation;
    shakeAnimation = new TranslateAnimation(-45, 0, 0, 0);
    shakeAnimation.setDuration(400);
    shakeAnimation.setInterpolator(new BounceInterpolator());
    return shakeAnimation;
  }
}
