package com.squareup.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart upload built by ServerLog; shouldLimit decides whether HourLimiter
 * counts it.
 */
public interface Entry {

  /** Serializes this entry to an output stream. */
  void writeTo(OutputStream destination) throws IOException;

  String getCategory();

  String getContentType();

  boolean shouldLimit();
}
