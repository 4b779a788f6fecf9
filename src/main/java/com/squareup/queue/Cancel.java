/*
 * Queued task that asks PaymentService to cancel a payment, either by its unique key or, when that
 * key is null, by the older authorization id. The flags given to the constructor are serialized
 * with the task. The transient service must be injected after construction or deserialization
 * before execute is called. The server's reply goes straight to the caller's callback.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import retrofit.core.Callback;

/** Cancels a payment. */
public class Cancel implements Task {
  private static final long serialVersionUID = 0L;


  /**
   * Nothing in this class assigns it, so it is null unless deserialization fills it.
   */
  @Deprecated private String authorizationId;
  private final String uniqueKey;

  private final boolean payerImageMatched;

  @SuppressWarnings("UnusedDeclaration") @Inject private transient PaymentService paymentService;
  private final boolean userInitiated;

  public Cancel(String uniqueKey, boolean payerImageMatched, boolean userInitiated) {
    this.uniqueKey = uniqueKey;
    this.payerImageMatched = payerImageMatched;
    this.userInitiated = userInitiated;
  }

  public boolean isPayerImageMatched() {
    return payerImageMatched;
  }

  /** Returns true if the user initiated the cancel. */
  public boolean isUserInitiated() {
    return userInitiated;
  }

  @Deprecated String getAuthorizationId() {
    return authorizationId;
  }

  public String getUniqueKey() {
    return uniqueKey;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    // Only the unique-key path sends userInitiated to the server.
    if (uniqueKey == null) {
      paymentService.cancel(authorizationId, payerImageMatched, callback);
    } else {
      paymentService.cancelByUniqueKey(uniqueKey, payerImageMatched, userInitiated, callback);
    }
  }

  @Override public String toString() {
    return "Cancel{"
        + "authorizationId='" + authorizationId + '\''
        + ", uniqueKey='" + uniqueKey + '\''
        + ", payerImageMatched=" + payerImageMatched
        + ", userInitiated=" + userInitiated
        + '}';
  }
}
