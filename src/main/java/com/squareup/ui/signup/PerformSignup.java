/*
 * Creates an account on the server, logs the new user in, then moves the signup photo into that
 * user's directory and queues its upload before notifying the caller. Both entry points chain two
 * server calls: account creation and, on its success, login with the same email and password. The
 * current path uses RetryableCall and hands its loading UI from the first call to the second; the
 * deprecated path uses ServerCall with a progress indicator and dialog titles. The creation
 * request carries a PNG thumbnail of the photo, built once and cached in a field, so one instance
 * reuses it across retries and later calls.
 */
package com.squareup.ui.signup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.ServerCall;
import com.squareup.common.ImageOrientation;
import com.squareup.core.R;
import com.squareup.logging.SquareLog;
import com.squareup.queue.UpdateProfileImage;
import com.squareup.request.LoadingUi;
import com.squareup.request.RetryableCall;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.User;
import com.squareup.server.account.AccountCreationResponse;
import com.squareup.server.account.AccountService;
import com.squareup.ui.Bitmaps;
import com.squareup.ui.ManagedDialogContainer;
import com.squareup.user.Queues;
import com.squareup.user.Users;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import retrofit.core.Callback;
import retrofit.io.Files;
import retrofit.io.MimeType;
import retrofit.io.TypedByteArray;
import retrofit.io.TypedBytes;
import retrofit.io.TypedFile;

public class PerformSignup {
  @Inject private AccountService accountService;
  @Inject private Authenticator authenticator;

  /**
   * Cached thumbnail; it stays null when there is no photo or building failed, in which case each
   * attempt tries again.
   */
  private TypedBytes userImageThumbnail;

  public void callServer(final Context context, LoadingUi ui, final SignupInfo info,
      final Listener signuplistener) {
    new RetryableCall<AccountCreationResponse>() {
      @Override protected void callServer(Callback<AccountCreationResponse> callback) {
        // Runs on every attempt, but once built the thumbnail comes from the field rather than
        // being rebuilt.
        accountService.create(info.getEmail(), info.getPassword(), info.getFullName(),
            getUserImageThumbnail(context, info), info.getIncentiveToken(),
            callback);
      }

      @Override protected void onSuccess(AccountCreationResponse response) {
        // Login starts only after creation succeeds, with the UI returned by surrenderUi.
        andLogin(surrenderUi(), info, signuplistener);
      }
    }.start(ui);
  }

  /** @deprecated Use {@link #callServer(Context, com.squareup.request.LoadingUi, SignupInfo,
   * PerformSignup.Listener)} instead. */
  @Deprecated
  public void callServer(final ManagedDialogContainer container,
      final ServerCall.ProgressIndicator progressIndicator, final int progressTitle,
      final int failureTitle, final SignupInfo info, final Listener signuplistener) {
    new ServerCall(progressIndicator, container, progressTitle, failureTitle) {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        // Adapts the SimpleResponse callback to the AccountCreationResponse type that
        // accountService.create takes; call forwards the response to delegate().
        Callback<AccountCreationResponse> convertedCallback =
            new SimpleResponseProxy<AccountCreationResponse>(callback) {
              @Override public void call(AccountCreationResponse accountCreationResponse) {
                delegate().call(accountCreationResponse);
              }
            };

        // Unlike the current path, no incentive token is sent here.
        accountService.create(info.getEmail(), info.getPassword(), info.getFullName(),
            getUserImageThumbnail(container.getActivity(), info), null, convertedCallback);
      }

      @Override protected void onSuccess() {
        andLoginLegacy(container, progressIndicator, progressTitle, failureTitle, info,
            signuplistener);
      }
    }.call();
  }

  private void andLogin(LoadingUi ui, final SignupInfo info, final Listener signuplistener) {
    new RetryableCall<SimpleResponse>() {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        authenticator.logIn(info.getEmail(), info.getPassword(), callback);
      }

      @Override protected void onSuccess(SimpleResponse logInResponse) {
        onLogin(info, signuplistener);
      }
    }.start(ui);
  }

  private void andLoginLegacy(final ManagedDialogContainer container,
      ServerCall.ProgressIndicator progressIndicator, int progressTitle, int failureTitle,
      final SignupInfo info, final Listener signuplistener) {
    new ServerCall(progressIndicator, container, progressTitle, failureTitle) {
      @Override protected void callServer(Callback<SimpleResponse> callback) {
        authenticator.logIn(info.getEmail(), info.getPassword(), callback);
      }

      @Override protected void onSuccess() {
        onLogin(info, signuplistener);
      }
    }.call();
  }

  private void onLogin(SignupInfo info, Listener signuplistener) {
    // Reached only through a successful login, so the user read here is the one just logged in.
    User user = authenticator.getUser();
    final TypedFile imageToUpload = moveImage(info.getMerchantImage(), user, info);
    // With no photo or a failed move nothing is queued, but the listener is still notified.
    if (imageToUpload != null) {
      Queues.forUser(user).getTaskQueue().add(new UpdateProfileImage(imageToUpload));
    }
    signuplistener.onSignup(info);
  }

  private TypedBytes getUserImageThumbnail(Context c, SignupInfo info) {
    if (userImageThumbnail != null) return userImageThumbnail;

    try {
      TypedFile origImageFile = info.getMerchantImage();
      // A missing or zero-length image leaves the thumbnail null, so the account is created
      // without one.
      if (origImageFile != null && origImageFile.length() > 0) {
        Resources r = c.getResources();
        final File originalFile = origImageFile.file();
        // Decodes the original, scales it to the signup_merchant_image_size dimension, makes it
        // square and applies the file's stored orientation before creating the bitmap.
        Bitmap b = Bitmaps.decode(Bitmaps.fromFile(originalFile))
            .scale(r.getDimensionPixelSize(R.dimen.signup_merchant_image_size)).square()
            .rotateFrom(ImageOrientation.readOrientation(originalFile)).create(r);
        try {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          // PNG is lossless, so the quality argument 10 does not change the output.
          b.compress(Bitmap.CompressFormat.PNG, 10, bytes);
          userImageThumbnail = new TypedByteArray(bytes.toByteArray(), MimeType.PNG);
        } finally {
          // Recycled whether or not compression succeeds, freeing the bitmap's pixel memory once
          // the bytes are copied.
          b.recycle();
        }
      }
    } catch (Exception e) {
      SquareLog.error("Unable to create merchant thumbnail", e);
    }
    return userImageThumbnail;
  }

  /** Moves the signup image into the user's photos directory. */
  private static TypedFile moveImage(TypedFile sharedImage, User user, SignupInfo info) {
    if (sharedImage != null && sharedImage.file().exists()) {
      // Destination is <user directory>/photos/<original file name>.
      File photosDirectory = new File(Users.getUserDirectory(user.getId()), "photos");
      Files.makeDirectory(photosDirectory);
      // The name comes from info.getMerchantImage(), the same file onLogin passes as sharedImage,
      // so the moved file keeps its name.
      final File destFile = new File(photosDirectory, info.getMerchantImage().file().getName());
      try {
        TypedFile file = new TypedFile(destFile, sharedImage.mimeType());
        sharedImage.moveTo(file);
        return file;
      } catch (IOException e) {
        // On failure null is returned, so onLogin queues no upload.
        SquareLog.error("Unable to move profile image to %s", destFile);
      }
    }
    return null;
  }

  /**
   * Notified after login succeeds, once any photo upload has been queued.
   */
  public interface Listener {
    void onSignup(SignupInfo info);
  }
}
