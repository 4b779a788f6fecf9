package com.squareup.persistent;

/**
 * Receives the result of local asynchronous work, such as a file read or write: exactly one of
 * the two methods is called.
 */
public interface AsyncCallback<T> {
    /** Called with the result, which may be null. */
    void onSuccess(T result);

    /** Called with the cause of the failure, which may be null. */
    void onError(Throwable e);
}
