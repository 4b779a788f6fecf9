package com.squareup.persistent;

/**
 * An object which can be retrieved and stored, synchronously or asynchronously.
 */
public interface Persistent<T> {
    /**
     * Despite the parameter name, this stores any value of type T.
     */
    void setSynchronous(T clientId);
    /**
     * May do file I/O on the calling thread when nothing is cached.
     */
    T getSynchronous();
    /**
     * Persists a given value.
     * @param value The value to persist. For performance reasons, reads and writes of the same file
     *   are not protected relative to each other or to themselves.
     * @param callback The callback with a result or an error.
     */
    void set(T value, AsyncCallback<T> callback);

    /**
     * Loads a persistent value.
     * @param callback The callback with the loaded value or an error.
     */
    void get(AsyncCallback<T> callback);
}
