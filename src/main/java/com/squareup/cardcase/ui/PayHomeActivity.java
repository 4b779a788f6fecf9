/*
 * Runs the payer home screen, where action bar list navigation swaps a directory list, a directory
 * map and a favorites fragment in one container, and an account entry opens the account screen
 * instead. Search, location and tab-service events all go to the single activeFragment. A
 * TabListenerLifecyclePlugin passes each new tab monitor binder to that fragment and registers
 * this activity for tab updates. The authenticator listener is held only from onResume to onPause,
 * and its refresh callback updates the incentive menu item. Search uses a platform SearchView when
 * SearchViewCompat can make one, and a SearchActionView otherwise; the keyboard methods depend on
 * the latter's EditText.
 */
package com.squareup.cardcase.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SearchViewCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.account.PayerAccountActivity;
import com.squareup.cardcase.ui.adapter.PayViewModeAdapter;
import com.squareup.cardcase.ui.fragment.DirectoryListFragment;
import com.squareup.cardcase.ui.fragment.DirectoryMapFragment;
import com.squareup.cardcase.ui.fragment.FavoritesListFragment;
import com.squareup.cardcase.ui.fragment.PayHomeFragment;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.TabListener;
import com.squareup.tab.TabMonitorServiceBinder;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.ServiceLifecyclePlugin;
import com.squareup.ui.SquareActivity;
import com.squareup.ui.Views;
import com.squareup.ui.search.SearchActionView;
import com.squareup.ui.search.SearchListener;
import com.squareup.user.Account;
import com.squareup.util.Strings;

