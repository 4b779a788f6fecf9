package com.squareup;

/**
 * Counts the frames drawn during an animation. Call {@link #draw()} whenever
 * a frame is rendered.
 */
public class FramerateProfiler {
  /**
   * Counts draws since the last start; nothing reads the count or start time.
   */
  private int draws;
  private long startTime;
  private Object owner;

  public FramerateProfiler(Object owner) {
    this.owner = owner;
  }

  public void onAnimationStart() {
    this.startTime = System.currentTimeMillis();
    this.draws = 0;
  }

  public void onAnimationEnd() {
  }

  public void draw() {
    draws++;
  }
}
