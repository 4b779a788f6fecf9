/*
 * Keeps a validity flag and pushes it to an optional bound HasValue only when the flag changes.
 * validate() checks the bound view's current value, and a subclass supplies the actual test in
 * doValidate. bind attaches a view and can subscribe to its changes, so each new value is checked
 * again through valueChanged.
 */
package com.squareup.widgets.validation;

public abstract class AbstractValidator<T> implements Validator<T>, HasValue.Listener<T> {
  private boolean valid = true;
  private HasValue<T> view;
  private boolean listeningToView;

  @Override public void clearErrors() {
    setValid(true);
  }

  @Override public final boolean validate() {
    // With no view bound this returns true and skips doValidate.
    return view == null || validate(view.getValue());
  }

  @Override public final boolean validate(T data) {
    setValid(doValidate(data));
    return valid;
  }

  private void setValid(boolean validationResult) {
    // The flag starts true, so a first result of true is never sent to the view.
    if (valid != validationResult) {
      valid = validationResult;
      if (view != null) {
        view.setValid(valid);
      }
    }
  }

  @Override public Validator<T> bind(HasValue<T> view, boolean listenToView) {
    setView(view);
    setListeningToView(listenToView);
    return this;
  }

  private void setView(HasValue<T> view) {
    if (this.view != view) {
      if (this.view != null && listeningToView) {
        this.view.removeListener(this);
      }
      // Switching views drops the old subscription and clears the flag, so the second step of bind
      // subscribes to the new view if asked.
      listeningToView = false;
      this.view = view;
    }
  }

  private void setListeningToView(boolean listeningToView) {
    if (this.listeningToView != listeningToView) {
      if (view != null) {
        if (listeningToView) {
          view.addListener(this);
        } else {
          view.removeListener(this);
        }
      }
      this.listeningToView = listeningToView;
    }
  }

  @Override public void valueChanged(T newValue) {
    validate(newValue);
  }

  /**
   * Test {@code data} to determine if it passes validation.
   *
   * @param data  the data to validate
   * @return {@code true} if {@code data} passes validation, {@code false} if not
   */
  protected abstract boolean doValidate(T data);

}
