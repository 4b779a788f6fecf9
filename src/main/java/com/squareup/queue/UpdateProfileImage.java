/*
 * Queued task that uploads a profile image file through AccountService. The local file is deleted
 * once the upload gets a final answer, and a missing file is reported as a failed response.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.FileOperations;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.account.AccountService;

import retrofit.core.Callback;
import retrofit.core.MainThread;
import retrofit.io.TypedBytes;
import retrofit.io.TypedFile;

public class UpdateProfileImage implements Task {
  private static final long serialVersionUID = 0L;

  @Inject private transient AccountService accountService;
  @Inject private transient MainThread mainThread;

  /**
   * The upload source, serialized with the task. Its file has to exist when execute runs.
   */
  private final TypedFile profileImage;

  public UpdateProfileImage(TypedFile profileImage) {
    this.profileImage = profileImage;
  }

  public TypedBytes getProfileImage() {
    return profileImage;
  }

  @Override public void execute(final Callback<SimpleResponse> callback) {
    // If the file is gone, a failed SimpleResponse is posted to the main thread. QueueService's
    // handler then removes the task, so it is not retried.
    if (!profileImage.file().exists()) {
      SquareLog.warning("%s doesn't exist.", profileImage.file());

      // We're expected to call the callback on the main thread. Punting here saves callers
      // from having to do their own checks
      mainThread.execute(new Runnable() {
        @Override public void run() {
          callback.call(new SimpleResponse(false));
        }
      });
    } else {
      SquareLog.debug("Uploading user profile image: %s (%d bytes)", profileImage.file(),
          profileImage.length());
      // The proxy deletes the file after a response, a client error or an unexpected error.
      // Network and server errors are not overridden here, so the file is kept while QueueService
      // retries later.
      accountService.updateProfileImage(profileImage, new SimpleResponseProxy<SimpleResponse>(callback) {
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
   * Removes the local image file.
   */
  private void deletePhoto() {
    FileOperations.delete(profileImage.file());
  }

  @Override public String toString() {
    return "UpdateProfileImage{"
        + "profileImage='"
        + profileImage
        + '\''
        + '}';
  }
}
