/*
 * Log entry that serializes any object to JSON with the shared Gson instance and is counted by the
 * rate limiter.
 */
package com.squareup.log;

import com.squareup.server.GsonProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class GsonEntry implements Entry {
  private final Object json;
  private final String category;

  public GsonEntry(Object json, String category) {
    this.json = json;
    this.category = category;
  }

  @Override public void writeTo(OutputStream destination) throws IOException {
    Writer writer = new BufferedWriter(new OutputStreamWriter(destination, "UTF-8"), 1024);
    GsonProvider.gson().toJson(json, writer);
    // Flushing pushes the 1024-char buffer into destination; the writer is not closed, so the
    // caller can keep writing to the stream after the entry.
    writer.flush();
  }

  @Override public String getCategory() {
    return category;
  }

  @Override public String getContentType() {
    return "application/json; charset=UTF-8";
  }

  @Override public boolean shouldLimit() {
    return true;
  }
}
