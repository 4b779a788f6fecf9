package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.Amount;
import com.squareup.Card;
import com.squareup.common.BitmapLoader;
import com.squareup.persistent.FileOperations;
import com.squareup.persistent.Persistent;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.User;
import com.squareup.server.payment.CaptureResponse;
import com.squareup.server.payment.PaymentService;
import com.squareup.settings.LastCapturePaymentId;
import com.squareup.user.Account;
import com.squareup.user.Queues;
import com.squareup.user.Tips;
import com.squareup.util.Strings;
import com.squareup.util.Times;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

import retrofit.core.Callback;
import retrofit.io.MimeType;
import retrofit.io.TypedFile;

/** Captures a previous authorization. */
public class Capture implements Task {
  private static final long serialVersionUID = 0L;

  /** The authorization ID being captured. */
  private final String authorizationId;

  /**
   * These fields are mutable and serialized, so a failed capture keeps its note after it is
   * recorded.
   */
  private boolean failed;
  private String failureNote;

  @SuppressWarnings("UnusedDeclaration") @Inject private transient User user;

  /** Whether the payer's image was matched. */
  private final boolean payerImageMatched;

  /** The photo file. Can be null. */
  private final File photo;
  private MimeType photoType;

  @Inject @LastCapturePaymentId private transient Persistent<String> lastCapturePaymentId;

  @SuppressWarnings("UnusedDeclaration") @Inject private transient PaymentService paymentService;

  /** An optional note that will be included on the receipt. */
  private final String receiptNote;

  /** The signature data. May be null or empty. */
  private final byte[] signatureImage;
  private final String signatureData;

  /** Amount of tax for this payment */
  private Amount tax;

  /** Total amount for this payment */
  private final Amount total;

  /** Amount of tip for this payment */
  private final Amount tip;

  /** Brand of card used for payment */
  private Card.Brand cardBrand;

  /** Time of the payment, in milliseconds. */
  private final long time;

  /** If non-null, receipt tasks to enqueue once the capture succeeds. */
  private FutureReceipt receipt;

  public Capture(String authorizationId, Amount total, Amount tip, Amount tax, Card.Brand cardBrand,
      boolean payerImageMatched, String receiptNote, String signatureData, byte[] signatureImage,
      TypedFile photo, long time) {
    this.authorizationId = authorizationId;
    this.total = total;
    this.tip = tip;
    this.tax = tax;
    this.cardBrand = cardBrand;
    this.payerImageMatched = payerImageMatched;
    this.receiptNote = receiptNote;
    this.signatureImage = signatureImage;
    this.signatureData = signatureData;
    if (photo != null) {
      this.photo = photo.file();
      this.photoType = photo.mimeType();
    } else {
      this.photo = null;
      this.photoType = null;
    }
    this.time = time;
  }

  /** The brand of credit card used for payment. */
  public Card.Brand getCardBrand() {
    return cardBrand;
  }

  public String getAuthorizationId() {
    return authorizationId;
  }

  public MimeType getPhotoType() {
    return photoType;
  }

  /** Amount of tip for this payment */
  public Amount getTip() {
    return tip;
  }

  /** Amount of tax for this payment */
  public Amount getTax() {
    return tax;
  }

  public boolean isPayerImageMatched() {
    return payerImageMatched;
  }

  /** An optional note that will be printed on the receipt. */
  public String getReceiptNote() {
    return receiptNote;
  }

  public long getTime() {
    return time;
  }

  /**
   * Total amount for this payment
   */
  public Amount getTotal() {
    return total;
  }

  public File getPhoto() {
    return photo;
  }

  public boolean isFailed() {
    return failed;
  }

  void setFailed(boolean failed) {
    this.failed = failed;
  }

  void setFailureNote(String failureNote) {
    this.failureNote = failureNote;
  }

