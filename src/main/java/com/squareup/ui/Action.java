package com.squareup.ui;

import java.io.Serializable;

/** A function object that acts on input of type T */
public interface Action<T> extends Serializable {
  /**
   * Called once per input; Serializable so an action can be stored with saved state such as a
   * Bundle.
   */
  void execute(T t);
}
