/*
 * Reformats the field after each edit by stripping it to digits, passing them to
 * PhoneNumbers.formatLenient and replacing the whole text. Before a deletion, beforeTextChanged
 * records the digit count so afterTextChanged can tell when only a formatting symbol was removed.
 */
package com.squareup.widgets;

import android.text.Editable;
import android.text.TextWatcher;

import com.squareup.common.PhoneNumbers;

/**
 * A TextWatcher that reformats a text field as a phone number while the user types.
 */
public class PhoneNumberFilterTextWatcher implements TextWatcher {
  private final Object lock = new Object();
  private boolean isFormatting = false;
  private boolean isDeleting;
  private int nonFormattedLengthBefore;

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    synchronized (lock) {
      if (!isFormatting) {
        isDeleting = after == 0;
        if (isDeleting) {
          nonFormattedLengthBefore = PhoneNumbers.stripNonDigits(s.toString()).length();
        }
      }
    }
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    // No-op
  }

  @Override public void afterTextChanged(Editable s) {
    synchronized (lock) {
      if (!isFormatting) {
        // replace() below fires this watcher again; the flag makes those nested calls return
        // without reformatting.
        isFormatting = true;
        String rawAfter = s.toString();
        String nonFormattedAfter = PhoneNumbers.stripNonDigits(rawAfter);
        String afterFormatted = PhoneNumbers.formatLenient(compensateForDeletingSymbol(nonFormattedAfter));
        s.replace(0, rawAfter.length(), afterFormatted);
        isFormatting = false;
      }
    }
  }

  /**
   * When a deletion left the digit count unchanged, drops the last digit so the keypress still
   * removes something. For example, 4 digits before and 4 after yields the first 3.
   */
  private String compensateForDeletingSymbol(String nonFormatted) {
    if (!isDeleting || nonFormattedLengthBefore <= 0) {
      return nonFormatted;
    } else {
      return nonFormatted.length() != nonFormattedLengthBefore
          ? nonFormatted
          : nonFormatted.substring(0, nonFormatted.length() - 1);
    }
  }
}
