/*
 * Footer for a merchant list that flips between a progress child and a status-text child.
 * Instances come from Factory, which inflates the layout and stores the search listener.
 * onFinishInflate must run before any show method, because those methods write to the status text
 * view it looks up.
 */
package com.squareup.cardcase.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.squareup.cardcase.R;
import com.squareup.ui.search.SearchListener;
import com.squareup.widgets.SafeViewFlipper;

public class MerchantListFooter extends SafeViewFlipper {

  private SearchListener searchListener;
  private TextView statusTextView;

  public MerchantListFooter(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    statusTextView = (TextView) findViewById(R.id.showMorePlacesText);

  }

  public void showProgress() {
    setDisplayedChildById(R.id.showMorePlacesProgress);
  }

  public void showMaxedOut(int nearestPlaces) {
    statusTextView.setText(R.string.showing_nearest_places);
    setDisplayedChildById(R.id.showMorePlacesText);

    // A new click handler is installed on each maxed-out call, replacing the earlier one, so a tap
    // on the footer asks the search listener to enter search mode.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        searchListener.requestSearchMode();
      }
    });
  }

  public void showError(int resId) {
    statusTextView.setText(resId);
    setDisplayedChildById(R.id.showMorePlacesText);
  }

  public static class Factory {
    public MerchantListFooter create(Context context, SearchListener searchListener) {
      // The footer is inflated without a parent, so the root of the layout must be a
      // MerchantListFooter for this cast to succeed.
      final MerchantListFooter footer = (MerchantListFooter) LayoutInflater.from(context).inflate(
          R.layout.merchant_list_footer, null);
      footer.searchListener = searchListener;
      return footer;
    }
  }
}
