/*
 * Presents a TextView's text as a HasValue of String. A text watcher tells listeners each time the
 * text really changes, and validity is shown through a ValidationDisplay that exists only once the
 * field has been marked invalid.
 */
package com.squareup.widgets.validation;

import android.text.Editable;
import android.widget.TextView;

import com.squareup.widgets.EmptyTextWatcher;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Adapt a {@link android.widget.TextView} to an {@link com.squareup.widgets.validation.HasValue}. */
public class TextViewAdapter implements HasValue<String> {
  private final Set<Listener<String>> listeners = new CopyOnWriteArraySet<>();
  private final TextView textView;
  private ValidationDisplay validationDisplay;
  /**
   * Last text seen by the watcher; the watcher uses it to ignore edits that leave the content the
   * same.
   */
  private String text;

  public TextViewAdapter(final TextView textView) {
    this.textView = textView;
    text = textView.getText().toString();

    textView.addTextChangedListener(new EmptyTextWatcher() {
      @Override public void afterTextChanged(Editable s) {
        final String newText = textView.getText().toString();
        // Setting the same string again fires afterTextChanged but notifies no one.
        if (!text.equals(newText)) {
          text = newText;
          for (Listener l : listeners) {
            //noinspection unchecked
            l.valueChanged(text);
          }
        }
      }
    });
  }

  @Override public void setValid(boolean valid) {
    // Marking the field valid before it was ever invalid changes nothing, so no display is made.
    if (valid && validationDisplay == null) return;
    if (validationDisplay == null) {
      validationDisplay = new ValidationDisplay(textView);
    }
    validationDisplay.setValid(valid);
  }

  @Override public boolean isValid() {
    // With no display yet, the field has never been invalid, so it counts as valid.
    return validationDisplay == null || validationDisplay.isValid();
  }

  @Override public String getValue() {
    // Reads the view directly rather than the cached text.
    return textView.getText().toString();
  }

  @Override public void setValue(String value) {
    textView.setText(value);
  }

  @Override public void addListener(Listener<String> listener) {
    listeners.add(listener);
  }

  @Override public void removeListener(Listener<String> listener) {
    listeners.remove(listener);
  }

}
