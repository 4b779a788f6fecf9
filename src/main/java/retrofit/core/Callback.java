/*
 * Receives the result of a call: the data on success, or one of five kinds of failure.
 */
package retrofit.core;

public interface Callback<T> {
    void call(T data);
    void clientError(T body, int code);
    void unexpectedError(Throwable e);
    void serverError(String message, int code);
    void networkError();
    void sessionExpired();
}
