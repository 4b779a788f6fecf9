/*
 * Shows a merchant's menu page in a WebView inside a view flipper. The flipper switches to the
 * page once loading finishes, or to a message sheet with a retry button if loading fails.
 */
package com.squareup.cardcase.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.MessageSheet;
import com.squareup.fragment.SquareFragment;
import com.squareup.server.User;
import com.squareup.widgets.PersistentViewFlipper;

public class MerchantItemsFragment extends SquareFragment {
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    // The merchant comes from the same extra key that MerchantDetailFragment's launchFragment
    // writes.
    User merchant = (User) getArguments().getSerializable("com.squareup.cardcase.ui.MERCHANT");
    return new PlaceDetailsItemsView(inflater.getContext(), merchant);
  }

  private class PlaceDetailsItemsView extends PersistentViewFlipper {
    private ProgressBar progressBar;
    private MessageSheet messageSheet;
    private WebView webView;
    private User merchant;

    public PlaceDetailsItemsView(Context context, User merchant) {
      super(context);
      this.merchant = merchant;
      LayoutInflater li = LayoutInflater.from(context);
      li.inflate(R.layout.place_details_items, this);

      progressBar = (ProgressBar) findViewById(android.R.id.progress);
      messageSheet = (MessageSheet) findViewById(R.id.message_sheet);
      webView = (WebView) findViewById(R.id.webView);
      webView.setWebViewClient(new ProviderWebClient());
      showMenu();
    }

    private void showMenu() {
      webView.loadUrl(merchant.getMenuUrl());
    }

    private class ProviderWebClient extends WebViewClient {
      /**
       * Set by onReceivedError and checked by onPageFinished, which then resets it. A failed load
       * therefore keeps the error sheet showing, and the next load starts clean.
       */
      private boolean error = false;

      @Override
      public void onPageFinished(WebView view, String url) {
        if (!error) {
          setDisplayedChildById(webView.getId());
        }
        error = false;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        error = true;
        // Retry switches back to the progress bar and reloads the menu URL.
        messageSheet.setErrorButton(R.string.try_again, new View.OnClickListener() {
          @Override public void onClick(View v) {
            setDisplayedChildById(progressBar.getId());
            showMenu();
          }
        });
        messageSheet.showMessage(R.string.network_error_title,
            R.string.items_network_error_message, true);
        setDisplayedChildById(messageSheet.getId());
      }
    }
  }
}
