/*
 * Queued task that sends a payment's signature image, as a PNG, together with its signature data
 * through PaymentService.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import retrofit.core.Callback;
import retrofit.io.MimeType;
import retrofit.io.TypedByteArray;

public class Sign implements Task {
  /**
   * A fixed serialVersionUID keeps stored queue records readable as long as the serialized fields
   * stay compatible.
   */
  private static final long serialVersionUID = 0;

  private final String paymentId;
  private final String signatureData;
  private final byte[] signatureImage;

  /**
   * This field is transient, so it is not written to the queue file. It must be injected after
   * deserialization, as TaskQueue.peek does, before execute is called.
   */
  @Inject private transient PaymentService paymentService;

  public Sign(String paymentId, String signatureData, byte[] signatureImage) {
    this.paymentId = paymentId;
    this.signatureData = signatureData;
    this.signatureImage = signatureImage;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    TypedByteArray png = new TypedByteArray(signatureImage, MimeType.PNG);
    paymentService.sign(paymentId, png, signatureData, callback);
  }

  @Override public String toString() {
    // Logs only the lengths of the image and the data, or "[null]" for a missing one, not their
    // contents.
    return "Sign{"
        + "paymentId='"
        + paymentId
        + "', signatureImage len "
        + (signatureImage != null ? signatureImage.length : "[null]")
        + ", signatureData len "
        + (signatureData != null ? signatureData.length() : "[null]")
        + '}';
  }
}
