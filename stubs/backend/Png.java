// Part of the stand-in backend (see StandInServer): writes the plain PNG images whose URLs the
// stand-in hands out (merchant pictures, Twitter avatars, the static map). It draws nothing but
// flat colours, a frame and a dot; no text, no real map tiles.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Png {
  private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

  private Png() {
  }

  /** A picture in {@code rgb} with a lighter frame, e.g. a merchant's picture in its card colour. */
  static byte[] framed(int width, int height, int rgb) {
    int[] pixels = new int[width * height];
    int frame = Math.max(1, Math.min(width, height) / 16);
    int light = mix(rgb, 0xffffff, 0.35);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        boolean edge = x < frame || y < frame || x >= width - frame || y >= height - frame;
        pixels[y * width + x] = edge ? light : rgb;
      }
    }
    return encode(width, height, pixels);
  }

  /** A plain map: a pale ground, a street grid and a red dot in the middle where the centre is. */
  static byte[] map(int width, int height) {
    int[] pixels = new int[width * height];
    int ground = 0xeae6df;
    int street = 0xffffff;
    int pin = 0xd0312d;
    int block = Math.max(8, Math.min(width, height) / 5);
    int road = Math.max(2, block / 8);
    int radius = Math.max(3, Math.min(width, height) / 24);
    int cx = width / 2;
    int cy = height / 2;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int color = (x % block < road || y % block < road) ? street : ground;
        int dx = x - cx;
        int dy = y - cy;
        if (dx * dx + dy * dy <= radius * radius) {
          color = pin;
        }
        pixels[y * width + x] = color;
      }
    }
    return encode(width, height, pixels);
  }

  static int mix(int rgb, int other, double amount) {
    int r = (int) (((rgb >> 16) & 0xff) * (1 - amount) + ((other >> 16) & 0xff) * amount);
    int g = (int) (((rgb >> 8) & 0xff) * (1 - amount) + ((other >> 8) & 0xff) * amount);
    int b = (int) ((rgb & 0xff) * (1 - amount) + (other & 0xff) * amount);
    return (r << 16) | (g << 8) | b;
  }

  /** Encodes 0xRRGGBB pixels, row by row, as an 8-bit truecolour PNG. */
  static byte[] encode(int width, int height, int[] pixels) {
    try {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      DeflaterOutputStream deflate =
          new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_SPEED));
      byte[] row = new byte[1 + width * 3];
      for (int y = 0; y < height; y++) {
        row[0] = 0; // filter: none
        for (int x = 0; x < width; x++) {
          int p = pixels[y * width + x];
          row[1 + x * 3] = (byte) (p >> 16);
          row[2 + x * 3] = (byte) (p >> 8);
          row[3 + x * 3] = (byte) p;
        }
        deflate.write(row);
      }
      deflate.close();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(SIGNATURE);
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream h = new DataOutputStream(header);
      h.writeInt(width);
      h.writeInt(height);
      h.writeByte(8); // bit depth
      h.writeByte(2); // colour type: truecolour
      h.writeByte(0); // compression
      h.writeByte(0); // filter
      h.writeByte(0); // interlace
      chunk(out, "IHDR", header.toByteArray());
      chunk(out, "IDAT", raw.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out.toByteArray();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
      throws IOException {
    DataOutputStream d = new DataOutputStream(out);
    byte[] typeBytes = type.getBytes("US-ASCII");
    d.writeInt(data.length);
    d.write(typeBytes);
    d.write(data);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    d.writeInt((int) crc.getValue());
  }
}