public class PayHomeActivity extends AbstractCardCaseActivity
        implements TabListener, SearchListener, Authenticator.Listener {

  @Inject private Authenticator authenticator;
  @Inject private CoreWorkflow workflow;

  /**
   * The fragment now shown in the container; it starts as the directory fragment in onCreate and
   * changes only through list navigation.
   */
  private PayHomeFragment activeFragment;

  /**
   * Matched in handleActivityResult, where the account screen's result code becomes the navigation
   * index to select.
   */
  private static final int VIEW_ACCOUNT_REQUEST = 2555;

  /**
   * Set by startOnMerchantDetailError and consumed once in onResume.
   */
  private static final String EXTRA_MERCHANT_ERROR = "extra_merchant_error";

  /**
   * Each fragment is created on first selection and cached, so switching back to a mode reuses the
   * same instance.
   */
  private FavoritesListFragment favoritesFragment;
  private DirectoryListFragment directoryFragment;
  private DirectoryMapFragment mapFragment;
  private TabListenerLifecyclePlugin tabPlugin;

  private MenuItem searchActionItem;
  /**
   * Set only in the SearchActionView path of onCreateOptionsMenu and stays null when the platform
   * SearchView is used.
   */
  private EditText searchField;
  /**
   * Null until onCreateOptionsMenu runs, which is why every use checks it first.
   */
  private MenuItem incentiveActionItem;

  @Override protected void onCreate(Bundle savedInstances) {
    super.onCreate(savedInstances);
    // When logged out, all setup is skipped and the activity closes.
    if (!authenticator.isLoggedIn()) {
      // Just in case...if we are pibbled back to this point without being logged in.
      resetActivityStack();
      finish();
    }
    else {
      setContentView(R.layout.fragment_container);

      final ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

      final PayViewModeAdapter adapter = new PayViewModeAdapter(actionBar.getThemedContext());
      actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
        @Override public boolean onNavigationItemSelected(int itemPosition, long itemId) {
          // Each adapter item is a string resource id, and the branches below choose a fragment by
          // that id.
          int resId = (Integer) adapter.getItem(itemPosition);

          PayHomeFragment newFragment = null;
          if (resId == R.string.pay_home_menu_directory) {
            if (directoryFragment == null) {
              directoryFragment = DirectoryListFragment.newInstance(tabPlugin, PayHomeActivity.this);
            }
            newFragment = directoryFragment;
          } else if (resId == R.string.pay_home_menu_map) {
            if (mapFragment == null) {
              mapFragment = DirectoryMapFragment.newInstance();
            }
            newFragment = mapFragment;
          } else if (resId == R.string.pay_home_menu_favorites) {
            if (favoritesFragment == null) {
              favoritesFragment = FavoritesListFragment.newInstance(tabPlugin);
            }
            newFragment = favoritesFragment;
          } else if (resId == R.string.pay_home_menu_account) {
            // Leaves activeFragment and the container unchanged; the selection is set again when
            // the account screen returns.
            return launchAccount();
          } else {
            SquareLog.error("Unknown resource ID selected from list navigation: " + resId);
          }

          // Skips the transaction when the same fragment is picked again, avoiding a needless
          // replace and fade.
          if (activeFragment != newFragment) {
            activeFragment = newFragment;
            replaceFragment(newFragment);
          }
          return true;
        }
      });

      // The plugin must exist before the directory and favorites fragments, whose factories take
      // it.
      tabPlugin = buildTabServicePlugin(this);
      addPlugin(tabPlugin);

      directoryFragment = DirectoryListFragment.newInstance(tabPlugin, this);
      activeFragment = directoryFragment;
      // The directory list is the screen shown first.
      replaceFragment(directoryFragment);
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Applies the same logged-out check when an existing instance receives a new intent.
    if (!authenticator.isLoggedIn()) {
      // Just in case...if we are pibbled back to this point without being logged in.
      resetActivityStack();
      finish();
    }
  }

  // Returns true always to emulate success in the context where this is called.
  private boolean launchAccount() {
    Intent request = new Intent(this, PayerAccountActivity.class);
    startActivityForResult(request, VIEW_ACCOUNT_REQUEST);
    return true;
  }

  @Override protected void onPause() {
    super.onPause();
    authenticator.removeListener(this);
  }

  @Override protected void onResume() {
    super.onResume();
    requestFrequentLocationUpdates();
    authenticator.addListener(this);
    // A finished refresh calls afterRefresh, which updates the incentive item's visibility.
    authenticator.refresh(this);

    if (getIntent().hasExtra(EXTRA_MERCHANT_ERROR)) {
      Toast.makeText(this, R.string.shared_card_not_found, Toast.LENGTH_LONG).show();
      // Removing the extra means the toast appears once, not on every later resume.
      getIntent().removeExtra(EXTRA_MERCHANT_ERROR);
    }
  }

  protected void replaceFragment(PayHomeFragment fragment) {
    // The same fade pair is used for entering and for popping.
    getSupportFragmentManager().beginTransaction().setCustomAnimations(
            android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out)
      .replace(R.id.fragment_container, fragment).commit();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    if (item.getItemId() == android.R.id.home) {
      // The home icon returns to the first navigation entry.
      getSupportActionBar().setSelectedNavigationItem(0);
      result = true;
    } else if (item.getItemId() == R.id.account_alert) {
      result = launchAccount();
    }
    else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override protected void handleActivityResult(int request, int result, Intent data) {
    if (request == VIEW_ACCOUNT_REQUEST) {
      // The result code is used directly as the index, so a result of 0 selects the first entry.
      getSupportActionBar().setSelectedNavigationItem(result);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getSupportMenuInflater().inflate(R.menu.pay_home, menu);

    searchActionItem = menu.findItem(R.id.search);
    incentiveActionItem = menu.findItem(R.id.account_alert);

    final View searchActionView;
    // Returns null where the platform SearchView is unavailable, which selects the
    // SearchActionView branch below.
    View newSearchView = SearchViewCompat.newSearchView(getSupportActionBar().getThemedContext());
    if (newSearchView != null) {
      final SearchView searchView = (SearchView) newSearchView;
      searchActionView = searchView;
      searchView.setQueryHint(getString(R.string.search_merchants_hint));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        public boolean onQueryTextSubmit(String query) {
          boolean handled = performSearch(query);
          if (handled) {
            // Focus is cleared only when performSearch accepted a non-blank query.
            searchView.clearFocus();
          }
          return handled;
        }

        public boolean onQueryTextChange(String newText) {
          // Returning false leaves typing to the default handling; searches run only on submit.
          return false;
        }
      });
      searchActionItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
        @Override public boolean onMenuItemActionExpand(MenuItem menuItem) {
          launchSearchMode();
          return true;
        }

        @Override public boolean onMenuItemActionCollapse(MenuItem menuItem) {
          dismissSearchMode();
          return true;
        }
      });
    } else {
      SearchActionView merchantSearchActionView = SearchActionView.create(getSupportActionBar());
      searchActionView = merchantSearchActionView;
      merchantSearchActionView.setQueryHint(R.string.search_merchants_hint);
      merchantSearchActionView.setListener(this);

      searchField = merchantSearchActionView.getSearchField();

      searchActionItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
        @Override public boolean onMenuItemActionExpand(MenuItem menuItem) {
          // Passing false makes showKeyboard request focus on the field before showing the soft
          // input, and the field is cleared for a new query.
          showKeyboard(false);
          searchField.setText("");
          launchSearchMode();
          return true;
        }

        @Override public boolean onMenuItemActionCollapse(MenuItem menuItem) {
          hideKeyboard(false);
          dismissSearchMode();
          return true;
        }
      });
    }
    // Both branches attach their view here, so the menu item always gets an action view.
    searchActionItem.setActionView(searchActionView);

    return true;
  }

  private void launchSearchMode() {
    activeFragment.enterSearchMode();
    if (incentiveActionItem != null) {
      // The incentive item is hidden while searching; dismissSearchMode restores it through
      // updateIncentiveActionItem.
      incentiveActionItem.setVisible(false);
    }
  }

  private void dismissSearchMode() {
    activeFragment.exitSearchMode();
    updateIncentiveActionItem();
    // Only the SearchActionView path sets searchField, so the platform path skips this.
    if (searchField != null) {
      searchField.requestFocus();
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    updateIncentiveActionItem();
    return super.onPrepareOptionsMenu(menu);
  }

  private void updateIncentiveActionItem() {
    if (incentiveActionItem != null) {
      // Shown only when a user is logged in and that user's account has an incentive.
      incentiveActionItem.setVisible(
          authenticator.isLoggedIn()
              && Account.forUser(authenticator.getUser()).getIncentive() != null);
    }
  }

  @Override public void showKeyboard(boolean fromFocusChange) {
    if (!fromFocusChange) {
      // A focus-change caller already has focus, so only direct calls request it.
      searchField.requestFocus();
    }
    Views.showSoftInput(this, searchField);
  }

  @Override public void hideKeyboard(boolean fromFocusChange) {
    if (!fromFocusChange) {
      searchField.clearFocus();
    }
    hideKeyboard();
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The search key toggles the action view and is consumed even when the active fragment does
    // not support search.
    if (keyCode == KeyEvent.KEYCODE_SEARCH && searchActionItem != null) {
      if (activeFragment.supportsSearch()) {
        if (searchActionItem.isActionViewExpanded()) {
          searchActionItem.collapseActionView();
        } else {
          searchActionItem.expandActionView();
        }
      }
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override public void onBackPressedHook() {
    // Back first returns to the first navigation entry and hands off to the workflow only from
    // there.
    if (getSupportActionBar().getSelectedNavigationIndex() != 0) {
      getSupportActionBar().setSelectedNavigationItem(0);
    } else {
      workflow.afterMainActivityBack(this);
    }
  }

  @Override protected boolean requiresLocation() {
    return true;
  }

  @Override public void onLocationChanged(Location location) {
    // Location updates requested in onResume reach only the fragment now shown.
    activeFragment.onLocationChanged(location);
  }

  // SearchListener methods
  @Override public void requestSearchMode() {
    // Expanding fires the expand listener, which enters search mode.
    searchActionItem.expandActionView();
  }

  @Override public void enterSearchMode() {
    launchSearchMode();
  }

  @Override public boolean performSearch(String query) {
    boolean result = false;
    // A blank query is not passed on and returns false, so callers such as onQueryTextSubmit keep
    // focus.
    if (!Strings.isBlank(query)) {
      activeFragment.performSearch(query);
      // Only the SearchActionView needs the keyboard hidden here; the platform path clears focus
      // in onQueryTextSubmit.
      if (searchActionItem.getActionView() instanceof SearchActionView) {
        hideKeyboard(false);
      }
      result = true;
    }
    return result;
  }

  // TabListener Methods.

  private TabListenerLifecyclePlugin buildTabServicePlugin(TabListener tabListener) {
    return new TabListenerLifecyclePlugin(this, tabListener,
      new ServiceLifecyclePlugin.Bound<TabMonitorServiceBinder>() {
        @Override
        public void onBinderChanged(TabMonitorServiceBinder newBinder) {
          onTabServiceBinderChanged(newBinder);
        }
      }
    );
  }

  private void onTabServiceBinderChanged(TabMonitorServiceBinder newBinder) {
    if (newBinder != null) {
      // Registering with each new binder routes tab updates to onTabUpdated and onTabForgotten.
      newBinder.addListener(this);
    }
    // A null binder is passed on too, so the fragment also learns of a disconnect.
    activeFragment.setTabServiceBinder(newBinder);
  }

  @Override public void finish() {
    super.finish();
    // Passing 0 for both animations closes the activity without a transition.
    overridePendingTransition(0, 0);
  }

  @Override public long getFrequency() {
    // 60 * 1000 = 60000.
    return 60 * 1000;
  }

  @Override public void onTabUpdated(Tab tab) {
    // Any tab change makes the shown fragment reload its tab state.
    activeFragment.tabsChanged();
  }

  @Override public void onTabForgotten(Tab tab) {
    activeFragment.tabsChanged();
  }

  /**
   * Apply the fade-in and fade-out animation when launching the {@link PayerAccountActivity}.
   */
  @Override public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
    ComponentName componentName = intent.getComponent();
    String target = PayerAccountActivity.class.getName();
    // Intents without an explicit component have a null ComponentName, which the check guards
    // against.
    if (componentName != null && componentName.getClassName().equals(target)) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

  public static void startOnMerchantDetailError(SquareActivity from) {
    // The extra makes the next onResume show the card-not-found toast.
    Intent reloadIntent = new Intent(from, PayHomeActivity.class)
        .putExtra(EXTRA_MERCHANT_ERROR, true);
    from.startActivity(reloadIntent);
  }

  /**
   * Only refresh results affect this screen, so login and logout need no handling.
   */
  @Override public void afterLogin(User user) {
  }

  @Override public void afterRefresh(User user) {
    updateIncentiveActionItem();
  }

  @Override public void afterLogout() {
  }
}
