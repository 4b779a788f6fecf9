/*
 * Lets callers drive an action bar menu item or a plain View the same way. They can set a
 * listener, toggle enabled state and visibility, set a title, or fire the action from code. Each
 * implementation installs its click handler once in the constructor, and the handler reads the
 * listener field at click time. That lets setListener be called before or after construction, and
 * a later call replaces the earlier listener.
 */
package com.squareup.cardcase.ui.account;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;

interface Control {
  void setListener(Listener listener);

  void setEnabled(boolean enabled);
  boolean isEnabled();
  void setTitle(int stringValue);
  void setVisible(boolean visible);

  // Invokes the listener as if the control had been clicked.
  void doClick();

  interface Listener {
    void onAction();
  }

  class ForMenu implements Control {
    private Listener listener;
    private final MenuItem menuItem;

    ForMenu(MenuItem menuItem) {
      this.menuItem = menuItem;
      menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override public boolean onMenuItemClick(MenuItem item) {
          // Reports the click as consumed only when a listener ran; with no listener, false leaves
          // the click unhandled.
          if (listener != null) {
            listener.onAction();
            return true;
          } else {
            return false;
          }
        }
      });
    }

    @Override public void setListener(Listener listener) {
      this.listener = listener;
    }

    @Override public void setEnabled(boolean enabled) {
      menuItem.setEnabled(enabled);
    }

    @Override public boolean isEnabled() {
      return menuItem.isEnabled();
    }

    @Override public void setTitle(int stringValue) {
      menuItem.setTitle(stringValue);
    }

    @Override public void setVisible(boolean visible) {
      menuItem.setVisible(visible);
    }

    @Override public void doClick() {
      // Fires the listener without checking whether the menu item is enabled.
      if (listener != null) listener.onAction();
    }
  }

  class ForView implements Control {
    private Listener listener;
    private final View view;

    ForView(View view) {
      this.view = view;
      view.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // With no listener set, the click does nothing.
          if (listener != null) listener.onAction();
        }
      });
    }

    @Override public void setListener(Listener listener) {
      this.listener = listener;
    }

    @Override public void setEnabled(boolean enabled) {
      view.setEnabled(enabled);
    }

    @Override public boolean isEnabled() {
      return view.isEnabled();
    }

    // TODO convert if we ever need it
    @Override public void setTitle(int stringValue) {
    }

    @Override public void setVisible(boolean visible) {
      // Hiding uses GONE, so the view also gives up its layout space.
      view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override public void doClick() {
      // Like the menu version, this ignores the view's enabled state.
      if (listener != null) listener.onAction();
    }
  }
}
