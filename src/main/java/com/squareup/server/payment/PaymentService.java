/*
 * Declares the payment HTTP calls in the same annotated style as TabService: authorizing a card,
 * then capturing, voiding, signing, photographing and sending receipts, plus cash payments,
 * refunds, listing and search. The authorize calls reply with an Authorization carrying an
 * authorization id, which capture and cancel take, and capture replies with a CaptureResponse
 * carrying a payment id, which sign, uploadPhoto and the receipt calls take. Many methods share
 * one path and differ only in which card or contact fields they send, so each overload selects a
 * server behavior by its field set. Money always goes as integer cents.
 */
package com.squareup.server.payment;

import com.google.inject.name.Named;
import com.squareup.server.SimpleResponse;

import retrofit.core.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.QueryParam;
import retrofit.io.TypedBytes;

public interface PaymentService {
  //@formatter:off
  @POST("payments/authorize") void authorizeEncrypted(
      @Named("amount_cents") int amountCents,
      @Named("subtotal_amount_cents") int subtotalAmountCents,
      @Named("tax_amount_cents") int taxAmountCents,
      @Named("variable_capture") boolean variableCapture,
      @Named("skip_signature_requested") boolean skipSignatureRequested,
      @Named("currency_code") String currency,
      @Named("description") String memo,
      @Named("encrypted_track_2") String encryptedTrack2,
      @Named("unique_key") String uniqueKey,
      @Named("app_id") String merchantToken,
      @Named("to") String recipient,
      @Named("reference_id") String referenceId,
      @Named("metadata") String metadata,
      Callback<Authorization> callback);

  /**
   * Keyed-entry variant of the authorize call: in place of swipe data it sends pan,
   * expiration_date, security_code and postal_code; the other fields match authorizeEncrypted, and
   * the merchantToken argument goes out under the key app_id.
   */
  @POST("payments/authorize") void authorizeManually(
      @Named("amount_cents") int amountCents,
      @Named("subtotal_amount_cents") int subtotalAmountCents,
      @Named("tax_amount_cents") int taxAmountCents,
      @Named("variable_capture") boolean variableCapture,
      @Named("skip_signature_requested") boolean skipSignatureRequested,
      @Named("currency_code") String currency,
      @Named("description") String memo,
      @Named("pan") String pan,
      @Named("expiration_date") String expirationDate,
      @Named("security_code") String securityCode,
      @Named("postal_code") String postalCode,
      @Named("unique_key") String uniqueKey,
      @Named("app_id") String merchantToken,
      @Named("to") String recipient,
      @Named("reference_id") String referenceId,
      @Named("metadata") String metadata,
      Callback<Authorization> callback);

  /**
   * Sends raw track_1 data as the card source; all other fields match the other authorize calls.
   */
  @POST("payments/authorize") void authorizeTrack1(
      @Named("amount_cents") int amountCents,
      @Named("subtotal_amount_cents") int subtotalAmountCents,
      @Named("tax_amount_cents") int taxAmountCents,
      @Named("variable_capture") boolean variableCapture,
      @Named("skip_signature_requested") boolean skipSignatureRequested,
      @Named("currency_code") String currency,
      @Named("description") String memo,
      @Named("track_1") String track1,
      @Named("unique_key") String uniqueKey,
      @Named("app_id") String merchantToken,
      @Named("to") String recipient,
      @Named("reference_id") String referenceId,
      @Named("metadata") String metadata,
      Callback<Authorization> callback);

  /**
   * Sends raw track_2 data, the unencrypted counterpart of authorizeEncrypted.
   */
  @POST("payments/authorize") void authorizeTrack2(
      @Named("amount_cents") int amountCents,
      @Named("subtotal_amount_cents") int subtotalAmountCents,
      @Named("tax_amount_cents") int taxAmountCents,
      @Named("variable_capture") boolean variableCapture,
      @Named("skip_signature_requested") boolean skipSignatureRequested,
      @Named("currency_code") String currency,
      @Named("description") String memo,
      @Named("track_2") String track2,
      @Named("unique_key") String uniqueKey,
      @Named("app_id") String merchantToken,
      @Named("to") String recipient,
      @Named("reference_id") String referenceId,
      @Named("metadata") String metadata,
      Callback<Authorization> callback);

  /**
   * Voids by the authorization id from an Authorization reply; cancelByUniqueKey posts to the same
   * path but identifies the attempt by the unique_key sent when authorizing, and adds a
   * user_initiated flag.
   */
  @POST("payments/void") void cancel(
      @Named("authorization_id") String authorizationId,
      @Named("payer_image_matched") boolean payerImageMatched,
      Callback<SimpleResponse> callback);

  @POST("payments/void") void cancelByUniqueKey(
      @Named("unique_key") String uniqueKey,
      @Named("payer_image_matched") boolean payerImageMatched,
      @Named("user_initiated") boolean userInitiated,
      Callback<SimpleResponse> callback);

  /**
   * Finishes a prior authorization by its authorization_id; amount, tip and tax go as separate
   * cent fields, and the reply's payment id is what sign, uploadPhoto and the receipt calls take.
   */
  @POST("payments/capture") void capture(
      @Named("amount_cents") int amountCents,
      @Named("tip_amount_cents") int tipAmountCents,
      @Named("tax_cents") int taxCents,
      @Named("authorization_id") String authorizationId,
      @Named("payer_image_matched") boolean payerImageMatched,
      @Named("timestamp") String timestamp,
      @Named("tip_option_presented") boolean tipOptionPresented,
      Callback<CaptureResponse> callback);

