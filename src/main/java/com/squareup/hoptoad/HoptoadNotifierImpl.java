package com.squareup.hoptoad;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * A connector that sends exception details to <a
 * href="http://hoptoadapp.com">hoptoadapp.com</a>.
 * 
 */
public class HoptoadNotifierImpl implements HoptoadNotifier {
  private static final Logger logger = Logger.getLogger(HoptoadNotifierImpl.class);
  private static final ThreadLocal<Boolean> loggingFailure = new ThreadLocal<Boolean>();

  private final String clientName;
  private final String environment;
  private final HoptoadConfig config;

  /**
   * @param clientName name of this client, passed to hoptoad with every
   *          message.
   * @param environment name of this environment, passed to hoptoad with every
   *          message.
   */
  public HoptoadNotifierImpl(String clientName, String environment, HoptoadConfig config) {
    this.clientName = clientName;
    this.environment = environment;

    // Validate before storing, so a notifier never exists with a config lacking url or key.
    config.validate();
    this.config = config;
  }

  /**
   * Sends a notification to hoptoad of the specified error, with the provided
   * message. If sending the notification fails, it gets logged locally. Errors
   * while sending are not propagated.
   */
  @Override public void send(String message, Throwable e) {
    if (Boolean.TRUE.equals(loggingFailure.get())) {
      return;
    }
    try {
      if (message == null) {
        message = "[No message supplied]";
      }

      // A null throwable is replaced because the XML builder rejects null errors.
      if (e == null) {
        // Get at least a stack trace.
        e = new Exception("No error supplied to Hoptoad notifier");
      }

      String xml = new HoptoadXml.Builder().setApiKey(config.api_key)
                                          .setClientName(clientName)
                                          .setAppVersion("1.0")
                                          .setEnvironment(environment)
                                          .setMessage(message)
                                          .setError(e)
                                          .includeCausedTags(!environment.equals("production"))
                                          .build()
                                          .xml();
      send(xml);
    } catch (IOException e1) {
      loggingFailure.set(Boolean.TRUE);
      try {
        logger.warn("Error sending Hoptoad xml", e1);
      } finally {
        loggingFailure.remove();
      }
    }
  }

  private void send(String xml) throws IOException {
    // When `hoptoad.url` is `none`, the Hoptoad notifier is disabled.
    if (config.url == null || !config.url.equalsIgnoreCase("none")) {
      // A null url passes the check above and makes this constructor throw MalformedURLException,
      // which send(String, Throwable) logs.
      URL url = new URL(config.url);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();

      try {
        c.setDoOutput(true);
        c.setRequestProperty("Content-type", "text/xml");
        c.setRequestProperty("Accept", "text/xml, application/xml");
        c.setRequestMethod("POST");

        OutputStreamWriter out = new OutputStreamWriter(c.getOutputStream());
        out.write(xml);
        // The body must be fully written and closed before getResponseCode, which completes the
        // request.
        out.close();

        int code = c.getResponseCode();
        // Any status but 200, including other 2xx codes, is treated as a failure.
        if (code != 200) {
          // The payload carries the API key, so it is left out of the message.
          throw new ResponseNotOKException(code + " " + c.getResponseMessage());
        }
      } finally {
        // Runs on success and on failure so the connection is never left open.
        c.disconnect();
      }
    }
  }

  private static final class ResponseNotOKException extends IOException {
    public ResponseNotOKException(String detailMessage) {
      super(detailMessage);
    }
  }
}
