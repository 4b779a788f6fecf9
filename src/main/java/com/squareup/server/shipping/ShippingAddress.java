/*
 * Immutable shipping address with value equality over all six fields. It has two text forms:
 * getLines gives a multi-line display and toString gives a single line. The two forms treat the
 * street fields differently.
 */
package com.squareup.server.shipping;

import com.squareup.util.Objects;
import com.squareup.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Simple POJO for the merchant's shipping address */
public class ShippingAddress implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final String EXTRA_KEY = "com.squareup.EXTRA_SHIPPING_ADDRESS";

  /** For gson only! */
  private ShippingAddress() {
    this(null, null, null, null, null, null);
  }

  public ShippingAddress(String name, String street1, String street2, String city, String state,
                         String postalCode) {
    this.name = name;
    this.street1 = street1;
    this.street2 = street2;
    this.city = city;
    this.state = state;
    this.postal_code = postalCode;
  }

  private final String name;
  private final String street1;
  private final String street2;
  private final String city;
  private final String state;
  private final String postal_code;

  public String getName() {
    return name;
  }

  public String getStreet1() {
    return street1;
  }

  public String getStreet2() {
    return street2;
  }

  public String getCity() {
    return city;
  }

  public String getState() {
    return state;
  }

  public String getPostalCode() {
    return postal_code;
  }

  /**
   * @return a list of lines containing the address info.
   */
  public List<String> getLines() {
    // The name and the city line are always added, even when null. Only street lines that
    // Strings.isEmpty rejects are skipped. Example: name "A", street1 "1 Main", empty street2,
    // city "X", state "CA" and postal code "94103" give three lines, the last being "X, CA 94103".
    List<String> addressLines = new ArrayList<String>();
    addressLines.add(name);
    if (!Strings.isEmpty(street1)) {
      addressLines.add(street1);
    }
    if (!Strings.isEmpty(street2)) {
      addressLines.add(street2);
    }
    // String.format renders any null part as the text "null".
    addressLines.add(String.format("%s, %s %s", city, state, postal_code));
    return addressLines;
  }

  @Override public boolean equals(Object o) {
    if (o instanceof ShippingAddress) {
      ShippingAddress other = (ShippingAddress) o;
      return Objects.equal(name, other.name) &&
          Objects.equal(street1, other.street1) &&
          Objects.equal(street2, other.street2) &&
          Objects.equal(city, other.city) &&
          Objects.equal(state, other.state) &&
          Objects.equal(postal_code, other.postal_code);
    }
    return false;
  }

  @Override public int hashCode() {
    // Hashes the same six fields that equals compares, so equal addresses produce equal hash
    // codes.
    return Objects.hashCode(name, street1, street2, city, state, postal_code);
  }

  @Override public String toString() {
    // Unlike getLines, this tests street2 with Strings.isBlank and always includes street1. A null
    // name or street1 therefore prints as "null".
    return name + ", " + street1 + (Strings.isBlank(street2) ? "" : (" " + street2)) + ", "
        + city + ", " + state + " " + postal_code;
  }
}
