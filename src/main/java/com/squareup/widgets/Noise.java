/*
 * Builds one 120x120 noise bitmap for each constant when the enum class loads. Each bitmap maps
 * one shared table of pseudo-random palette indices onto a 32-colour palette whose brightness
 * varies around the constant's starting colour. Because the index table is shared, every constant
 * gets the same pattern and only its colours differ. getBitmap returns the prebuilt bitmap.
 */
package com.squareup.widgets;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Simple factory that generates and caches noise bitmaps. Uses an integer
 * hash as its pseudo-random source.
 */
enum Noise {
  GRAY(0x64676e),
  PAPER(0xdedfe1),
  DARK_PAPER(0xa0a5aa),
  FLAT_PAPER(0xf7f8fa, 0.03f),
  BACKGROUND(0xbcbec2),
  STANDARD_BUTTON(0xcccccc),
  ACTION_BAR_EMPHASIZED(0x505356);

  private final int startingColor;
  private final float range;
  private Bitmap bitmap;

  Noise(int startingColor) {
    // The default brightness spread used by every constant except the one that passes its own.
    this(startingColor, 0.08f);
  }

  Noise(int startingColor, float range) {
    this.startingColor = startingColor;
    this.range = range;
  }

  Bitmap getBitmap() {
    return bitmap;
  }

  static {
    // One pixel buffer is refilled for each constant in turn rather than allocated once per
    // bitmap.
    int[] noise = new int[Factory.SIZE];
    for (Noise noiseFactory : values()) {
      noiseFactory.bitmap = Factory.newBitmap(Factory.generatePalette(
          noiseFactory.startingColor, noiseFactory.range), noise);
    }
  }

  private static class Factory {
    private static final int PALETTE_SIZE = 32;
    private static final int SIZE = 120 * 120;
    private static final int LENGTH = 120;
    /**
     * Masking with 31 keeps each index in 0..31, which matches the 32-entry palette.
     */
    private static final int MASK = 31;

    private static byte[] PALETTE_INDICES = randomPaletteIndices();

    /** Generate {@link #SIZE} indices into the palette array. */
    private static byte[] randomPaletteIndices() {
      byte[] paletteIndices = new byte[SIZE];
      // Each integer hash supplies four indices, one from each byte, so the loop steps by 4. SIZE,
      // 14400, is a multiple of 4, so i+3 stays inside the array.
      for (int i = 0; i < SIZE; i += 4) {
        int random = i;
        random += (random << 15 ^ 0xffffcd7d);
        random ^= (random >>> 10);
        random += (random << 3);
        random ^= (random >>> 6);
        random += (random << 2) + (random << 14);
        random ^= (random >>> 16);
        paletteIndices[i] = (byte) (random & MASK);
        random >>= 8;
        paletteIndices[i + 1] = (byte) (random & MASK);
        random >>= 8;
        paletteIndices[i + 2] = (byte) (random & MASK);
        random >>= 8;
        paletteIndices[i + 3] = (byte) (random & MASK);
      }
      return paletteIndices;
    }

    private static Bitmap newBitmap(int[] palette, int[] noise) {
      byte[] paletteIndices = PALETTE_INDICES;
      for (int i = 0; i < SIZE; i++) {
        noise[i] = palette[paletteIndices[i]];
      }

      return Bitmap.createBitmap(noise, LENGTH, LENGTH, Bitmap.Config.ARGB_8888);
    }

    private static int[] generatePalette(int startingColor, float range) {
      int[] palette = new int[PALETTE_SIZE];
      float[] hsv = new float[3];
      Color.colorToHSV(startingColor, hsv);
      float lightness = hsv[2];
      float rangeScalar = range / PALETTE_SIZE;
      for (int i = 0; i < palette.length; i++) {
        // The palette spreads brightness evenly from -range/2 to just under +range/2 around the
        // starting value. With range 0.08, i=0 gives -0.04, i=16 gives the original and i=31 gives
        // +0.03875.
        hsv[2] = lightness + (i - PALETTE_SIZE / 2) * rangeScalar;
        palette[i] = Color.HSVToColor(hsv);
      }
      return palette;
    }
  }
}
