/*
 * Uploads log entries to the server's log/create endpoint as one-part multipart bodies through the
 * injected executor. log and logAndWait both check the Limiter under this object's lock and then
 * hand an UploadRunnable to the executor; logAndWait also blocks until it finishes. The runnable
 * builds the body in memory with logEntry (separator, per-entry headers, the entry's own bytes,
 * terminator), posts it and ignores the response.
 */
package com.squareup.log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.squareup.common.ExposedByteArrayStream;
import com.squareup.http.UserAgentProvider;
import com.squareup.LoggedIn;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.FileOperations;
import com.squareup.util.Strings;
import com.squareup.util.Times;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpRequest;

import retrofit.http.Headers;
import retrofit.http.Server;

/**
 * Logs structures to the server.
 */
@Singleton public class ServerLog {

  public static interface Limiter {
    boolean shouldLog(Entry entry);
  }

  /**
   * Must equal two dashes followed by BOUNDARY, the value named in CONTENT_TYPE, or the part
   * separators won't match the declared boundary.
   */
  private static final String MIME_SEPARATOR = "--server-log-boundary-897dc5a67df54s76";

  private static final String BOUNDARY = "server-log-boundary-897dc5a67df54s76";

  static final String CONTENT_TYPE =
      "multipart/vnd.square-mixed; boundary=\"" + BOUNDARY + "\"";

  private static final String CRLF = "\r\n";
  private static final byte[] CRLF_BYTES = Strings.getBytes(CRLF);
  private static final byte[] HEADER_SEPARATOR_BYTES = Strings.getBytes(": ");
  private static final byte[] MIME_SEPARATOR_BYTES =
      Strings.getBytes(MIME_SEPARATOR + CRLF);
  private static final byte[] MIME_TERMINATOR =
      Strings.getBytes(CRLF + MIME_SEPARATOR + "--" + CRLF);

  /** Initial capacity of byte array output stream. */
  private static final int INITIAL_SIZE = 2 * 1024;

  private final Provider<String> loggedInIdProvider;
  private final Headers headers;
  private final UserAgentProvider userAgent;
  private final Executor executor;
  private final Provider<HttpClient> httpClientProvider;
  private final Server server;
  private final Limiter limiter;

  @Inject ServerLog(
      @LoggedIn Provider<String> loggedInIdProvider,
      Headers headers,
      UserAgentProvider userAgent,
      Limiter limiter,
      Executor executor,
      Provider<HttpClient> httpClientProvider,
      Server server
  ) {
    this.loggedInIdProvider = loggedInIdProvider;
    this.limiter = limiter;
    this.headers = headers;
    this.userAgent = userAgent;
    this.executor = executor;
    this.httpClientProvider = httpClientProvider;
    this.server = server;
  }

  /** Returns true if the log was actually queued. */
  public synchronized boolean log(Entry entry) {
    // The limiter has no locking of its own; this method and logAndWait call it only while holding
    // this object's lock.
    if (!limiter.shouldLog(entry)) {
      return false;
    }
    try {
      sendLog(entry);
      // True means queued only; upload failures happen later on the executor and are only logged.
      return true;
    } catch (Throwable logFailure) {
      return false;
    }
  }

  /**
   * Like log, but returns only once the upload has ended, for a caller whose process ends right
   * after.
   */
  public boolean logAndWait(Entry entry) {
    FutureTask<Void> upload = new FutureTask<Void>(new UploadRunnable(entry), null);
    synchronized (this) {
      if (!limiter.shouldLog(entry)) {
        return false;
      }
      // Only the limit check and hand-off hold the lock; waiting happens outside it, so other log
      // calls aren't blocked during the upload.
      executor.execute(upload);
    }
    try {
      // Returns false only if the run threw an unchecked exception or the wait was interrupted; an
      // IOException is caught inside UploadRunnable, so a failed post still yields true.
      upload.get();
      return true;
    } catch (Exception uploadFailure) {
      return false;
    }
  }

  /**
   * Deletes leftover server log files from the data directory.
   */
  public static void cleanupFiles(final File dataDirectory) {
    FileOperations.execute(new Runnable() {
      @Override public void run() {
        // Deletes server-log and server-log.upload if present, ignoring whether delete succeeds.
        String serverLogFileName = "server-log";
        String uploadFileName = serverLogFileName + ".upload";

        File serverLogFile = new File(dataDirectory, serverLogFileName);
        if (serverLogFile.exists()) {
          serverLogFile.delete();
        }

        File uploadFile = new File(dataDirectory, uploadFileName);
        if (uploadFile.exists()) {
          uploadFile.delete();
        }
      }
    });
  }

