/*
 * Shows the user's favorite merchants, sorted nearest first from the activity's location, and has
 * no search. The first load goes through FavoritesProvider, which answers at once from the
 * inherited favorites field. Each later cardsUpdated sorts again, pushes the list into the
 * adapter, and shows either the list or a no-favorites message.
 */
package com.squareup.cardcase.ui.fragment;

import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.TabListenerLifecyclePlugin;
import com.squareup.cardcase.ui.adapter.MerchantAdapter;
import com.squareup.cardcase.ui.adapter.SimpleMerchantAdapter;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.user.UserDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.core.Callback;

public class FavoritesListFragment extends MerchantsListFragment {

  public static FavoritesListFragment newInstance(TabListenerLifecyclePlugin tabPlugin) {
    FavoritesListFragment fragment = new FavoritesListFragment();
    fragment.tabPlugin = tabPlugin;
    return fragment;
  }

  @Override protected MerchantsProvider buildProvider() {
    return new FavoritesProvider();
  }

  @Override protected MerchantAdapter buildAdapter() {
    return new SimpleMerchantAdapter(getActivity().getLayoutInflater(), tabMonitors, tabUtil,
        bitmaps, itemListener,
        getSquareActivity().getLocation(), true);
  }

  @Override protected void performInitialLookup() {
    // Runs the first lookup with FavoritesCall so an empty result shows the no-favorites sheet.
    super.performInitialLookup(new FavoritesCall());
  }

  /**
   * Search is not offered here; the three search methods throw UnsupportedOperationException if
   * they are called.
   */
  @Override public boolean supportsSearch() {
    return false;
  }

  @Override public void enterSearchMode() {
    throw new UnsupportedOperationException("Unable to search favorites!");
  }

  @Override public void performSearch(String query) {
    throw new UnsupportedOperationException("Unable to search favorites!");
  }

  @Override public void exitSearchMode() {
    throw new UnsupportedOperationException("Unable to search favorites!");
  }

  @Override public void cardsUpdated(CardCaseMerchants favorites) {
    // Reports an idle scroll state, AbsListView's value 0, before the list contents change.
    itemListener.onScrollStateChanged(listView, 0);

    // A copy is sorted, so the list returned by getUsers keeps its order here.
    List<User> users = new ArrayList<User>(favorites.getUsers());
    Collections.sort(users, new UserDistanceComparator(getSquareActivity().getLocation()));
    adapter.updateMerchants(new DirectoryMerchantsResponse(true, users, null));
    super.cardsUpdated(favorites);
    // An empty list shows the no-favorites sheet; otherwise the panel flips back to the list,
    // which also hides an earlier empty message.
    if (users.isEmpty()) {
      showEmptyMessage();
    } else {
      panel.setDisplayedChildById(listView.getId());
    }
  }

  private void showEmptyMessage() {
    messageSheet.setImage(R.drawable.no_favorites);
    messageSheet.showMessage(R.string.no_favorites_title, R.string.no_favorites_message, false);
    panel.setDisplayedChildById(messageSheet.getId());
  }

  /**
   * Answers on the caller's thread by calling the callback directly: an empty list while favorites
   * is null, else the favorites sorted nearest first. Unlike cardsUpdated, it sorts the list
   * getUsers returns in place.
   */
  private class FavoritesProvider implements MerchantsProvider {
    @Override public void fetchInitial(Callback<DirectoryMerchantsResponse> responseCallback) {
      List<User> users = new ArrayList<User>();
      if (favorites != null) {
        users = favorites.getUsers();
        Collections.sort(users, new UserDistanceComparator(getSquareActivity().getLocation()));
      }
      responseCallback.call(new DirectoryMerchantsResponse(true, users, null));
    }
  }

  /**
   * Used only for the first load: its kickOff asks the provider, and onEmpty shows the
   * no-favorites sheet.
   */
  private class FavoritesCall extends DirectoryCall {
    @Override public void onEmpty() {
      showEmptyMessage();
    }

    @Override public void kickOff() {
      provider.fetchInitial(this);
    }
  }

}
