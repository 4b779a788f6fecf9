/*
 * Base for receipt steps queued after a payment. Execute reads the last payment id that Capture or
 * Cash stored, picking the card or cash setting by payment type. If an id exists, it queues the
 * subclass's taskFor result on the user's queue. Capture and Cash clear these ids to an empty
 * string before their server call, so a step run before the id is written is skipped.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.PaymentType;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.Persistent;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.settings.LastCapturePaymentId;
import com.squareup.settings.LastCashPaymentId;
import com.squareup.user.Queues;

import retrofit.core.Callback;
import retrofit.core.MainThread;

/** Superclass for tasks that are executed after a payment. */
public abstract class PostPaymentTask implements Task {
  private static final long serialVersionUID = 0L;

  @Inject private transient MainThread mainThread;

  @Inject @LastCapturePaymentId private transient Persistent<String> lastCapturePaymentId;
  @Inject @LastCashPaymentId private transient Persistent<String> lastCashPaymentId;

  @SuppressWarnings("UnusedDeclaration") @Inject private transient User user;

  protected PaymentType paymentType;

  public PostPaymentTask(PaymentType paymentType) {
    this.paymentType = paymentType;
  }

  @Override public void execute(final Callback<SimpleResponse> callback) {

    final String paymentId;
    if (getPaymentType() == PaymentType.CARD) {
      paymentId = lastCapturePaymentId.getSynchronous();
    } else {
      paymentId = lastCashPaymentId.getSynchronous();
    }

    final boolean success;
    // Both null and an empty string count as missing, in which case nothing is queued and the
    // callback gets an unsuccessful response.
    if (paymentId == null || paymentId.length() == 0) {
      SquareLog.warning("Missing payment ID! Skipping %s.", this);
      success = false;
    } else {
      Queues.forUser(user).getTaskQueue().add(taskFor(paymentId));
      success = true;
    }

    // Report the result on the main thread.
    mainThread.execute(new Runnable() {
      // The callback runs later on the main thread, after execute has returned.
      @Override public void run() {
        callback.call(new SimpleResponse(success));
      }
    });
  }

  PaymentType getPaymentType() {
    // A null type is treated as cash.
    return paymentType == null ? PaymentType.CASH : paymentType;
  }

  protected abstract Task taskFor(String paymentId);
}
