package com.squareup.card;

import com.squareup.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods to recognized and remove card numbers from free form text.
 */
public class CardNumberScrubber {

  /**
   * The minimum number of digits in a card number.
   */
  static final int MIN_DIGITS = 14;

  /**
   * The maximum number of digits in a card number.
   */
  static final int MAX_DIGITS = 16;

  static final char MASK_CHAR = 'X';

  /**
   * This method attempts to detect and mask card numbers in a block of free-form text.
   * If the provided {@code text} does not contain anything that looks like a card number,
   * it will simply be returned as is.
   *
   * @param text The string to scrub, e.g., for exception and other error messages
   * @return The possibly modified string.
   */
  public static String scrubCardNumbers(String text) {
    // Text shorter than MIN_DIGITS cannot hold a card number, so it is returned as the same
    // instance.
    if (text.length() < MIN_DIGITS) {
      return text;
    }
    char[] chars = null;
    // The tracker is per thread and reset here, so no digits carry over between calls.
    LuhnTracker t = LuhnTracker.getInstance();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (isDigit(c)) {
        t.append(c);
        int l = t.findCardLength();
        // l is the longest valid card ending at this digit; masking runs back from i, so a longer
        // run keeps masking as it is scanned.
        if (l > 0) {
          if (chars == null) {
            // delay the voodoo of creating the char array until we really need it
            chars = text.toCharArray();
          }
          maskDigits(chars, i, l);
        }
      } else if (!isSeparator(c)) {
        // We intentionally don't fully reset the tracker here, allowing us to
        // recognize when we're in the middle of a long numeric string.  This is
        // also what allows us to escape something like a UUID or hex sequence
        // that we process as a string of consecutive digits.
        t.reset();
      }
    }
    if (chars != null) {
      return new String(chars);
    } else {
      return text;
    }
  }

  public static Throwable scrubThrowable(Throwable t) {
    List<String> messages = new ArrayList<String>();
    boolean isScrubbed = false;
    Throwable current = t;
    while (current != null) {
      String message = current.getMessage();
      String scrubbedMessage;
      if (message == null) {
        scrubbedMessage = null;
      } else {
        scrubbedMessage = scrubCardNumbers(message);
      }
      messages.add(scrubbedMessage);
      // The scrubbing returns the same input string instance if it's not
      // modified, so this referential comparison tells us whether we did anything.
      isScrubbed |= message != scrubbedMessage;
      current = current.getCause();
    }
    if (isScrubbed) {
      current = t;
      int index = 0;
      Throwable first = null;
      Throwable prev = null;
      while (current != null) {
        // The copy keeps the class name only inside the message text and uses the original stack
        // trace, so the messages no longer hold card digits.
        Throwable scrubbed =
            new ScrubbedThrowable(current.getClass().getName() + ": " + messages.get(index));
        scrubbed.setStackTrace(current.getStackTrace());
        if (first == null) {
          first = scrubbed;
        } else {
          // initCause can be called only once per throwable, which holds here because each copy
          // gets at most one cause.
          prev.initCause(scrubbed);
        }
        prev = scrubbed;
        current = current.getCause();
        index++;
      }
      return first;
    } else {
      return t;
    }
  }

  /**
   * Masks {@code count} digits in {@code chars} starting with {@code start},
   * inclusive, and scanning in reverse order.  This also means that any digits
   * masked previously will count toward the required number masked.
   */
  private static void maskDigits(char[] chars, int start, int count) {
    int n = start;
    // There is no lower bound check on n; a count that exceeds the digits and masks before start
    // would walk past index 0.
    while (count > 0) {
      char c = chars[n];
      if (isDigit(c)) {
        chars[n] = MASK_CHAR;
        --count;
      } else if (c == MASK_CHAR) {
        // This case treats previously masked characters as countable
        // digits.  This is the mechanism that allows for the end
        // result to be consistent as we scan through a sequence
        // of consecutive digits.
        --count;
      }
      --n;
    }
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isSeparator(char c) {
    return c == ' ' || c == '-';
  }

  /**
   * Keeps track of how many digits we've added and:
   *
   * <ol>
   *   <li>Keeps track of their values, in the event that we need to inspect a candidate card number</li>
   *   <li>Tracks Luhn-relevant information as we go, allowing us to compute the check digit at any point</li>
   * </ol>
   */
  static class LuhnTracker {

    private static final int CAPACITY = 32;

    static {
      // wrapIndex masks with CAPACITY - 1, which is a modulus only when CAPACITY is a power of
      // two: with 32, -1 wraps to 31.
      if (Integer.bitCount(CAPACITY) != 1) {
        throw new AssertionError("CAPACITY isn't a power of 2.");
      }
    }

    private static final ThreadLocal<LuhnTracker> threadLocalInstance =
        new ThreadLocal<LuhnTracker>() {
          @Override protected LuhnTracker initialValue() {
            return new LuhnTracker();
          }
        };

    int count, head;
    final DigitWindowSequence window = new DigitWindowSequence();
    final char[] buffer = new char[CAPACITY];

    int[] sums = new int[CAPACITY];
    int[] altSums = new int[CAPACITY];

    private LuhnTracker() {
    }

    static int wrapIndex(int n) {
      return n & (CAPACITY - 1);
    }

    static LuhnTracker getInstance() {
      return threadLocalInstance.get().reset();
    }

    private void accumulate(int[] sums, int n) {
      // sums[head] holds a running prefix sum, so the sum of the last n digits is the difference
      // of two entries.
      sums[head] = sums[wrapIndex(head - 1)] + n;
    }

    private void swapSums() {
      int[] temp = sums;
      sums = altSums;
      altSums = temp;
    }

    /** Adds a digit, assumes {@code c} is in [0-9]. */
    void append(char c) {
      buffer[head] = c;

      // Compute the "basic" Luhn sum.  This is more or less a naiive sum of all
      // the digits in the card number. Luhn (mod 10) computes such a sum and
      // then takes the mod 10 of it.
      swapSums();
      int value = c - '0';
      accumulate(sums, value);

      // Compute the "alternate" Luhn sum, which treats digits at odd indices
      // (0-based, starting from the end) as if they were multiplied by 2.
      accumulate(altSums, DIGIT_WEIGHTS[value]);

      // Updated the index and count.
      head = wrapIndex(head + 1);
      // count is capped at MAX_DIGITS so a candidate never looks back more than 16 digits, well
      // inside the 32 slot buffer.
      if (count < MAX_DIGITS) {
        ++count;
      }
    }

    /** Exclude a previous number from future processing. */
    LuhnTracker reset() {
      count = 0;
      return this;
    }

    /**
     * Searches for a sequence of digits that pass the Luhn check and that look
     * like a real card number brand based on the issuer identification number
     * (IIN) prefix.
     *
     * @return The length of the longest card number found or 0;
     */
    int findCardLength() {
      // Lengths are tried from longest down, so the first match is the longest card ending at the
      // newest digit.
      for (int n = count; n >= MIN_DIGITS; --n) {
        // We have to hand-roll this. These sums represent digits we've
        // seen since the last reset.  It should be treated as a sequence
        // starting just after the last reset.  Rather than resetting our
        // sums, we simply record the index at which they were at the last
        // reset.  This allows us to look at subsequences by essentially
        // "rewinding" our sums to a previous point in the sequence.  To
        // do this, we have to subtract the accumulated sum at the point
        // of the "rewind point".
        int k = wrapIndex(head - 1);
        // rk is the slot just before the window, whose prefix sum is subtracted; with n at most 16
        // and CAPACITY 32 it never overlaps k.
        int rk = wrapIndex(k - n);
        int s = (sums[k] - sums[rk]) % 10;
        if (s == 0 && Card.guessBrand(window.windowOf(n)) != Card.Brand.UNKNOWN) {
          return n;
        }
      }
      return 0;
    }

    // Weights for accumilating 2*digit, as we need for the alternative Luhn
    // check. That means it's 2d, except that when d is 5-9, we actually get a
    // 2 digit number, so we want to get 2d - 9 as the weight. It looks a little
    // wacky but is really just precomputing the digit sum of the double of the
    // digit. This allows us to only have one extra sum to accumulate into,
    // instead of two.
    private static final int[] DIGIT_WEIGHTS = new int[] { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    /**
     * CharSequence wrapper over the ring buffer that hides some detail about
     * where exactly a card number may start. Looking at a {@link LuhnTracker}
     * as a sequence of n >= 14 digits, this sequence presents only the last
     * {@code size} digits.
     */
    class DigitWindowSequence implements CharSequence {

      private int size;

      CharSequence windowOf(int n) {
        size = n;
        return this;
      }

      @Override
      public char charAt(int n) {
        // Index 0 is the oldest digit of the last size digits in the ring buffer.
        return buffer[wrapIndex(head - size + n)];
      }

      @Override
      public int length() {
        return size;
      }

      @Override
      public CharSequence subSequence(int start, int end) {
        throw new UnsupportedOperationException();
      }
    }
  }
}
