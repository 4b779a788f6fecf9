package com.squareup.common;

/**
 * Allows easy access to a label for a particular object.
 */
public interface Labeled {
  public String getLabel();
}
