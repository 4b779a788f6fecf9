package com.squareup.log;

import com.squareup.ErrorLoggingCallback;
import com.squareup.server.GsonProvider;

import java.io.IOException;

import org.apache.http.HttpEntity;

import retrofit.http.CallbackResponseHandler;
import retrofit.http.ServerException;

/**
 * Response handler for log/create that discards the body, returning null from parse, while its
 * callback logs errors labeled as processing the log/create response.
 */
class ServerLogResponseHandler extends CallbackResponseHandler<Void> {
  ServerLogResponseHandler() {
    super(GsonProvider.gson(), new ErrorLoggingCallback<Void>("processing log/create response"));
  }

  @Override protected Void parse(HttpEntity entity) throws IOException, ServerException {
    return null;
  }
}
