// Part of the stand-in backend (see StandInServer): splits a MIME multipart body into its parts.
// Used for multipart/form-data uploads (account/create, account/update with profile_image) and for
// the app's log upload (multipart/vnd.square-mixed on log/create). It needs CRLF line ends, which
// is what both senders write; no nested multiparts, no transfer encodings.
package backend;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Multipart {
  private Multipart() {
  }

  /** One part: its headers (names in lower case, first value kept) and its bytes. */
  static final class Part {
    final Map<String, String> headers;
    final byte[] body;

    Part(Map<String, String> headers, byte[] body) {
      this.headers = Collections.unmodifiableMap(headers);
      this.body = body;
    }

    String header(String name) {
      return headers.get(name.toLowerCase(Locale.US));
    }

    /** The {@code name} of a form-data part, or null. */
    String name() {
      return dispositionParam("name");
    }

    /** The {@code filename} of a form-data part, or null when the part is a plain field. */
    String filename() {
      return dispositionParam("filename");
    }

    String contentType() {
      return header("content-type");
    }

    String text() {
      try {
        return new String(body, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new AssertionError(e);
      }
    }

    private String dispositionParam(String param) {
      String disposition = header("content-disposition");
      return disposition == null ? null : headerParam(disposition, param);
    }
  }

  /** Reads a parameter such as {@code boundary} or {@code name} out of a header value. */
  static String headerParam(String headerValue, String param) {
    for (String piece : headerValue.split(";")) {
      String p = piece.trim();
      int eq = p.indexOf('=');
      if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
        String value = p.substring(eq + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }

  /** Splits {@code body} on {@code boundary}; an unparseable body gives the parts read so far. */
  static List<Part> parse(byte[] body, String boundary) {
    List<Part> parts = new ArrayList<Part>();
    byte[] delimiter = ascii("--" + boundary);
    byte[] nextDelimiter = ascii("\r\n--" + boundary);
    int pos = indexOf(body, delimiter, 0);
    if (pos < 0) return parts;
    pos += delimiter.length;
    while (true) {
      // After a delimiter: "--" ends the body, otherwise a line end starts the part's headers.
      if (startsWith(body, pos, ascii("--"))) break;
      int lineEnd = indexOf(body, ascii("\r\n"), pos);
      if (lineEnd < 0) break;
      int headersStart = lineEnd + 2;
      int headersEnd;
      Map<String, String> headers = new LinkedHashMap<String, String>();
      if (startsWith(body, headersStart, ascii("\r\n"))) {
        headersEnd = headersStart;
      } else {
        headersEnd = indexOf(body, ascii("\r\n\r\n"), headersStart);
        if (headersEnd < 0) break;
        String headerText = latin1(body, headersStart, headersEnd);
        for (String line : headerText.split("\r\n")) {
          int colon = line.indexOf(':');
          if (colon > 0) {
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            if (!headers.containsKey(name)) {
              headers.put(name, line.substring(colon + 1).trim());
            }
          }
        }
      }
      int bodyStart = headersEnd + 4;
      if (headersEnd == headersStart) bodyStart = headersStart + 2;
      int bodyEnd = indexOf(body, nextDelimiter, bodyStart);
      if (bodyEnd < 0) break;
      byte[] partBody = new byte[bodyEnd - bodyStart];
      System.arraycopy(body, bodyStart, partBody, 0, partBody.length);
      parts.add(new Part(headers, partBody));
      pos = bodyEnd + nextDelimiter.length;
    }
    return parts;
  }

  private static byte[] ascii(String s) {
    try {
      return s.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  private static String latin1(byte[] bytes, int from, int to) {
    try {
      return new String(bytes, from, to - from, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  private static boolean startsWith(byte[] data, int at, byte[] prefix) {
    if (at < 0 || at + prefix.length > data.length) return false;
    for (int i = 0; i < prefix.length; i++) {
      if (data[at + i] != prefix[i]) return false;
    }
    return true;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      if (startsWith(data, i, pattern)) return i;
    }
    return -1;
  }
}
