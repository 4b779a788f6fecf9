package retrofit.http;

/** A profiler for HTTP requests. */
public interface HttpProfiler {
  enum Method {
    DELETE, GET, HEAD, POST, PUT
  }

  /**
   * Reports one request's method, URL, request size, elapsed milliseconds and result code.
   */
  void called(Method method, String url, String reqSize, long elapsedMillis, int resultCode);
}
