/*
 * Plays a list of animations on one view in turn. Each added animation gets a shared listener
 * whose end callback starts the next step, and subclasses can override onNext and onEnd to change
 * what runs between steps or after the last.
 */
package com.squareup.widgets;

import android.view.animation.Animation;

import com.squareup.ui.BaseAnimationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to run an animation with multiple steps
 */
public abstract class AnimationSequence<K extends Animation> {
  private List<K> steps;
  private int stepIndex;
  private android.view.View view;

  public AnimationSequence() {
    steps = new ArrayList<>();
    stepIndex = -1;
  }

  public void add(K animation) {
    steps.add(animation);
    animation.setAnimationListener(animationListener);
  }

  public void startAnimation(android.view.View view) {
    this.view = view;
    stepIndex = -1;
    runNextStep();
  }

  /**
   * A stepIndex of -1 means nothing has run yet, so the first call passes null as the previous
   * animation; an empty list goes straight to onEnd(null).
   */
  private void runNextStep() {
    K prevAnim = null;

    if (stepIndex > -1 && stepIndex < steps.size()) {
      prevAnim = steps.get(stepIndex);
    }

    stepIndex++;
    if (stepIndex < steps.size()) {
      onNext(prevAnim, steps.get(stepIndex));
    } else {
      onEnd(prevAnim);
    }
  }

  protected void onEnd(K lastAnim) {
  }

  protected void onNext(K prevAnim, K nextAnim) {
    view.startAnimation(nextAnim);
  }

  private Animation.AnimationListener animationListener = new BaseAnimationListener() {
    @Override public void onAnimationEnd(Animation animation) {
      runNextStep();
    }
  };
}
