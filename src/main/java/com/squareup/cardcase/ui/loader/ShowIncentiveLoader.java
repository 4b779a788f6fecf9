/*
 * Fetches from the account service, once per load, whether an incentive should be offered, and
 * delivers that value as this loader's String result. Each start of the loader forces a new
 * request. The callback stores the response value in a field so that after() can deliver it.
 */
package com.squareup.cardcase.ui.loader;

import android.content.Context;
import android.support.v4.content.Loader;

import com.squareup.AfterCallback;
import com.squareup.ErrorLoggingCallback;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.IncentiveAdvertisementAttributes;

public class ShowIncentiveLoader extends Loader<String> {

  private AccountService accountService;
  public ShowIncentiveLoader(Context context, AccountService accountService) {
    super(context);
    this.accountService = accountService;
  }

  @Override protected void onStartLoading() {
    // Always forces a fresh request instead of delivering an earlier result, so every start of the
    // loader costs one service call.
    forceLoad();
  }

  @Override protected void onForceLoad() {
    accountService.getIncentiveAdvertisementAttributes(
        new AfterCallback<IncentiveAdvertisementAttributes>(
            new ErrorLoggingCallback<IncentiveAdvertisementAttributes>("getIncentiveAdvertisementAttributes")) {
          // Stays null unless call() runs, so after() delivers null when no response arrived.
          public String showIncentive;

          @Override public void call(IncentiveAdvertisementAttributes response) {
            // Recorded before super.call passes the response on, so the value is set by the time
            // after() reads it.
            showIncentive = response.shouldOfferIncentive();
            super.call(response);
          }

          @Override public void after() {
            // Hands whatever call() stored to the loader's listener.
            deliverResult(showIncentive);
          }
        });
  }
}
