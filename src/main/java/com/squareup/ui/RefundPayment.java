/*
 * Creates server calls that refund a payment through PaymentService, with one factory for each way
 * of identifying the tender: typed card number, swipe track, encrypted track, token, cash or tab.
 * Every call extends BaseRefundServerCall, which sets the refunding and refund-failed strings and
 * wraps the ServerCall's callback in a SimpleResponseProxy so the typed RefundResponse is saved
 * before it is passed on. Each subclass only chooses which PaymentService method doCallServer
 * invokes. When the base ServerCall reports success, onSuccess hands the saved response to the
 * caller's Action.
 */
package com.squareup.ui;

import com.google.inject.Inject;
import com.squareup.ServerCall;
import com.squareup.core.R;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.payment.PaymentService;
import com.squareup.server.payment.RefundResponse;

import retrofit.core.Callback;

public class RefundPayment {
  /**
   * Filled by injection; the inner calls read it when they contact the server, so a RefundPayment
   * built without injection leaves it null.
   */
  @Inject
  PaymentService paymentService;

  /**
   * Each factory passes its arguments unchanged to the matching inner call class.
   */
  public ServerCall refundCardByManualEntry(ManagedDialogContainer container,
      String paymentId, String pan, String reason, Action<RefundResponse> callback) {
    return new RefundCardPaymentManualServerCall(container, paymentId, pan, reason, callback);
  }

  public ServerCall refundCardBySwipe(ManagedDialogContainer container,
      String paymentId, String track2, String reason, Action<RefundResponse> callback) {
    return new RefundCardPaymentSwipeServerCall(container, paymentId, track2, reason, callback);
  }

  public ServerCall refundCardByEncryptedSwipe(ManagedDialogContainer container,
      String paymentId, String encryptedTrack, String reason, Action<RefundResponse> callback) {
    return new RefundEncryptedCardPaymentServerCall(container, paymentId, encryptedTrack, reason,
        callback);
  }

  public ServerCall refundCardByTokenCardEntry(ManagedDialogContainer container,
      String paymentId, String token, String reason, Action<RefundResponse> callback) {
    return new RefundCardPaymentTokenServerCall(container, paymentId, token, reason, callback);
  }

  public ServerCall refundCash(ManagedDialogContainer container,
      String paymentId, String reason, Action<RefundResponse> callback) {
    return new RefundCashPaymentServerCall(container, paymentId, reason, callback);
  }

  public ServerCall refundTab(ManagedDialogContainer container,
      String paymentId, String reason, Action<RefundResponse> callback) {
    return new RefundTabPaymentServerCall(container, paymentId, reason, callback);
  }

  /**
   * Non-static inner class, so subclasses reach the enclosing instance's paymentService.
   */
  private abstract class BaseRefundServerCall extends ServerCall {
    protected final String paymentId;
    protected final String reason;
    /**
     * Null until the server replies; the proxy sets it before forwarding the reply.
     */
    protected RefundResponse response;
    /**
     * The caller's Action, separate from the SimpleResponse callback that callServer receives.
     */
    private final Action<RefundResponse> callback;

    private BaseRefundServerCall(ManagedDialogContainer container,
        final String paymentId, final String reason, Action<RefundResponse> callback) {
      // All refund types share the same progress and failure strings.
      super(container, R.string.refunding, R.string.refund_failed);
      this.paymentId = paymentId;
      this.reason = reason;
      this.callback = callback;
    }

    /**
     * Final, so no subclass can skip the proxy that saves the response.
     */
    @Override protected final void callServer(Callback<SimpleResponse> callback) {
      doCallServer(new SimpleResponseProxy<RefundResponse>(callback) {
        @Override public void call(RefundResponse refundResponse) {
          // Save the response for onSuccess().
          BaseRefundServerCall.this.response = refundResponse;
          // The response is saved before delegating, because onSuccess reads the saved response
          // and would otherwise pass null to the caller's Action.
          delegate().call(refundResponse);
        }
      });
    }

    /**
     * Final; passes the saved RefundResponse to the caller's Action.
     */
    @Override protected final void onSuccess() {
      callback.execute(response);
    }

    /**
     * Subclasses must pass the given callback to the service call, or the response is never saved
     * and the base call never completes.
     */
    protected abstract void doCallServer(Callback<RefundResponse> callback);
  }

  private class RefundTabPaymentServerCall extends BaseRefundServerCall {
    public RefundTabPaymentServerCall(ManagedDialogContainer container,
        String paymentId, String reason, Action<RefundResponse> callback) {
      super(container, paymentId, reason, callback);
    }

    @Override protected void doCallServer(Callback<RefundResponse> callback) {
      // Tab and cash refunds need only the payment id and the reason.
      paymentService.refundTab(paymentId, reason, callback);
    }
  }

  private class RefundCashPaymentServerCall extends BaseRefundServerCall {
    public RefundCashPaymentServerCall(ManagedDialogContainer container,
        String paymentId, String reason, Action<RefundResponse> callback) {
      super(container, paymentId, reason, callback);
    }

    @Override protected void doCallServer(Callback<RefundResponse> callback) {
      paymentService.refundCash(paymentId, reason, callback);
    }
  }

  private class RefundEncryptedCardPaymentServerCall extends BaseRefundServerCall {
    /**
     * The encrypted track data is kept for the one service call and passed through unchanged.
     */
    private final String encryptedTrack;

    public RefundEncryptedCardPaymentServerCall(ManagedDialogContainer container,
        String paymentId, String encryptedTrack, String reason, Action<RefundResponse> callback) {
      super(container, paymentId, reason, callback);
      this.encryptedTrack = encryptedTrack;
    }

    @Override protected void doCallServer(Callback<RefundResponse> callback) {
      paymentService.refundWithEncryptedSwipe(paymentId, encryptedTrack, reason, callback);
    }
  }

  private class RefundCardPaymentSwipeServerCall extends BaseRefundServerCall {
    /**
     * The swipe's track 2 data, passed through unchanged to refundWithSwipe.
     */
    private final String track2;

    public RefundCardPaymentSwipeServerCall(ManagedDialogContainer container,
        String paymentId, String track2, String reason, Action<RefundResponse> callback) {
      super(container, paymentId, reason, callback);
      this.track2 = track2;
    }

    @Override protected void doCallServer(Callback<RefundResponse> callback) {
      paymentService.refundWithSwipe(paymentId, track2, reason, callback);
    }
  }

  private class RefundCardPaymentTokenServerCall extends BaseRefundServerCall {
    /**
     * The card token, passed through unchanged to refundWithToken.
     */
    private final String token;

    public RefundCardPaymentTokenServerCall(ManagedDialogContainer container,
        String paymentId, String token, String reason, Action<RefundResponse> callback) {
      super(container, paymentId, reason, callback);
      this.token = token;
    }

    @Override protected void doCallServer(Callback<RefundResponse> callback) {
      paymentService.refundWithToken(paymentId, token, reason, callback);
    }
  }

  private class RefundCardPaymentManualServerCall extends BaseRefundServerCall {
    /**
     * The typed card number, passed through unchanged to refundWithPAN.
     */
    private final String pan;

    public RefundCardPaymentManualServerCall(ManagedDialogContainer container,
        String paymentId, String pan, String reason, Action<RefundResponse> callback) {
      super(container, paymentId, reason, callback);
      this.pan = pan;
    }

    @Override protected void doCallServer(Callback<RefundResponse> callback) {
      paymentService.refundWithPAN(paymentId, pan, reason, callback);
    }
  }
}
