/*
 * Build-wide constant flags; DEBUG is false, disabling debug-only paths.
 */
package com.squareup;

public final class SquareBuild {

  private SquareBuild() {
  }

  public static final boolean DEBUG = false;
}