  public String getFailureNote() {
    return failureNote;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    // Clear the last payment id up front.
    lastCapturePaymentId.setSynchronous("");

    // Tipping is allowed only when enabled and the signature screen wasn't skipped.
    Account account = Account.forUser(user);
    Tips tips = Tips.forUser(user);
    // Without a signature, tipping is turned off when the account is allowed to skip signatures.
    boolean skippedSignatureScreen = account.canSkipSignatures() && !hasSignature();
    boolean allowTipping = tips.isEnabled() && !skippedSignatureScreen;
    paymentService.capture(total.getCents(), tip.getCents(), tax.getCents(), authorizationId,
        payerImageMatched, Times.asIso8601(new Date(time)), //
        allowTipping, new SimpleResponseProxy<CaptureResponse>(callback) {
          @Override public void call(CaptureResponse captureResponse) {
            try {
              if (captureResponse.isSuccessful()) {
                String paymentId = captureResponse.getPaymentId();
                TaskQueue queue = Queues.forUser(user).getTaskQueue();

                // The follow-up tasks need the server's payment ID, so they are enqueued only once
                // the capture has succeeded.
                if (signatureImage != null) {
                  queue.add(new Sign(paymentId, signatureData, signatureImage));
                }

                if (photo != null) {
                  queue.add(new UploadPhoto(paymentId, photo, photoType));
                }

                // Enqueue receipt tasks if any, otherwise remember the payment id.
                if (receipt == null) {
                  lastCapturePaymentId.setSynchronous(paymentId);
                } else {
                  receipt.enqueue(queue, paymentId);
                }
              } else {
                // On failure no UploadPhoto task will ever run, so the photo file is deleted here.
                if (photo != null) {
                  FileOperations.delete(photo);
                }

                // Record failure.
                failed = true;
                failureNote = captureResponse.getMessage();
                // An empty server message is stored as null, so callers only need a null check.
                if (Strings.isEmpty(failureNote)) failureNote = null;
                Queues.forUser(user).recordFailedCapture(Capture.this);
              }
            } finally {
              callback.call(captureResponse);
            }
          }

          @Override public void unexpectedError(Throwable t) {
            try {
              // Record failure.
              failureNote =
                  "Unknown error. Contact support@vendor.example.";
              Queues.forUser(user).recordFailedCapture(Capture.this);
            } finally {
              // The failure is recorded before the error is passed on, and its flag is never set
              // on this path.
              super.unexpectedError(t);
            }
          }
        });
  }

  /** Whether a signature image or signature data is present. */
  public boolean hasSignature() {
    return (signatureImage != null && signatureImage.length > 0) || //
        (signatureData != null && signatureData.length() > 0);
  }

  /**
   * Returns this when there is no signature; otherwise it returns a copy without signature and
   * photo that keeps the failure state.
   */
  public Capture secureCopy() {
    if (!hasSignature()) return this;
    // Omit the signature and the photo.
    Capture copy = new Capture(authorizationId, total, tip, tax, cardBrand, payerImageMatched,
        receiptNote, //
        null, null, //
        null, time);
    copy.failed = failed;
    copy.failureNote = failureNote;
    return copy;
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Capture");
    sb.append("{authorizationId='").append(authorizationId).append('\'');
    sb.append(", failureNote='").append(failureNote).append('\'');
    sb.append(", user=").append(user);
    sb.append(", payerImageMatched=").append(payerImageMatched);
    sb.append(", photo=").append(photo);
    sb.append(", receiptNote='").append(receiptNote).append('\'');
    sb.append("', signatureImage len ").append(signatureImage == null ? "[null]"
        : signatureImage.length);
    sb.append(", signatureData len ").append(signatureData == null ? "[null]"
        : signatureData.length());
    sb.append(", time=").append(time);
    sb.append(", tip=").append(tip);
    sb.append(", tax=").append(tax);
    sb.append(", total=").append(total);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Fills in fields that older serialized tasks lack: the photo type defaults to one guessed from
   * the file, falling back to JPEG, along with a brand and zero tax.
   */
  private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
    o.defaultReadObject();
    if (photo != null && photoType == null) {
      photoType = BitmapLoader.mimeTypeFromFile(photo, MimeType.JPEG);
    }
    // Guard against old tasks that don't have the new data.
    if (cardBrand == null) cardBrand = Card.Brand.UNKNOWN;
    if (tax == null) tax = Amount.ZERO;
  }
}
