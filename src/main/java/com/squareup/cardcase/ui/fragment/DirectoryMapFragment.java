/*
 * Hosts a map container built in onCreate and returned as the fragment's view. It forwards
 * lifecycle, location and search calls to that container. It also keeps the center-on-my-location
 * menu item enabled or visible only when a location is known.
 */
package com.squareup.cardcase.ui.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.CardsTabMapContainer;
import com.squareup.tab.TabMonitorServiceBinder;

/**
 * A home page fragment that hosts a {@link com.squareup.cardcase.ui.CardsTabMapContainer}.
 */
public class DirectoryMapFragment extends PayHomeFragment {
  public static DirectoryMapFragment newInstance() {
    return new DirectoryMapFragment();
  }

  private CardsTabMapContainer mapContainer;
  private MenuItem centerOnMyLocation;

  /**
   * The tab hooks do nothing for this fragment.
   */
  @Override public void tabsChanged() {
  }

  @Override public void setTabServiceBinder(TabMonitorServiceBinder service) {
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Built once in onCreate, so every call to onCreateView returns this same container; it is
    // seeded with the current location when one is known.
    this.mapContainer = new CardsTabMapContainer(getActivity(), null);
    mapContainer.init(getSquareActivity(), null, getSquareActivity());
    Location loc = getLocation();
    if (loc != null) {
      mapContainer.onLocationChanged(loc);
    }
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return mapContainer;
  }

  @Override public void onResume() {
    super.onResume();
    mapContainer.onResume();
  }

  @Override public void onPause() {
    super.onPause();
    mapContainer.onPause();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    mapContainer.onDestroy();
  }

  @Override public void onLocationChanged(Location location) {
    mapContainer.onLocationChanged(location);
    // The item is null until onCreateOptionsMenu has run.
    if (centerOnMyLocation != null) {
      centerOnMyLocation.setEnabled(true);
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.pay_home_map, menu);
    centerOnMyLocation = menu.findItem(R.id.center_on_my_location);
    // Starts disabled without a location; onLocationChanged enables it once a fix arrives.
    centerOnMyLocation.setEnabled(getLocation() != null);

    MenuItem search = menu.findItem(R.id.search);
    search.setVisible(true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    // Only the center item is handled here; any other item goes to the superclass, which decides
    // the returned value.
    if (id == R.id.center_on_my_location) {
      mapContainer.centerOnMyLocation();
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override public void enterSearchMode() {
    mapContainer.onEnterSearchMode();
    // Uses the item found in onCreateOptionsMenu; it is hidden for the whole search.
    centerOnMyLocation.setVisible(false);
  }

  @Override public void exitSearchMode() {
    mapContainer.onExitSearchMode();
    // On leaving search, the item shows again only if a location is known.
    centerOnMyLocation.setVisible(getLocation() != null);
  }

  @Override public void performSearch(String query) {
    mapContainer.performSearch(query);
  }
}
