/*
 * An image button that shows one of several registered Icons, each keyed by its drawable resource
 * id. Showing an icon either swaps the drawable at once or plays an out animation; when that ends,
 * onAnimationEnd swaps the drawable and plays the matching in animation. Clicks go to the current
 * icon's listener first and fall back to the button's own. Only the current icon's id is saved,
 * and restore re-shows it immediately if an icon with that id has been registered by then.
 */
package com.squareup.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.squareup.core.R;

import java.util.HashMap;
import java.util.Map;

/**
 * An image button that swaps its content between {@link Icon}s
 * and optionally animates between them.
 */
public class IconFlipper extends ImageButton {
  /**
   * Icons by drawable id, with -1 for the blank icon; registering an id again replaces the earlier
   * entry.
   */
  private final Map<Integer, Icon> icons = new HashMap<Integer, Icon>();
  /**
   * The icon currently shown, null until the first show.
   */
  private Icon icon;

  /**
   * Created on first use; caches each loaded animation by resource id.
   */
  private Map<Integer, Animation> animations;
  /**
   * Last animation started through startAnimation, so onAnimationEnd can tell whether the out
   * phase just ended.
   */
  private Animation curAnimation;
  private Animation inAnimation;
  private Animation outAnimation;

  private Transition defaultTransition = Transition.ZOOM;

  /**
   * The frame animation now running, kept so it can be stopped when the image changes.
   */
  private AnimationDrawable animatableImage;

  public IconFlipper(Context context) {
    super(context);
  }

  public IconFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IconFlipper(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public Icon getBlankIcon() {
    // Id -1 never loads a drawable, so showing this icon clears the image; it is created once and
    // then reused.
    Icon blankIcon = icons.get(-1);
    if (blankIcon == null) {
      blankIcon = newIcon(-1);
      icons.put(-1, blankIcon);
    }
    return blankIcon;
  }

  public Icon newIcon(int drawableResourceId) {
    return newIcon(drawableResourceId, null);
  }

  public Icon newIcon(int drawableResourceId, final OnClickListener onClick) {
    Icon icon = new Icon(drawableResourceId, onClick);
    icons.put(drawableResourceId, icon);
    return icon;
  }

  public void setDefaultTransition(Transition defaultTransition) {
    this.defaultTransition = defaultTransition;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public boolean performClick() {
    // An icon listener consumes the click; otherwise the button's regular click handling runs.
    if (this.icon != null) {
      boolean result = this.icon.onClick(this);
      if (result) return true;
    }
    return super.performClick();
  }

  @Override protected void onAnimationEnd() {
    super.onAnimationEnd();

    // The in animation starts and the drawable swaps together, so the new image animates in; the
    // end of an in animation does nothing here.
    if (curAnimation == outAnimation) {
      startAnimation(inAnimation);
      updateDrawable();
    }
  }

  @Override public void startAnimation(Animation animation) {
    curAnimation = animation;
    super.startAnimation(animation);
  }

  private void updateDrawable() {
    Drawable drawable = icon == null ? null : icon.getDrawable();

    setImageDrawable(drawable);

    // Clean up our animations.
    if (animatableImage != null) {
      animatableImage.stop();
      animatableImage = null;
    }

    if (drawable instanceof AnimationDrawable) {
      animatableImage = (AnimationDrawable) drawable;
      animatableImage.start();
    }
  }

  private Animation loadAnimation(int resourceId) {
    Animation anim = null;
    // Each resource id is loaded once and the same Animation instance is reused afterwards.
    if (animations == null) {
      animations = new HashMap<Integer, Animation>();
    } else {
      anim = animations.get(resourceId);
    }

    if (anim == null) {
      anim = AnimationUtils.loadAnimation(getContext(), resourceId);
      animations.put(resourceId, anim);
    }

    return anim;
  }

  @Override public Parcelable onSaveInstanceState() {
    Parcelable superSave = super.onSaveInstanceState();
    // -1 when nothing is shown, which restores to the blank icon only if getBlankIcon was called
    // before restore.
    int id = icon == null ? -1 : icon.drawableResourceId;
    return new SavedState(superSave, id);
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState ss = (SavedState) state;
    super.onRestoreInstanceState(ss.getSuperState());

    Icon icon = icons.get(ss.iconId);
    // Restored without animation; an id with no registered icon is ignored.
    if (icon != null) icon.show(Transition.IMMEDIATE);
  }

  public class Icon {
    private final int drawableResourceId;
    private final OnClickListener onClick;
    private Drawable drawable;

    public void show() {
      show(defaultTransition);
    }

    public void show(Transition transition) {
      // Showing the icon that is already current does nothing.
      if (IconFlipper.this.icon != this) {
        IconFlipper.this.icon = this;

        if (transition == Transition.IMMEDIATE) {
          // Clearing both means a later onAnimationEnd does not treat an old animation as the out
          // phase and swap again.
          IconFlipper.this.inAnimation = null;
          IconFlipper.this.outAnimation = null;
          updateDrawable();
        } else {
          IconFlipper.this.inAnimation = loadAnimation(transition.inAnimationId);
          IconFlipper.this.outAnimation = loadAnimation(transition.outAnimationId);
          // The drawable is not changed yet; onAnimationEnd swaps it, reading the icon at that
          // moment, so a show during the animation ends on the newest icon.
          startAnimation(outAnimation);
        }
      }
    }

    private Drawable getDrawable() {
      // Loaded once on first use; the blank id -1 always yields null.
      if (drawable == null && drawableResourceId != -1) {
        drawable = getResources().getDrawable(drawableResourceId);
      }
      return drawable;
    }

    private Icon(int drawableResourceId, OnClickListener onClick) {
      this.drawableResourceId = drawableResourceId;
      this.onClick = onClick;
    }

    /**
     * Returns true when a listener ran, telling performClick the click was consumed.
     */
    private boolean onClick(View view) {
      if (this.onClick != null) {
        this.onClick.onClick(view);
        return true;
      }
      return false;
    }
  }

  public enum Transition {
    /**
     * Its zero ids are never loaded, since show takes the immediate branch for it.
     */
    IMMEDIATE(0, 0),
    ZOOM(R.anim.core_zoom_in_from_center, R.anim.core_zoom_out_to_center);

    private final int inAnimationId;
    private final int outAnimationId;

    Transition(int inAnimationId, int outAnimationId) {
      this.inAnimationId = inAnimationId;
      this.outAnimationId = outAnimationId;
    }
  }

  /**
   * Carries the shown icon's id alongside the superclass state; the Parcel constructor must read
   * fields in the order writeToParcel writes them.
   */
  private static class SavedState extends View.BaseSavedState {
    private final int iconId;

    SavedState(Parcelable superState, int iconId) {
      super(superState);

      this.iconId = iconId;
    }

    SavedState(Parcel in) {
      super(in);

      this.iconId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);

      out.writeInt(iconId);
    }

    /**
     * Parcelable uses this creator to rebuild the state from a parcel.
     */
    public static final Creator<SavedState> CREATOR =
        new Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }

          public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
        };
  }
}
