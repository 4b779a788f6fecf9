/*
 * Pairs each paper colour with the noise bitmap it tiles and the colour that starts its highlight
 * gradient.
 */
package com.squareup.widgets;

/**
 * Typesafe enumeration of the paper colors we support.
 */
public enum PaperColor {
  PAPER(Noise.PAPER, 0x99ffffff),
  WINDOW_BACKGROUND(Noise.BACKGROUND, 0xaaffffff);

  private final Noise noise;
  private final int highlightColor;

  private PaperColor(Noise noise, int highlightColor) {
    this.noise = noise;
    this.highlightColor = highlightColor;
  }

  public int getHighlightColor() {
    return highlightColor;
  }

  public Noise getNoise() {
    return noise;
  }
}
