/*
 * Downloads a tweet list over HTTP on a worker thread and delivers the outcome to a
 * TweetProvider.Callback on the UI thread. doInBackground issues a GET and hands a successful body
 * to the subclass's deserializeResponse. It wraps either the list or the failure in an
 * AsyncTaskResult. onPostExecute unwraps that result and calls onSuccess, onTwitterError or
 * onNetworkError.
 */
package com.squareup.cardcase.twitter;

import android.os.AsyncTask;

import com.squareup.logging.SquareLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class TweetLoaderAsyncTask extends AsyncTask<Void, Void, AsyncTaskResult<List<Tweet>>> {
  private final URL targetUri;
  private final TweetProvider.Callback callback;

  /**
   * Both timeouts are in milliseconds: 15 seconds to connect and 10 seconds between reads.
   */
  private static final int CONNECTION_TIMEOUT = 15000;
  private static final int READ_TIMEOUT = 10000;

  public TweetLoaderAsyncTask(URL targetUri, TweetProvider.Callback callback) {
    this.targetUri = targetUri;
    this.callback = callback;
  }

  @Override
  protected AsyncTaskResult<List<Tweet>> doInBackground(Void... loaders) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) targetUri.openConnection();
      connection.setConnectTimeout(CONNECTION_TIMEOUT);
      connection.setReadTimeout(READ_TIMEOUT);
      connection.setRequestMethod("GET");

      int statusCode = connection.getResponseCode();
      switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
          InputStream inputStream = new BufferedInputStream(connection.getInputStream());
          // Deserialization runs here on the worker thread, because the finally block disconnects
          // the connection as soon as this returns.
          return new AsyncTaskResult<List<Tweet>>(deserializeResponse(inputStream));

        default:
          SquareLog.debug("Twitter returned %d for %s", statusCode, targetUri);

          // Any non-200 status gathers the error body, line by line, into the TwitterException
          // message along with the status code; a null error stream gives an empty message.
          InputStream errorStream = connection.getErrorStream();
          StringBuilder responseMessage = new StringBuilder();
          if (errorStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
              responseMessage.append(line).append('\n');
            }
          }

          return new AsyncTaskResult<List<Tweet>>(new TwitterException(responseMessage.toString(), statusCode));
      }
    } catch (IOException e) {
      return new AsyncTaskResult<List<Tweet>>(e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(AsyncTaskResult<List<Tweet>> result) {
    try {
      callback.onSuccess(result.getResult());
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();

      // doInBackground wraps only TwitterException and IOException, so these two branches cover
      // every failure it reports.
      if (cause instanceof TwitterException) {
        TwitterException te = (TwitterException) cause;
        SquareLog.debug("TweetLoaderAsyncTask TwitterException, responseCode=%d, message=%s", te.getResponseCode(), te.getMessage());
        callback.onTwitterError(te);
      } else if (cause instanceof IOException) {
        SquareLog.warning("TweetLoaderAsyncTask IOException", cause);
        callback.onNetworkError();
      }
    }
  }

  protected abstract List<Tweet> deserializeResponse(InputStream inputStream);
}
