package com.squareup.widgets.validation;

/** An object that can be validated. */
public interface HasValue<T> {
  /**
   * Receives the new value whenever the field's value changes.
   */
  interface Listener<T> {
    void valueChanged(T newValue);
  }

  /**
   * Set the valid state of the field.
   */
  void setValid(boolean valid);

  /**
   * Indicate whether the field data is currently valid.
   */
  boolean isValid();

  T getValue();

  void setValue(T value);

  void addListener(Listener<T> hasValueListener);

  void removeListener(Listener<T> hasValueListener);
}
