package com.squareup.util;

import com.squareup.server.User;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for working with colors. All colors are represented as either
 * long or integer values. Color elements should always be in the range (0-255).
 */
public class Colors {
    /**
     * The logger for this class.
     */
    private static final Logger log = Logger.getLogger(Colors.class.getName());

    /**
     * @param hex A hex number (signed integer).
     * @param defaultColor The value to return if <code>input</code> is null or unparseable.
     * @return An integer representation of the supplied color hex value.
     */
    public static int parseHex(String hex, int defaultColor) {
        int value = defaultColor;
        try {
            if (hex != null) {
                // Six digits get full alpha: "ff0000" becomes 0xffff0000. Lengths other than 6 or
                // 8 return defaultColor with no warning.
                if (hex.length() == 6) {
                    value = (int) (Integer.parseInt(hex, 16)) | (0xff << 24);
                } else if (hex.length() == 8) {
                    // Eight digits are parsed as a long because values such as "ff000000" exceed
                    // Integer's range; the cast keeps the low 32 bits.
                    value = (int) Long.parseLong(hex, 16);
                }
            }
        } catch (NumberFormatException ex) {
            log.log(Level.WARNING, "Unable to parse color: " + hex, ex);
        }
        return value;
    }

    /**
     * Returns an ARGB_8888 color derived from the color provided.
     * 
     * @param red in the range 0-255
     * @param green in the range 0-255
     * @param blue in the range 0-255
     * @param hDegreeOffset 0-360
     * @param sPercentOffset 0-100
     * @param vPercentOffset 0-100
     * @param targetAlpha 0-1
     * @return A color value in ARGB_8888 format.
     */
    public static int derive(int red, int green, int blue, float hDegreeOffset, float sPercentOffset,
        float vPercentOffset, float targetAlpha) {

        // Offsets are scaled to the 0-1 ranges used by hue, saturation and brightness.
        float hOffset = hDegreeOffset / 360;
        float sOffset = sPercentOffset / 100;
        float vOffset = vPercentOffset / 100;

        float hue = Colors.hue(red, green, blue);
        float saturation = Colors.saturation(red, green, blue);
        float brightness = Colors.brightness(red, green, blue);

        // Each channel is clamped, so an offset past the end of a range saturates instead of
        // wrapping.
        int color = Colors.hsvToColor(targetAlpha, clamp(hue + hOffset), clamp(saturation + sOffset),
            clamp(brightness + vOffset));

        return color;
    }

    /**
     * Tighten the value to be between 0 and 1. If the value is already in this
     * range, the value remains unchanged.
     * 
     * @param value The value that should be tightened.
     * @return The tightened value.
     */
    private static float clamp(float value) {
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        return value;
    }

    /**
     * @param red in the range 0-255
     * @param green in the range 0-255
     * @param blue in the range 0-255
     * @return A hue value between 0-1.
     */
    private static float hue(int red, int green, int blue) {
        float hue;

        int v = Math.max(blue, Math.max(red, green));

        int temp = Math.min(blue, Math.min(red, green));

        if (v == temp) {
            hue = 0;
        } else {
            // Float division; with integer division the fractional hue would be lost.
            float vtemp = v - temp;
            float cr = (v - red) / vtemp;
            float cg = (v - green) / vtemp;
            float cb = (v - blue) / vtemp;

            if (red == v) {
                hue = cb - cg;
            } else if (green == v) {
                hue = 2 + cr - cb;
            } else {
                hue = 4 + cg - cr;
            }

            // The sextant values span -1 to 5; dividing by 6 and adding 1 when negative maps hue
            // into 0-1.
            hue /= 6;

            if (hue < 0) {
                hue += 1;
            }
        }

        return hue;
    }

    /**
     * @param red in the range 0-255
     * @param green in the range 0-255
     * @param blue in the range 0-255
     * @return A saturation value between 0-1.
     */
    public static float saturation(int red, int green, int blue) {
        float s;

        int v = Math.max(blue, Math.max(red, green));
        int temp = Math.min(blue, Math.min(red, green));

        // This check also covers black, where v is 0 and the division below would divide by zero.
        if (v == temp) {
            s = 0;
        } else {
            s = (v - temp) / (float) v;
        }
        return s;
    }

