/*
 * Wraps an HTTP entity whose body is gzip-compressed and exposes that body decompressed. Content
 * reads pass through a GZIPInputStream, while every metadata query delegates unchanged to the
 * wrapped entity.
 */
package com.squareup.http;

import com.squareup.common.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class GzipHttpEntity implements HttpEntity {
  private final HttpEntity wrapped;

  public GzipHttpEntity(HttpEntity wrapped) {
    this.wrapped = wrapped;
  }

  public void consumeContent() throws IOException {
    wrapped.consumeContent();
  }

  /**
   * Each call opens a fresh decompressing stream over the wrapped entity's content, so whether
   * this can be read again depends on the wrapped entity.
   */
  public InputStream getContent() throws IOException, IllegalStateException {
    return new GZIPInputStream(wrapped.getContent());
  }

  public Header getContentEncoding() {
    return wrapped.getContentEncoding();
  }

  /**
   * This is the wrapped entity's compressed length, not the count of decompressed bytes that
   * getContent yields.
   */
  public long getContentLength() {
    return wrapped.getContentLength();
  }

  public Header getContentType() {
    return wrapped.getContentType();
  }

  public boolean isChunked() {
    return wrapped.isChunked();
  }

  public boolean isRepeatable() {
    return wrapped.isRepeatable();
  }

  public boolean isStreaming() {
    return wrapped.isStreaming();
  }

  public void writeTo(OutputStream outputStream) throws IOException {
    if (outputStream == null) {
      throw new IllegalArgumentException("Output stream may not be null");
    }
    // Writes the decompressed bytes, and the finally block closes the gzip stream even when
    // copying throws.
    InputStream inputStream = getContent();
    try {
      Streams.copy(inputStream, outputStream);
    } finally {
      inputStream.close();
    }
  }
}