  private class UploadRunnable implements Runnable {
    private final Entry entry;

    private UploadRunnable(Entry entry) {
      this.entry = entry;
    }

    @Override public void run() {
      try {
        HttpPost request = new HttpPost(server.apiUrl() + "log/create");
        // The outer request gets no content type here; the multipart type is set on the entity
        // below.
        headers.setOn(request, null);
        HttpEntity body = createUploadEntity(entry);
        SquareLog.debug("Sending %s bytes to log/create for entry of type %s",
            body.getContentLength(), entry.getCategory());
        request.setEntity(body);
        // The response body is ignored, and an IOException is logged once with no retry.
        httpClientProvider.get().execute(request, new EmptyResponseHandler());
      } catch (IOException e) {
        SquareLog.warning("Unable to upload log.", e);
      }
    }
  }

  private HttpEntity createUploadEntity(Entry entry) throws IOException {
    ExposedByteArrayStream bytes = new ExposedByteArrayStream(INITIAL_SIZE);
    logEntry(entry, bytes);
    // The stream's buffer can be longer than what was written, so the byte count travels with it
    // and CustomLengthByteArrayEntity limits the body to it.
    return createUploadEntity(bytes.getBuffer(), bytes.size());
  }

  HttpEntity createUploadEntity(byte[] bytes, int count) {
    CustomLengthByteArrayEntity entity = new CustomLengthByteArrayEntity(bytes, count);
    entity.setContentType(CONTENT_TYPE);
    return entity;
  }

  private void sendLog(Entry entry) {
    executor.execute(new UploadRunnable(entry));
  }

  private void logEntry(Entry entry, OutputStream destination) throws IOException {
    destination.write(MIME_SEPARATOR_BYTES);
    for (Header header : getAllHeaders(entry)) {
      String value = header.getValue();
      if (value != null) {
        destination.write(Strings.getBytes(header.getName()));
        destination.write(HEADER_SEPARATOR_BYTES);
        destination.write(Strings.getBytes(value));
        destination.write(CRLF_BYTES); // Header terminator.
      }
    }
    // The blank line ends the part's headers; headers whose value is null are skipped above.
    destination.write(CRLF_BYTES); // End headers.

    entry.writeTo(destination);

    // The terminator starts with CRLF, ending the entry's bytes before the closing separator with
    // its two trailing dashes.
    destination.write(MIME_TERMINATOR);
  }

  /** Gets all the request headers. */
  protected Header[] getAllHeaders(Entry entry) {
    // The request is only a container to collect headers in; it is never sent.
    HttpRequest request = createTempRequest();
    request.addHeader("User-Agent", userAgent.getUserAgent());

    request.addHeader("X-Category", entry.getCategory());

    request.addHeader("X-UUID", UUID.randomUUID().toString());
    request.addHeader("X-Timestamp", Times.nowAsIso8601());

    String userId = loggedInIdProvider.get();
    // Without a logged-in user the header reads NONE instead of being skipped.
    request.addHeader("X-User-ID", (userId != null) ? userId : "NONE");

    // headers adds its own fields here, given the entry's content type; all of these become the
    // part's headers.
    headers.setOn(request, entry.getContentType());
    return request.getAllHeaders();
  }

  HttpRequest createTempRequest() {
    return new BasicHttpRequest("", "");
  }

  /**
   * Byte array entity whose length is count rather than the array's size; content length,
   * getContent and writeTo all stop there, so buffer bytes past it are never sent.
   */
  private static class CustomLengthByteArrayEntity extends ByteArrayEntity {
    private final int length;

    public CustomLengthByteArrayEntity(byte[] b, int count) {
      super(b);
      this.length = count;
    }

    @Override public long getContentLength() {
      return length;
    }

    @Override public InputStream getContent() {
      return new ByteArrayInputStream(content, 0, length);
    }

    @Override public void writeTo(OutputStream outstream) throws IOException {
      if (outstream == null) {
        throw new IllegalArgumentException("Output stream may not be null");
      }

      outstream.write(content, 0, length);
      outstream.flush();
    }
  }

  private static class EmptyResponseHandler implements ResponseHandler<Void> {
    @Override public Void handleResponse(HttpResponse response) {
      // Ignore response.
      return null;
    }
  }
}