    /**
     * Borrows from the implementation of saturation(), but normalizes the
     * result to 0-1.
     * 
     * @param red in the range 0-255
     * @param green in the range 0-255
     * @param blue in the range 0-255
     * @return A brightness value between 0-1.
     */
    private static float brightness(int red, int green, int blue) {
        float v = Math.max(blue, Math.max(red, green));
        return v / 255f;
    }

    /**
     * Averages two colors channel by channel (each 8-bit channel separately),
     * without overflowing into neighbouring channels.
     * 
     * @param a A color.
     * @param b A color.
     * @return the channel-wise average of the two supplied colors.
     */
    public static int average(int a, int b) {
        // Masking each byte's low bit before the shift stops bits crossing channels. Example:
        // average(0x02, 0x04) = (0x06 >> 1) + 0x00 = 0x03.
        return (int) ((((0xfefefefefefefefeL & ((long) a ^ (long) b)) >> 1) + ((long) a & (long) b)));
    }

    /**
     * Returns an ARGB_8888 color value from the supplied alpha and HSV color
     * properties. All value ranges for each of the color properties are in the
     * range 0-1.
     * 
     * @param alpha 0 - 1, the opacity of the color.
     * @param hue 0 - 1, In hsv space this is represented as a cord on an
     *        imaginary circle.
     * @param saturation 0 - 1, In hsv space this is the distance from the
     *        center of the imaginary circle in which the hue is represented.
     * @param brightness zero to one, In hsv space this is the height of the
     *        cylinder made by extending the imaginary circle into a cylinder.
     * @return The color value in ARGB_8888 format
     */
    private static int hsvToColor(float alpha, float hue, float saturation, float brightness) {
        float r = 0f;
        float g = 0f;
        float b = 0f;
        float f, p, q, t;
        int i;
        // Only the fraction is kept, so a hue of exactly 1 maps to 0, which is red again.
        hue -= (int) hue;
        // i is the hue sextant 0-5 and f is the position inside it.
        i = (int) (hue *= 6);
        f = hue - i;
        p = brightness * (1 - saturation);
        q = brightness * (1 - saturation * f);
        t = brightness * (1 - saturation * (1 - f));
        switch (i) {
            case 0:
                r = brightness;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = brightness;
                b = p;
                break;
            case 2:
                r = p;
                g = brightness;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = brightness;
                break;
            case 4:
                r = t;
                g = p;
                b = brightness;
                break;
            case 5:
                r = brightness;
                g = p;
                b = q;
                break;
        }

        // Each channel is truncated, not rounded; an alpha of 1 gives 0xff.
        return ((int) (255 * alpha) << 24) | ((int) (255 * r) << 16) | ((int) (255 * g) << 8)
            | (int) (255 * b);
    }

    private Colors() {
        // Cannot be instantiated
    }

    public static boolean isColorDark(User merchant) {
        return Colors.isColorDark(merchant.getCardColor());
    }

    public static boolean isColorDark(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        // Weighted luma with 0.2126, 0.7152 and 0.0722; white gives 255 and black gives 0, with
        // 128 as the cut-off.
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue < 128.0;
    }
    
    /**
     * Interpolate two colors based on the given proportion, where 0 means 100%
     * the first color and 1 means 100% the second color.
     */
    public static int fadeColor(int a, int b, float proportion) {
      // Linear interpolation in RGB.
      int aa = a >>> 24, ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
      // Alpha uses an unsigned shift, so 0xff stays 255 and interpolates like the other
      // channels before the top byte is shifted back into place.
      int ba = b >>> 24, br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
      int na = Math.round(aa + (ba-aa)*proportion);
      int nr = Math.round(ar + (br-ar)*proportion);
      int ng = Math.round(ag + (bg-ag)*proportion);
      int nb = Math.round(ab + (bb-ab)*proportion);
      return na << 24 | nr << 16 | ng << 8 | nb;
  }
}
