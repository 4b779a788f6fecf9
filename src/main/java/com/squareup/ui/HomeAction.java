/*
 * Single-method contract: implementers act on goHome with the supplied Context.
 */
package com.squareup.ui;

import android.content.Context;

public interface HomeAction {
  void goHome(Context context);
}
