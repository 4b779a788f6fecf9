/*
 * Lists the tabs held by the bound tab monitor service and opens the one the user picks. onCreate
 * sends logged-out users back to the start of the app, then binds to TabMonitorService through a
 * lifecycle plugin. Each new binder goes to setBinder, which builds a TabAdapter over the binder's
 * tabs and registers that adapter as a tab listener. Each tab update or forget event then rebuilds
 * the list from the binder. Picking a row starts a task stack built for that tab and finishes this
 * screen.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.Amount;
import com.squareup.Authenticator;
import com.squareup.cardcase.R;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.TabListener;
import com.squareup.tab.TabMonitorService;
import com.squareup.tab.TabMonitorServiceBinder;
import com.squareup.tab.TabUtil;
import com.squareup.ui.ServiceLifecyclePlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list of tabs; picking one opens it.
 */
public class PickTabActivity extends AbstractCardCaseActivity {
  @Inject private Authenticator authenticator;

  @Inject private TabUtil tabUtil;

  /**
   * Stays null until the service plugin reports a binder; onPause and the adapter's refresh both
   * read it.
   */
  private TabMonitorServiceBinder binder;
  /**
   * Replaced with a new adapter each time setBinder receives a non-null binder.
   */
  TabAdapter tabAdapter;

  private ListView tabList;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A logged-out user is sent back through the activity stack reset, and no layout is set up at
    // all.
    if (!authenticator.isLoggedIn()) {
      resetActivityStack();
      finish();
      return;
    }

    setContentView(R.layout.pick_tab);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.pick_tab_title);
    actionBar.setDisplayHomeAsUpEnabled(true);

    tabList = (ListView) findViewById(R.id.pick_tab_list);
    tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Tab tab = (Tab) parent.getItemAtPosition(position);
        TaskStackBuilder stackBuilder = tabUtil.getTaskStackBuilderForTab(PickTabActivity.this, tab);
        stackBuilder.startActivities();
        // Finishing keeps this picker out of the back stack that the tab's task stack has just
        // built.
        finish();
      }
    });

    // The plugin owns binding and unbinding. Every binder it reports, including null, goes through
    // setBinder.
    addPlugin(new ServiceLifecyclePlugin<TabMonitorServiceBinder>(this,
        TabMonitorService.class, TabMonitorServiceBinder.class,
        new ServiceLifecyclePlugin.Bound<TabMonitorServiceBinder>(){
          @Override public void onBinderChanged(TabMonitorServiceBinder binder) {
            setBinder(binder);
          }
        }));
  }

  @Override protected void onPause() {
    super.onPause();
    // The adapter stops receiving tab events while paused. It is added back as a listener only
    // when setBinder runs again with a non-null binder.
    if (binder != null) {
      binder.removeListener(tabAdapter);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void setBinder(TabMonitorServiceBinder binder) {
    this.binder = binder;
    if (binder != null) {
      // The adapter gets its own copy of the binder's list, so its clear and add calls never
      // change the binder's data.
      tabAdapter = new TabAdapter(this, android.R.layout.simple_list_item_1, binder.getTabs());
      tabList.setAdapter(tabAdapter);
      binder.addListener(tabAdapter);
    }
  }

  class TabAdapter extends ArrayAdapter<Tab> implements TabListener {
    public TabAdapter(Context context, int textViewResourceId, List<Tab> tabs) {
      super(context, textViewResourceId, new ArrayList(tabs));
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.pick_tab_list_item, parent, false);
      }

      Tab tab = getItem(position);

      TextView tabName = (TextView) view.findViewById(R.id.tab_name);
      tabName.setText(tab.getMerchant().getName());

      TextView tabStatus = (TextView) view.findViewById(R.id.tab_status);
      tabStatus.setText(getTabStatus(tab));

      return view;
    }

    @Override public long getFrequency() {
      return 0;
    }

    /**
     * Both events rebuild the whole list instead of patching the single tab.
     */
    @Override public void onTabUpdated(Tab newTab) {
      updateTabsFromBinder();
    }

    @Override public void onTabForgotten(Tab tab) {
      updateTabsFromBinder();
    }

    /**
     * This reads the activity's binder field, so it relies on a binder having been set before any
     * event arrives.
     */
    private void updateTabsFromBinder() {
      clear();
      for (Tab updatedTab : binder.getTabs()) {
        add(updatedTab);
      }
      notifyDataSetChanged();
    }

    private String getTabStatus(Tab tab) {
      Context context = getContext();
      User merchant = tab.getMerchant();
      // Open tabs show the opened title. Exception tabs show the error text with the merchant
      // name. Every other tab shows the closed text with the merchant name and the amount from
      // getAmountCents formatted through Amount.
      return tab.isOpen() ? context.getString(R.string.notification_opened_tab_title)
          : tab.isException() ? context.getString(R.string.notification_error_tab_status, merchant.getName())
          : context.getString(R.string.notification_closed_tab_status, merchant.getName(),
              Amount.of(tab.getAmountCents()).getFormatted());
    }
  }
}
