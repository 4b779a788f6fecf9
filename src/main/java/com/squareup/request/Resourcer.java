package com.squareup.request;

import com.squareup.server.SimpleResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.core.Callback;

/**
 * A resourcer manages access to a resource that is fetched asynchronously. Requests made
 * while a call is in flight share that single call; once a successful response has been
 * captured, it is replayed to later requestors. Failed responses are not cached, so the
 * next {@link #get(Callback)} calls the server again.
 */
public class Resourcer<T extends SimpleResponse> {
  final List<Callback<T>> requestors = new ArrayList<Callback<T>>();
  private final Caller<T> caller;
  private ResponseCatcher<T> catcher;

  public Resourcer(Caller<T> caller) {
    this.caller = caller;
  }

  public void get(Callback<T> requestor) {
    // Only a kept capture is replayed, which means a successful response; failures clear catcher.
    if (catcher != null && catcher.caught() != null) {
      catcher.caught().replay(requestor);
    } else {
      // Queued until the single in-flight call completes.
      requestors.add(requestor);
      makeCallIfNeeded();
    }
  }

  private void deliverResults(CapturedResponse<T> caught) {
    // Every queued requestor gets the same capture, in the order it called get.
    for (Callback<T> requestor : requestors) caught.replay(requestor);
    requestors.clear();
  }

  private void makeCallIfNeeded() {
    if (catcher == null) {
      catcher = new ResponseCatcher<T>() {
        @Override protected void onCapture(CapturedResponse<T> caught) {
          super.onCapture(caught);
          try {
            deliverResults(caught);
          } finally {
            // A failure, a null body or an unsuccessful body drops the catcher so the next get
            // calls the server again.
            if (caught.result != CapturedResponse.Result.SUCCEED
                || caught.response == null
                || !caught.response.isSuccessful()) {
              // Requestors already delivered to were cleared; the finally clears catcher even if a
              // requestor throws.
              catcher = null;
            }
          }
        }
      };
      // catcher is set before the call, so a synchronous callback still finds it and later gets do
      // not call again.
      caller.callServer(catcher);
    }
  }

  public interface Caller<T> {
    /** Must invoke the callback when the resource has been received, or failure occurs. */
    void callServer(Callback<T> requestor);
  }
}
