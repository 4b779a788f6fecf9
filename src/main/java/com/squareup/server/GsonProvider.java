/*
 * Builds one shared Gson lazily, on the first gson() call.
 */
package com.squareup.server;

import com.google.gson.Gson;

public class GsonProvider {
  public static Gson gson() {
    return Holder.gson;
  }

  /**
   * The JVM loads this holder class only when gson() first reads it, so the Gson is created once.
   */
  private static class Holder {
    static final Gson gson = new Gson();
  }
}
