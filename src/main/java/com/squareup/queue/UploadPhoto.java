/*
 * Queued task that uploads a photo file for a payment through PaymentService, defaulting its MIME
 * type to JPEG. The file is deleted once the upload gets a final answer, and a missing file is
 * reported as a failed response.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.common.BitmapLoader;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.FileOperations;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.payment.PaymentService;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

import retrofit.core.Callback;
import retrofit.core.MainThread;
import retrofit.io.MimeType;
import retrofit.io.TypedFile;

public class UploadPhoto implements Task {
  private static final long serialVersionUID = 0L;

  @Inject private transient PaymentService paymentService;
  /**
   * The main-thread executor is transient like the service. Both must be injected before execute,
   * because the missing-file path needs it.
   */
  @Inject private transient MainThread mainThread;

  private final String paymentId;
  private final File photo;
  /**
   * This field is not final so that readObject can fill it in after deserialization.
   */
  private MimeType photoType;

  public UploadPhoto(String paymentId, File photo, MimeType photoType) {
    this.paymentId = paymentId;
    this.photo = photo;
    this.photoType = photoType;
  }

  public String getPaymentId() {
    return paymentId;
  }

  public File getPhoto() {
    return photo;
  }

  public MimeType getPhotoType() {
    return photoType;
  }

  @Override public void execute(final Callback<SimpleResponse> callback) {
    // If the photo is gone, a failed SimpleResponse is posted on the main thread. QueueService's
    // handler then drops the task instead of retrying.
    if (!photo.exists()) {
      SquareLog.warning("%s doesn't exist.", photo);

      // We're expected to call the callback on the main thread. Punting here saves callers
      // from having to do their own checks
      mainThread.execute(new Runnable() {
        @Override public void run() {
          callback.call(new SimpleResponse(false));
        }
      });
    } else {
      // A null type falls back to JPEG, so the upload always carries a MIME type.
      TypedFile photoFile =
          new TypedFile(photo, photoType == null ? MimeType.JPEG : photoType);
      // The file is deleted after a response, a client error or an unexpected error. Network and
      // server errors pass through unchanged, which keeps the file for QueueService's retry.
      paymentService.uploadPhoto(paymentId, photoFile,
          new SimpleResponseProxy<SimpleResponse>(callback) {
            @Override public void call(SimpleResponse response) {
              deletePhoto();
              callback.call(response);
            }

            @Override public void clientError(SimpleResponse response, int statusCode) {
              deletePhoto();
              super.clientError(response, statusCode);
            }

            @Override public void unexpectedError(Throwable t) {
              deletePhoto();
              super.unexpectedError(t);
            }
          });
    }
  }

  /**
   * Removes the local photo file.
   */
  private void deletePhoto() {
    FileOperations.delete(photo);
  }

  @Override public String toString() {
    return "UploadPhoto{"
        + "paymentId='"
        + paymentId
        + '\''
        + ", photo="
        + photo
        + ", mimeType="
        + photoType
        + '}';
  }

  /**
   * Default deserialization runs first, so photo and photoType hold their stored values. When a
   * record has a photo but a null type, the type is derived from the file by BitmapLoader, with
   * JPEG as the default.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (photo != null && photoType == null) {
      photoType = BitmapLoader.mimeTypeFromFile(photo, MimeType.JPEG);
    }
  }
}
