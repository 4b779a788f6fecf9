package com.squareup.common;

import java.io.ByteArrayOutputStream;

/**
 * A {@link java.io.ByteArrayOutputStream} that has a publicly accessible byte array.
 */
public class ExposedByteArrayStream extends ByteArrayOutputStream {
  /**
   * Creates a new byte array output stream. The buffer capacity is
   * initially 32 bytes, though its size increases if necessary.
   */
  public ExposedByteArrayStream() {
  }

  /**
   * Creates a new byte array output stream, with a buffer capacity of
   * the specified size, in bytes.
   *
   * @param size the initial size.
   * @exception IllegalArgumentException if size is negative.
   */
  public ExposedByteArrayStream(int size) {
    super(size);
  }

  /**
   * Returns the live internal array without copying; only the first size() bytes are valid and
   * later writes may replace it.
   */
  public byte[] getBuffer() {
    return buf;
  }
}
