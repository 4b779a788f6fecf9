package com.squareup.request;

public interface ErrorDialogListener {
  /** Does nothing. */
  ErrorDialogListener NULL = new ErrorDialogListener() {
    @Override public void onErrorDialogDismissed() {
    }

    @Override public void onErrorDialogRetryClicked() {
    }
  };

  /** Called when the error dialog is dismissed. */
  void onErrorDialogDismissed();
  void onErrorDialogRetryClicked();
}
