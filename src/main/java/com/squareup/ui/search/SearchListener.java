package com.squareup.ui.search;

public interface SearchListener {
  /** Called on submit and explicit clicks to search. */
  boolean performSearch(String query);

  void showKeyboard(boolean force);
  void hideKeyboard(boolean force);
  void requestSearchMode();
  void enterSearchMode();
}
