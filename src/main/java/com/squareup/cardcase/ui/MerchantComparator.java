package com.squareup.cardcase.ui;

import com.squareup.server.HasUser;

import java.util.Comparator;

public class MerchantComparator implements Comparator<HasUser> {
  private boolean isDigit(char ch) {
    return ch >= '0' && ch <= '9';
  }

  /**
   * Returns the run of digits, or of non-digits, that starts at marker.
   */
  private String getChunk(String s, int len, int marker) {
    // The marker must be below len; the first character is always taken, so the chunk is never
    // empty.
    StringBuilder chunk = new StringBuilder();
    char c = s.charAt(marker);
    chunk.append(c);
    marker++;
    if (isDigit(c)) {
      while (marker < len) {
        c = s.charAt(marker);
        if (!isDigit(c)) {
          break;
        }
        chunk.append(c);
        marker++;
      }
    } else {
      while (marker < len) {
        c = s.charAt(marker);
        if (isDigit(c)) {
          break;
        }
        chunk.append(c);
        marker++;
      }
    }
    return chunk.toString();
  }

  /**
   * Orders merchants by name naturally: digit runs compare numerically, the rest lexically.
   * Entries without a user sort first.
   */
  @Override public int compare(HasUser left, HasUser right) {
    int ret = 0;

    boolean leftIsNull = left == null || left.getUser() == null;
    boolean rightIsNull = right == null || right.getUser() == null;

    if (leftIsNull && rightIsNull) {
      ret = 0;
    } else if (leftIsNull) {
      ret = -1;
    } else if (rightIsNull) {
      ret = 1;
    } else {
      // Lower-casing makes the ordering ignore case; a null name would throw here.
      String thisStr = left.getUser().getName().toLowerCase();
      String thatStr = right.getUser().getName().toLowerCase();

      int thisMarker = 0;
      int thatMarker = 0;
      int thisLen = thisStr.length();
      int thatLen = thatStr.length();

      while (thisMarker < thisLen && thatMarker < thatLen) {
        String thisChunk = getChunk(thisStr, thisLen, thisMarker);
        thisMarker += thisChunk.length();

        String thatChunk = getChunk(thatStr, thatLen, thatMarker);
        thatMarker += thatChunk.length();

        // If both chunks contain numeric characters, sort them numerically
        int result = 0;
        if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
          // Simple chunk comparison by length.
          int chunkLength = thisChunk.length();
          // With no sign and no leading zeros, the longer digit run is the larger number: 9 comes
          // before 10. Because of this, "010" sorts after "9".
          result = chunkLength - thatChunk.length();
          // If equal, the first different number counts
          if (result == 0) {
            for (int i = 0; i < chunkLength; i++) {
              // When the lengths match, the first differing digit decides, so runs of any length
              // compare without overflow.
              result = thisChunk.charAt(i) - thatChunk.charAt(i);
              if (result != 0) {
                break;
              }
            }
          }
        } else {
          result = thisChunk.compareTo(thatChunk);
        }

        if (result != 0) {
          ret = result;
          break;
        }
      }

      if (ret == 0) {
        // Nothing distinct so far; longer string is "greater"
        ret = thisLen - thatLen;
      }
    }

    return ret;
  }
}
