/*
 * Concrete, with all three text callbacks empty, so it also serves as is where a watcher is
 * required but should not react.
 */
package com.squareup.widgets;

import android.text.Editable;
import android.text.TextWatcher;

/** A {@link TextWatcher} that does nothing, so watchers override only what they need. */
public class EmptyTextWatcher implements TextWatcher {
  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override public void afterTextChanged(Editable s) {
  }
}