  /**
   * Records a cash sale through payments/create; tendered and change are sent as given, and
   * nothing here derives change from the other amounts.
   */
  @POST("payments/create") void cash(
      @Named("amount_cents") int amountCents,
      @Named("tendered_cents") int tenderedCents,
      @Named("change_cents") int changeCents,
      @Named("tax_cents") int taxCents,
      @Named("description") String description,
      @Named("unique_key") String uniqueKey,
      @Named("timestamp") String timestamp,
      Callback<CashResponse> callback);

  /**
   * declineReceipt and the four receipt calls below all post to payments/receipt and differ only
   * in fields: declined, an email or phone with a unique_key, or an email_id or phone_id such as
   * Payer.getEmailId and Payer.getPhoneId return.
   */
  @POST("payments/receipt") void declineReceipt(
      @Named("payment_id") String paymentId,
      @Named("declined") boolean declined,
      Callback<SimpleResponse> callback);

  @POST("payments/receipt") void emailReceipt(
      @Named("payment_id") String paymentId,
      @Named("email") String email,
      @Named("unique_key") String uniqueKey,
      Callback<SimpleResponse> callback);

  @POST("payments/receipt") void emailReceiptById(
      @Named("payment_id") String paymentId,
      @Named("email_id") String id,
      Callback<SimpleResponse> callback);

  /**
   * Lists payments as the merchant; before carries offsetId, the id to page back from, and limit
   * caps the page size.
   */
  @GET("payments")
  @QueryParam(name = "as", value = "merchant")
  void list(
      @Named("limit") int limit,
      @Named("before") String offsetId,
      Callback<PaymentsResponse> callback);

  /**
   * Same listing from the customer side; the overload below also filters by merchant_id.
   */
  @GET("payments")
  @QueryParam(name = "as", value = "customer")
  void listReceipts(
      @Named("limit") int limit,
      @Named("before") String offsetId,
      Callback<PaymentsResponse> callback);

  @GET("payments")
  @QueryParam(name = "as", value = "customer")
  void listReceipts(
      @Named("limit") int limit,
      @Named("before") String offsetId,
      @Named("merchant_id") String merchantId,
      Callback<PaymentsResponse> callback);

  /**
   * Six refund variants share this path; each puts the payment id in the path and sends a reason,
   * and all but refundCash and refundTab add one card source: encrypted track 2, PAN, track 2, or
   * a refund_token such as Payment.getRefundToken returns.
   */
  @POST("payments/{id}/refunds")
  void refundCash(
      @Named("id") String paymentToken,
      @Named("reason") String reason,
      Callback<RefundResponse> callback);

  @POST("payments/{id}/refunds")
  void refundTab(
      @Named("id") String paymentToken,
      @Named("reason") String reason,
      Callback<RefundResponse> callback);

  @POST("payments/{id}/refunds")
  void refundWithEncryptedSwipe(
      @Named("id") String paymentToken,
      @Named("encrypted_track_2") String encryptedTrack2,
      @Named("reason") String reason,
      Callback<RefundResponse> callback);

  @POST("payments/{id}/refunds")
  void refundWithPAN(
      @Named("id") String paymentToken,
      @Named("pan") String pan,
      @Named("reason") String reason,
      Callback<RefundResponse> callback);

  @POST("payments/{id}/refunds")
  void refundWithSwipe(
      @Named("id") String paymentToken,
      @Named("track_2") String track2,
      @Named("reason") String reason,
      Callback<RefundResponse> callback);

  @POST("payments/{id}/refunds")
  void refundWithToken(
      @Named("id") String paymentToken,
      @Named("refund_token") String refundToken,
      @Named("reason") String reason,
      Callback<RefundResponse> callback);

  @POST("payments?as=merchant") void search(
      @Named("query") String query, @Named("limit") int limit,
      @Named("before") String beforeId, Callback<PaymentsResponse> callback);

  @POST("payments?as=merchant") void searchByEncryptedTrack(
      @Named("encrypted_track_2") String encryptedSwipe, @Named("limit") int limit,
      @Named("before") String beforeId, Callback<PaymentsResponse> callback);

  @POST("payments?as=merchant") void searchByPAN(
      @Named("pan") String pan, @Named("limit") int limit,
      @Named("before") String beforeId, Callback<PaymentsResponse> callback);

  @POST("payments?as=merchant") void searchByTrack1(
      @Named("track_1") String track1, @Named("limit") int limit,
      @Named("before") String beforeId, Callback<PaymentsResponse> callback);

  @POST("payments?as=merchant") void searchByTrack2(
      @Named("track_2") String track2, @Named("limit") int limit,
      @Named("before") String beforeId, Callback<PaymentsResponse> callback);

  /**
   * Uploads the signature image as raw TypedBytes together with signature_data text for an
   * existing payment id.
   */
  @POST("payments/sign") void sign(
      @Named("payment_id") String paymentId,
      @Named("signature_image") TypedBytes bytes,
      @Named("signature_data") String signatureData,
      Callback<SimpleResponse> callback);

  @POST("payments/receipt") void smsReceipt(
      @Named("payment_id") String paymentId,
      @Named("phone") String phone,
      @Named("unique_key") String uniqueKey,
      Callback<SimpleResponse> callback);

  @POST("payments/receipt") void smsReceiptById(
      @Named("payment_id") String paymentId,
      @Named("phone_id") String phoneId,
      Callback<SimpleResponse> callback);

  /**
   * Attaches a photo to a payment as raw bytes, keyed by the same payment id that sign uses.
   */
  @POST("payments/image") void uploadPhoto(
      @Named("payment_id") String paymentId,
      @Named("payment_image") TypedBytes photo,
      Callback<SimpleResponse> callback);
  //@formatter:on
}
