/*
 * Holds one Track 2 swipe string that fully matches TRACK2_PATTERN and re-matches it on each
 * getter call. Normalized data drops the leading ';' and trailing '?' sentinels.
 */
package com.squareup.card;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class abstracts Track 2 data on a card.
 */
public class Track2Data extends CardData {

  /**
   * Group 1 is an account number of 12 or more digits and group 2 the four digits after '=' that
   * getExpiry returns. An optional three-character group and a remainder without '?' follow.
   */
  private static final Pattern TRACK2_PATTERN = Pattern
      .compile("\\A;?(\\d{12,})=(\\d{4})(.{3})?([^\\?]+)?\\??\\Z", Pattern.COMMENTS);

  private final String data;

  private Track2Data(String data) {
    if (!isValid(data)) {
      throw new IllegalArgumentException("Invalid Track 2 data");
    }
    this.data = data;
  }

  public static CardData parse(String cardData) {
    return new Track2Data(cardData);
  }

  public static boolean isValid(String s) {
    Matcher m = matcher(s);
    return m.matches();
  }

  private static Matcher matcher(String cardData) {
    return TRACK2_PATTERN.matcher(cardData);
  }

  @Override
  public String getAccountNumber() {
    Matcher m = matcher(data);
    // Required before group(); validity was checked when the object was built.
    m.matches();
    return m.group(1);
  }

  @Override
  public String getRawData() {
    return data;
  }

  @Override
  public String getNormalizedData(){
    String value = data;
    if (value.startsWith(";")) {
      value = value.substring(1);
    }
    if (value.endsWith("?")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  @Override
  public String getExpiry() {
    Matcher match = matcher(data);
    match.matches();
    return match.group(2);
  }
}
