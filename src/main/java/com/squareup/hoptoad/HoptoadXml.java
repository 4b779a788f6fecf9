/*
 * Serializes one error report into a Hoptoad version 2.0 notice XML document through an XmlPull
 * serializer. Builder collects and checks the fields, and build() creates a default serializer if
 * none was set. xml() or writeTo() then drive notice(), which writes the sections in a fixed
 * order. For a chain of causes, error() reports the deepest cause first and trims the stack frames
 * each throwable shares with the one wrapping it.
 */
package com.squareup.hoptoad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HoptoadXml {
  private final String message;
  private final Throwable error;
  private final XmlSerializer serializer;
  private final String appVersion;
  private final String environment;
  /**
   * When true, request() adds a cgi-data var holding the local host name.
   */
  private final boolean serverNameLogging;
  private final String clientName;
  private final String apiKey;
  /**
   * When true, the backtrace also lists each wrapping throwable's frames after the root cause's
   * frames.
   */
  private final boolean includeCaused;

  private HoptoadXml(String message, Throwable error, XmlSerializer serializer, String appVersion,
      String environment, boolean serverNameLogging, String clientName, String apiKey,
      boolean includeCaused) {
    this.message = message;
    this.error = error;
    this.serializer = serializer;
    this.appVersion = appVersion;
    this.environment = environment;
    this.serverNameLogging = serverNameLogging;
    this.clientName = clientName;
    this.apiKey = apiKey;
    this.includeCaused = includeCaused;
  }

  /**
   * Marks the document standalone and wraps notice() between the start and end of the document.
   */
  public void writeTo(OutputStream out) throws IOException {
    serializer.setOutput(out, "UTF-8");
    serializer.startDocument(null, true);
    notice();
    serializer.endDocument();
  }

  public String xml() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeTo(out);
    return out.toString();
  }

  public void notice() throws IOException {
    serializer.startTag(null, "notice");
    serializer.attribute(null, "version", "2.0");
    apiKey();
    notifier();
    error();
    request();
    // build() rejects a null environment and is the only caller of the private constructor, so
    // every instance writes this section.
    if (environment != null) {
      serverEnvironment();
    }
    serializer.endTag(null, "notice");
  }

  private void apiKey() throws IOException {
    valueTag("api-key", apiKey);
  }

  private void notifier() throws IOException {
    serializer.startTag(null, "notifier");
    valueTag("name", clientName);
    valueTag("version", appVersion);
    valueTag("url", "https://notifier.example/");
    serializer.endTag(null, "notifier");
  }

  private void error() throws IOException {
    if (error != null) {
      Throwable current = error;
      // Collects the throwable and then each getCause() in turn, outermost first; a throwable
      // without a cause yields a one-element list.
      List<Throwable> causedTags = new ArrayList<Throwable>();
      do {
        causedTags.add(current);
        current = current.getCause();
      } while (current != null);

      // Count, for each throwable, the trailing frames it shares with the one wrapping it.
      Map<Throwable, Integer> duplicateStackTraces = new HashMap<Throwable, Integer>();
      StackTraceElement[] parentTrace = null;
      for (int i = 0; i < causedTags.size(); ++i) {
        Throwable throwable = causedTags.get(i);
        StackTraceElement[] stacktrace = throwable.getStackTrace();

        int duplicates = 0;
        // The outermost throwable has no parent and keeps 0. Each other throwable is compared
        // frame by frame from the ends of both traces, stopping at the first mismatch or when
        // either trace runs out. For example, parent frames [a,b,c,d,e] and child frames [x,y,d,e]
        // match e and d, then c differs from y, so duplicates is 2 and only x and y are written
        // later.
        if (i > 0) {
          for (int parentIndex = parentTrace.length, currentIndex = stacktrace.length; --parentIndex >= 0
              && --currentIndex >= 0;) {
            if (parentTrace[parentIndex].equals(stacktrace[currentIndex])) {
              ++duplicates;
            } else {
              break;
            }
          }
        }
        duplicateStackTraces.put(throwable, duplicates);
        // Each throwable is compared with the one directly wrapping it, not with the outermost
        // error.
        parentTrace = stacktrace;
      }
      // After reversing, index 0 is the deepest cause and the last entry is the original error.
      Collections.reverse(causedTags);

      Throwable rootCause = causedTags.get(0);
      serializer.startTag(null, "error");
      valueTag("class", rootCause.getClass().getName());
      messageElement(rootCause);
      stackTrace(rootCause.getStackTrace(), duplicateStackTraces.get(rootCause), causedTags,
          duplicateStackTraces);
      serializer.endTag(null, "error");
    }
  }

  /**
   * Writes the caller's message alone when it equals the root cause's message, otherwise joins
   * both, as in "save failed / disk full"; a null root message gives "save failed / null".
   */
  private void messageElement(Throwable rootCause) throws IOException {
    String rootMessage = rootCause.getMessage();
    if (message.equals(rootMessage)) {
      valueTag("message", rootMessage);
    } else {
      valueTag("message", message + " / " + rootMessage);
    }
  }

  /**
   * Writes the root cause's frames first, then, when includeCaused is set, a marker line and the
   * trimmed frames for each wrapping throwable, innermost wrapper first, ending with the original
   * error, whose frames are never trimmed.
   */
  private void stackTrace(StackTraceElement[] stackTraceElements, int duplicates,
      List<Throwable> causedTags, Map<Throwable, Integer> duplicateStackTraces) throws IOException {
    serializer.startTag(null, "backtrace");
    addTraceElements(stackTraceElements, duplicates);

    if (includeCaused) {
      for (int i = 1; i < causedTags.size(); ++i) {
        Throwable cause = causedTags.get(i);
        errorLine(cause);
        addTraceElements(cause.getStackTrace(), duplicateStackTraces.get(cause));
      }
    }
    serializer.endTag(null, "backtrace");
  }

  private void addTraceElements(StackTraceElement[] stackTraceElements, int duplicates)
      throws IOException {
    // Skips the last duplicates frames, which already appear in the wrapper's trace; duplicates
    // never exceeds the array length because the counting loop stops when either trace runs out.
    for (int i = 0; i < stackTraceElements.length - duplicates; i++) {
      StackTraceElement element = stackTraceElements[i];
      lineElement(element.getMethodName(), element.getClassName(), element.getFileName(),
          element.getLineNumber());
    }
  }

  /**
   * Writes a marker line that separates one throwable's frames from the next, putting the class
   * name and message in the number attribute, as in " java.io.IOException: closed".
   */
  private void errorLine(Throwable throwable) throws IOException {
    serializer.startTag(null, "line");
    serializer.attribute(null, "method", "----");
    serializer.attribute(null, "file", "---- caused");
    serializer.attribute(null, "number", " " + throwable.getClass().getName() + ": "
        + throwable.getMessage());
    serializer.endTag(null, "line");
  }

  /**
   * The file attribute carries the class name and number carries the file name and line joined by
   * a colon, such as "Foo.java:42"; a null file name gives "null:42".
   */
  private void lineElement(String methodName, String className, String fileName, int lineNumber)
      throws IOException {
    serializer.startTag(null, "line");
    serializer.attribute(null, "method", methodName);
    serializer.attribute(null, "file", className);
    serializer.attribute(null, "number", fileName + ":" + lineNumber);
    serializer.endTag(null, "line");
  }

  private void serverEnvironment() throws IOException {
    serializer.startTag(null, "server-environment");
    valueTag("environment-name", environment);
    serializer.endTag(null, "server-environment");
  }

  /**
   * Writes empty url and component values; InetAddress.getLocalHost() may throw
   * UnknownHostException, an IOException that propagates to the caller of writeTo() or xml().
   */
  private void request() throws IOException {
    serializer.startTag(null, "request");
    valueTag("url", "");
    valueTag("component", "");
    if (serverNameLogging) {
      serializer.startTag(null, "cgi-data");
      var("server-name", InetAddress.getLocalHost().getHostName());
      serializer.endTag(null, "cgi-data");
    }
    serializer.endTag(null, "request");
  }

  private void var(String key, String value) throws IOException {
    serializer.startTag(null, "var").attribute(null, "key", key).text(value).endTag(null, "var");
  }

  private void valueTag(String tagName, String value) throws IOException {
    serializer.startTag(null, tagName).text(value).endTag(null, tagName);
  }

  /**
   * Setters reject null at once with NullPointerException, while build() reports fields never set
   * with IllegalStateException; serverNameLogging and includeCaused default to true.
   */
  public final static class Builder {
    /**
     * Comma-separated class names handed to XmlPullParserFactory.newInstance to create the default
     * serializer when none was set.
     */
    static final String CLASS_NAMES = "org.kxml2.io.KXmlParser,org.kxml2.io.KXmlSerializer";
    private String message;
    private Throwable error;
    private XmlSerializer serializer;
    private String appVersion;
    private String environment;
    private String clientName;
    private String apiKey;
    private boolean serverNameLogging = true;
    private boolean includeCaused = true;

    public HoptoadXml build() {
      // Checked in this order, so the exception names the earliest missing field in this list.
      requires("API key", apiKey);
      requires("message", message);
      requires("error", error);
      requires("environment", environment);
      requires("clientName", clientName);
      requires("appVersion", appVersion);

      if (serializer == null) {
        try {
          XmlPullParserFactory factory = XmlPullParserFactory.newInstance(CLASS_NAMES, null);
          serializer = factory.newSerializer();
        } catch (XmlPullParserException e) {
          throw new RuntimeException("Unable to create default xml parser", e);
        }
      }

      return new HoptoadXml(message, error, serializer, appVersion, environment, serverNameLogging,
          clientName, apiKey, includeCaused);
    }

    private void requires(String name, Object value) {
      if (value == null) {
        throw new IllegalStateException("Missing required field: " + name);
      }
    }

    private <T extends Object> T notNull(String name, T value) {
      if (value == null) {
        throw new NullPointerException(name);
      }
      return value;
    }

    public Builder setMessage(String message) {
      this.message = notNull("message", message);
      return this;
    }

    public Builder setError(Throwable error) {
      this.error = notNull("error", error);
      return this;
    }

    public Builder setSerializer(XmlSerializer serializer) {
      this.serializer = notNull("serializer", serializer);
      return this;
    }

    public Builder setAppVersion(String appVersion) {
      this.appVersion = notNull("appVersion", appVersion);
      return this;
    }

    public Builder setEnvironment(String environment) {
      this.environment = notNull("environment", environment);
      return this;
    }

    public Builder setServerNameLogging(boolean serverNameLogging) {
      this.serverNameLogging = notNull("serverNameLogging", serverNameLogging);
      return this;
    }

    public Builder setClientName(String clientName) {
      this.clientName = notNull("clientName", clientName);
      return this;
    }

    public Builder setApiKey(String apiKey) {
      this.apiKey = notNull("apiKey", apiKey);
      return this;
    }

    public Builder includeCausedTags(boolean includedCaused) {
      includeCaused = includedCaused;
      return this;
    }

  }
}
