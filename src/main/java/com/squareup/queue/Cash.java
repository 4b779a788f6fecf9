package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.Amount;
import com.squareup.common.BitmapLoader;
import com.squareup.persistent.Persistent;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.User;
import com.squareup.server.payment.CashResponse;
import com.squareup.server.payment.PaymentService;
import com.squareup.settings.LastCashPaymentId;
import com.squareup.user.Queues;
import com.squareup.util.Times;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

import retrofit.core.Callback;
import retrofit.io.MimeType;
import retrofit.io.TypedFile;

public class Cash implements Task {
  private static final long serialVersionUID = 0L;

  /** Amount of change given for this payment */
  private final Amount change;

  @SuppressWarnings("UnusedDeclaration") @Inject private transient User user;
  private final File photo;
  private MimeType photoType;

  /**
   * The note that will be printed on the receipt. May be null.
   */
  private final String receiptNote;
  @SuppressWarnings("UnusedDeclaration") @Inject private transient PaymentService paymentService;

  @Inject @LastCashPaymentId private transient Persistent<String> lastCashPaymentId;

  /** Amount that was tendered for this payment */
  private final Amount tendered;

  /** Amount of tax for this payment */
  private Amount tax;

  /** Total amount for this payment */
  private final Amount total;

  private final String uuid;

  /** Time of the payment, in milliseconds. */
  private final long time;

  public Cash(Amount change, TypedFile typedFile, String receiptNote, Amount tendered, Amount total,
      Amount tax, String uuid, long time) {
    this.change = change;
    if (typedFile != null) {
      this.photo = typedFile.file();
      this.photoType = typedFile.mimeType();
    } else {
      this.photo = null;
      this.photoType = null;
    }
    this.receiptNote = receiptNote;
    this.tendered = tendered;
    this.total = total;
    this.tax = tax;
    this.uuid = uuid;
    this.time = time;
  }

  public String getUuid() {
    return uuid;
  }

  /** Total amount for this payment */
  public Amount getTotal() {
    return total;
  }

  /** Amount of tax for this payment */
  public Amount getTax() {
    return tax;
  }

  /** Amount of change given for this payment */
  public Amount getChange() {
    return change;
  }

  /** An optional note that will be printed on the receipt. */
  public String getReceiptNote() {
    return receiptNote;
  }

  /** Amount that was tendered for this payment */
  public Amount getTendered() {
    return tendered;
  }

  public File getPhoto() {
    return photo;
  }

  public MimeType getPhotoType() {
    return photoType;
  }

  public long getTime() {
    return time;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    // Clear the last payment id up front.
    lastCashPaymentId.setSynchronous("");

    paymentService.cash(total.getCents(), tendered.getCents(), change.getCents(), tax.getCents(),
        receiptNote, uuid, Times.asIso8601(new Date(time)),
        new SimpleResponseProxy<CashResponse>(callback) {
          @Override public void call(CashResponse response) {
            try {
              String paymentId = response.getPaymentId();
              // The ID is stored without checking whether the response succeeded; PostPaymentTask
              // treats a null or empty value as missing.
              lastCashPaymentId.setSynchronous(paymentId);

              // Photo upload needs the payment ID, so it is queued only after the response
              // arrives.
              if (photo != null) {
                TaskQueue queue = Queues.forUser(user).getTaskQueue();
                queue.add(new UploadPhoto(paymentId, photo, photoType));
              }
            } finally {
              callback.call(response);
            }
          }
        });
  }

  @Override public String toString() {
    return
        "Cash{" +
            "change=" + change +
            ", user=" + user +
            ", photo=" + photo +
            ", photoType=" + photoType +
            ", receiptNote='" + receiptNote + '\'' +
            ", tendered=" + tendered +
            ", total=" + total +
            ", tax=" + tax +
            ", uuid='" + uuid + '\'' +
            ", time=" + time +
            '}';
  }

  /**
   * Older serialized tasks may lack photoType or tax; these fall back to a guess from the file
   * (JPEG by default) and to zero.
   */
  private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
    o.defaultReadObject();
    if (photo != null && photoType == null) {
      photoType = BitmapLoader.mimeTypeFromFile(photo, MimeType.JPEG);
    }
    // Guard against old cash tasks that do not contain tax data.
    if (tax == null) tax = Amount.ZERO;
  }
}
