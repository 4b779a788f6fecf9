/*
 * Checks values of one type, either given directly or read from a bound HasValue.
 */
package com.squareup.widgets.validation;

public interface Validator<T> {
  void clearErrors();

  boolean validate();

  boolean validate(T data);

  Validator<T> bind(HasValue<T> view, boolean listenToView);
}
