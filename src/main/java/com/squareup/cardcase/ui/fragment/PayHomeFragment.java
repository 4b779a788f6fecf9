/*
 * Base for the pay home screens. On every resume it sets the action bar's home-as-up state through
 * an overridable hook, and it declares the tab binder, tab change and search hooks that each
 * screen implements.
 */
package com.squareup.cardcase.ui.fragment;

import com.actionbarsherlock.app.ActionBar;
import com.squareup.fragment.SquareFragment;
import com.squareup.tab.TabMonitorServiceBinder;

/**
 * Base fragment for the pay home screens.
 *
 */
public abstract class PayHomeFragment extends SquareFragment {

  @Override public void onResume() {
    super.onResume();
    updateActionBarBackStatus(getSquareActivity().getSupportActionBar());
  }

  /**
   * Subclasses override this to change the up state; the default always enables it.
   */
  protected void updateActionBarBackStatus(ActionBar actionBar) {
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  public abstract void setTabServiceBinder(TabMonitorServiceBinder binder);

  public abstract void tabsChanged();

  public boolean supportsSearch() {
    return true;
  }

  public abstract void enterSearchMode();

  public abstract void exitSearchMode();

  public abstract void performSearch(String string);

}
