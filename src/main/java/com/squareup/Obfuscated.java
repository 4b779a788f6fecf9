/*
 * Immutable id and value pair whose value has every run of four or more asterisks collapsed to
 * three, for example "a*****b" becomes "a***b"; a null value stays null.
 */
package com.squareup;

public class Obfuscated {

  private final String value;
  private final String id;

  public Obfuscated(String id, String value) {
    this.id = id;
    this.value =
        value == null ? null : value.replaceAll("\\*{4,}", "***");
  }

  /**
   * May be null !
   */
  public String getId() {
    return id;
  }

  public String getValue() {
    return value;
  }
}
