package retrofit.http;

import org.apache.http.HttpMessage;

/**
 * Sets the headers that go on every request.
 */
public interface Headers {
    /**
     * Sets the headers on the message. A non-null contentType is added as the Content-Type header.
     */
    void setOn(HttpMessage message, String contentType);
}
