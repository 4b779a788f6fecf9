/*
 * Handles the result of a merchant update request: a successful response is written to the
 * merchant store when one was given, and every outcome, success or failure, ends in afterUpdate,
 * which gets the new merchant on success and null on any error. Subclasses override afterUpdate as
 * their single completion hook. The old merchant is only used in log text, and the container is
 * only used to hand off session expiry.
 */
package com.squareup.cardcase.ui;

import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.ui.ManagedDialogContainer;

import retrofit.core.Callback;

/**
 * Callback for a request that updates the merchant details.
 * A null value may be passed for the container.
 */
public class MerchantUpdateCallback implements Callback<User> {

  private final ManagedDialogContainer container;
  /**
   * May be null, in which case a successful response is passed to afterUpdate without being
   * stored.
   */
  private CardCaseMerchants merchants;
  private User oldMerchant;

  public MerchantUpdateCallback(CardCaseMerchants merchants, User oldMerchant,
      ManagedDialogContainer container) {
    this.merchants = merchants;
    this.oldMerchant = oldMerchant;
    this.container = container;
  }

  @Override public void call(User response) {
    if (merchants != null) {
      merchants.update(response);
    }
    afterUpdate(response);
  }

  /**
   * Called exactly once per callback outcome; a null argument means the update failed.
   */
  protected void afterUpdate(User newMerchant) {
    // override in subclass if you want
  }

  @Override public void sessionExpired() {
    if (container != null) {
      // Session expiry goes to the container's workflow with its activity, and only when a
      // container was supplied.
      container.getWorkflow().afterSessionExpired(container.getActivity());
    }
    afterUpdate(null);
  }

  @Override public void networkError() {
    SquareLog.warning("Network error: could not update merchant " + oldMerchant);
    afterUpdate(null);
  }

  @Override public void clientError(User alwaysNull, int statusCode) {
    SquareLog.error("Client error %d: could not update merchant %s", statusCode, alwaysNull);
    afterUpdate(null);
  }

  @Override public void serverError(String message, int statusCode) {
    SquareLog.warning("Server error: could not update merchant " + oldMerchant + ". " + message);
    afterUpdate(null);
  }

  @Override public void unexpectedError(Throwable e) {
    SquareLog.error("Unexpected error: could not update merchant " + oldMerchant, e);
    afterUpdate(null);
  }
}
