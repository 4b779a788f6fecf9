/*
 * Turns raw swipe text into a Track1Data or Track2Data, testing the Track 1 format first, and
 * gives every subclass shared masking and account-key helpers built on getAccountNumber.
 */
package com.squareup.card;

import org.apache.commons.lang.StringUtils;

public abstract class CardData {

  public static CardData parse(String cardData) throws InvalidCardDataException {
    if (Track1Data.isValid(cardData)) {
      return Track1Data.parse(cardData);
    } else if (Track2Data.isValid(cardData)) {
      return Track2Data.parse(cardData);
    } else {
      throw new InvalidCardDataException();
    }
  }

  public static class InvalidCardDataException extends IllegalArgumentException {
  }

  public String getMasked() {
    // For a 16-digit number this keeps the first 6 digits, then 6 X characters, then the last 4.
    return mask(6, 4);
  }

  public String mask(int first, int last) {
    String num = getAccountNumber();
    String dontMask = StringUtils.left(num, first);
    String suffix = StringUtils.right(num, last);
    // Padding the last digits with X up to the length minus first makes the result as long as the
    // number.
    String mask = StringUtils.leftPad(suffix, num.length() - first, "X");
    return dontMask + mask;
  }

  public abstract String getAccountNumber();

  public abstract String getRawData();

  public abstract String getNormalizedData();

  public abstract String getExpiry();

  public String getAccountKey() {
    return IteratedHasher.hashIterated(getAccountNumber());
  }

}
