// Part of the stand-in backend (see StandInServer): one incoming HTTP request with its parameters
// gathered from every place the app's REST client may put them: the query string (GET, DELETE and
// fixed @QueryParam pairs), a form-urlencoded body (POST, PUT), a multipart/form-data body (text
// fields become parameters, file fields become uploads) and a JSON body (@SingleEntity).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Request {
  final String method;
  /** The path without its leading slash, e.g. {@code tabs/12}. */
  final String path;
  final byte[] body;
  /** Query and body parameters; the first value of a name wins. */
  final Map<String, String> params;
  /** Multipart file fields by field name. */
  final Map<String, Multipart.Part> files;
  /** The parsed body when it was sent as JSON, else null. */
  final JsonElement json;
  private final HttpExchange exchange;

  private Request(HttpExchange exchange, String method, String path, byte[] body,
      Map<String, String> params, Map<String, Multipart.Part> files, JsonElement json) {
    this.exchange = exchange;
    this.method = method;
    this.path = path;
    this.body = body;
    this.params = Collections.unmodifiableMap(params);
    this.files = Collections.unmodifiableMap(files);
    this.json = json;
  }

  static Request read(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod().toUpperCase(Locale.US);
    String path = exchange.getRequestURI().getRawPath();
    path = decode((path.startsWith("/") ? path.substring(1) : path).replace("+", "%2B"));
    byte[] body = readAll(exchange.getRequestBody());

    Map<String, String> params = new LinkedHashMap<String, String>();
    Map<String, Multipart.Part> files = new LinkedHashMap<String, Multipart.Part>();
    JsonElement json = null;
    parseForm(exchange.getRequestURI().getRawQuery(), params);

    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
    if (type.startsWith("application/x-www-form-urlencoded")) {
      parseForm(new String(body, "UTF-8"), params);
    } else if (type.startsWith("multipart/form-data")) {
      String boundary = Multipart.headerParam(contentType, "boundary");
      if (boundary != null) {
        List<Multipart.Part> parts = Multipart.parse(body, boundary);
        for (Multipart.Part part : parts) {
          String name = part.name();
          if (name == null) continue;
          boolean isFile = part.filename() != null
              || (part.contentType() != null && !part.contentType().startsWith("text/"));
          if (isFile) {
            if (!files.containsKey(name)) files.put(name, part);
          } else if (!params.containsKey(name)) {
            params.put(name, part.text());
          }
        }
      }
    } else if (type.startsWith("application/json") && body.length > 0) {
      try {
        json = new JsonParser().parse(new String(body, "UTF-8"));
      } catch (JsonSyntaxException e) {
        json = null;
      }
    }
    return new Request(exchange, method, path, body, params, files, json);
  }

  String header(String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  String contentType() {
    return header("Content-Type");
  }

  /** A parameter, or null when it is absent or empty. */
  String param(String name) {
    String value = params.get(name);
    return value == null || value.length() == 0 ? null : value;
  }

  /** An integer parameter; absent gives {@code fallback}, unreadable gives a 400. */
  int intParam(String name, int fallback) {
    String value = param(name);
    if (value == null) return fallback;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new StandInServer.ApiError(400, "Bad request",
          "The " + name + " parameter must be a whole number.");
    }
  }

  boolean boolParam(String name) {
    return "true".equalsIgnoreCase(param(name)) || "1".equals(param(name));
  }

  /** The session token from {@code Authorization: Session <token>}, or null. */
  String sessionToken() {
    String auth = header("Authorization");
    if (auth == null) return null;
    auth = auth.trim();
    if (!auth.regionMatches(true, 0, "Session ", 0, 8)) return null;
    String token = auth.substring(8).trim();
    return token.length() == 0 ? null : token;
  }

  Map<String, String> headers() {
    Map<String, String> all = new LinkedHashMap<String, String>();
    for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
      if (!e.getValue().isEmpty()) all.put(e.getKey(), e.getValue().get(0));
    }
    return all;
  }

  private static void parseForm(String form, Map<String, String> into) {
    if (form == null || form.length() == 0) return;
    for (String pair : form.split("&")) {
      if (pair.length() == 0) continue;
      int eq = pair.indexOf('=');
      String name = decode(eq < 0 ? pair : pair.substring(0, eq));
      String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
      if (!into.containsKey(name)) into.put(name, value);
    }
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    } catch (IllegalArgumentException e) {
      return s;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
