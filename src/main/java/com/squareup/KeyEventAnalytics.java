/*
 * Reports presses of the Menu and Back keys to analytics as buttonTapped events tagged with the
 * source object's simple class name; all other key codes are ignored.
 */
package com.squareup;

import android.view.KeyEvent;

import com.google.inject.Inject;

public class KeyEventAnalytics {

  @Inject private AnalyticsService analytics;

  public void log(Object source, KeyEvent event) {
    String tag = null;
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_MENU:
        tag = "android_menu_button";
        break;
      case KeyEvent.KEYCODE_BACK:
        tag = "android_back_button";
        break;
    }
    if (tag != null) {
      analytics.buttonTapped(tag, "source", source.getClass().getSimpleName());
    }
  }
}
