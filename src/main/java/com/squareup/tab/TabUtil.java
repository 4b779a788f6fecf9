/*
 * Decides whether the logged-in user may open a tab at a merchant, and builds navigation for a
 * tab. getIntentForTab picks the tab's screen, and getTaskStackBuilderForTab places that screen
 * above RootActivity's parents and PayHome so Back leads through them.
 */
package com.squareup.tab;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.cardcase.ui.MerchantDetailActivity;
import com.squareup.cardcase.ui.PayHomeActivity;
import com.squareup.cardcase.ui.PaymentDetailActivity;
import com.squareup.cardcase.ui.RootActivity;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;

import retrofit.core.internal.Objects;

public class TabUtil {
  private Authenticator authenticator;

  @Inject public TabUtil(Authenticator authenticator) {
    this.authenticator = authenticator;
  }

  public boolean canUserOpenTabAtMerchant(User merchant) {
    // False when nobody is logged in, when the merchant is null, or when the merchant's id equals
    // the user's own id.
    return authenticator.isLoggedIn()
        && merchant != null
        && !Objects.equal(authenticator.getUser().getId(), merchant.getId());
  }

  /**
   * Back stack: RootActivity parents > PayHome > the tab's screen.
   */
  public TaskStackBuilder getTaskStackBuilderForTab(Context context, Tab tab) {
    Intent tabIntent = getIntentForTab(context, tab);

    TaskStackBuilder taskStackBuilder = TaskStackBuilder.from(context);
    // The order of addNextIntent calls sets the back stack, so PayHome sits directly below the
    // tab's screen.
    taskStackBuilder
        .addParentStack(RootActivity.class)
        .addNextIntent(new Intent(context, PayHomeActivity.class))
        .addNextIntent(tabIntent);
    return taskStackBuilder;
  }

  /**
   * Open tabs show the merchant; other tabs show the payment detail.
   */
  public Intent getIntentForTab(Context context, Tab tab) {
    return tab.isOpen()
        ? MerchantDetailActivity.getShowMerchantIntent(context, tab.getMerchant(),
            MerchantDetailActivity.ShowStyle.CANCEL_MODE)
        : PaymentDetailActivity.getShowTabMonitorIntent(context, tab.getId());
  }
}
