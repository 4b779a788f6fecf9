/*
 * Keeps a listener and an enabled flag in fields; doClick calls the stored listener's onAction if
 * one is set.
 */
package com.squareup.cardcase.ui.account;

/**
 * Stands in for a control until the real menu item or view is bound. It keeps the listener and
 * the enabled flag; title and visibility are ignored.
 */
class StubControl implements Control {
  private Listener listener;
  /**
   * Enabled until set otherwise.
   */
  private boolean enabled = true;

  @Override public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override public boolean isEnabled() {
    return enabled;
  }

  @Override public void setTitle(int stringValue) {
  }

  @Override public void setVisible(boolean visible) {
  }

  @Override public void doClick() {
    if (listener != null) listener.onAction();
  }
}
