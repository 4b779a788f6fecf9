/*
 * Holds one Track 1 swipe string, accepted only if it fully matches TRACK1_PATTERN. Each getter
 * re-runs that pattern on the stored string to pull out the account number or expiry.
 */
package com.squareup.card;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class abstracts Track 1 data on a card.
 */
public class Track1Data extends CardData {

  /**
   * Pattern.COMMENTS drops unescaped whitespace, so only the escaped spaces in a 4-6-5 account
   * number match a space. Group 1 is the account number and group 6 the four expiry digits.
   */
  private static final Pattern TRACK1_PATTERN =
      Pattern.compile("\\A%?[bB](\\d{12,19}|\\d{4}\\ \\d{6}\\ \\d{5})" + // PAN
          "\\^" + "(  (?=[^^]{2,26})  ([^\\/]+)  (?:\\/?([^.]+)(?:\\.?([^^]+))?)?)" + // Name
          "\\^" + "(\\d{4})(\\d{3}|\\^)([^?]*)\\??\\Z", Pattern.COMMENTS);

  private String data;

  private Track1Data(String data) {
    if (!isValid(data)) {
      throw new IllegalArgumentException("Invalid Track 1 data");
    }
    this.data = data;
  }

  public static CardData parse(String track1Data) {
    return new Track1Data(track1Data);
  }

  private static Matcher matcher(String data) {
    return TRACK1_PATTERN.matcher(data);
  }

  public static boolean isValid(String data) {
    return matcher(data).matches();
  }

  @Override
  public String getAccountNumber() {
    Matcher matcher = matcher(data);
    // matches() must run before group() can be read; the constructor has already checked that it
    // succeeds.
    matcher.matches();
    return matcher.group(1);
  }

  @Override
  public String getRawData() {
    return data;
  }

  @Override
  public String getNormalizedData(){
    String value = data;
    if (value.startsWith("%")) {
      value = value.substring(1);
    }
    if (value.endsWith("?")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  @Override
  public String getExpiry() {
    Matcher matcher = matcher(data);
    matcher.matches();
    return matcher.group(6);
  }

}
