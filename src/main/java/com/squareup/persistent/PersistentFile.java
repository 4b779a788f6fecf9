package com.squareup.persistent;

import android.os.Handler;

import com.squareup.health.HealthMonitor;
import com.squareup.health.SquareFileException;
import com.squareup.logging.SquareLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.io.Files;

/** Base persistent file of type T, caching the last value read or written. */
public abstract class PersistentFile<T> extends FileTask<T> implements Persistent<T> {
    protected final File file;
    protected T value;
    protected final HealthMonitor monitor;

    protected PersistentFile(File file, HealthMonitor monitor) {
        this.file = file;
        this.monitor = monitor;
        // A file with no parent path needs no directory created.
        File parentFile = file.getParentFile();
        if (parentFile != null)
            Files.makeDirectory(parentFile);
    }

    /** Writes the value to the file on the current thread and caches it. */
    public void setSynchronous(T value) {
        try {
            writeToFile(value);
        } catch (IOException ex) {
            // IOException is reported to the monitor, not thrown; set() calls writeToFile
            // directly, so its catch block sees write failures as well.
            monitor.handleFileException(new SquareFileException(file,
                    "Problem writing value to PersistentFile: " + value, ex));
        }
    }

    private void writeToFile(T value) throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        try {
            write(value, out);
            // Forces the data to storage before the value is cached, so the cache never holds
            // a value whose write failed.
            out.getChannel().force(false);
            this.value = value;
        } finally {
            out.close();
        }
    }

    /**
     * This is synchronous and will do file I/O if the value is not in memory.
     * @return The cached value, or the value loaded from file, or null.
     */
    public final T getSynchronous() {
        try {
            // A cached null is indistinguishable from "not loaded", so a null value always goes
            // back to the file.
            return value != null ? value : loadFromFile();
        } catch (IOException ex) {
            monitor.handleFileException(new SquareFileException(file, "Problem reading PersistentFile", ex));
            return null;
        }
    }

    private T loadFromFile() throws IOException {
        // A missing file reads as null, not an error.
        if (!file.exists())
            return null;

        InputStream in = new BufferedInputStream(new FileInputStream(file), 128);
        try {
            // Loading also fills the cache, so later gets skip the file.
            return value = read(in);
        } finally {
            in.close();
        }
    }

    /** Caches the value and writes it to the file on the file thread. */
    public void set(final T value, final AsyncCallback<T> callback) {
        // Cached before the write runs, so an immediate get sees the new value even if the write
        // later fails.
        this.value = value;
        final Handler handler = getCallbackHandlerForMainThread(callback);
        Runnable save = new Runnable() {
            @Override public void run() {
                try {
                    writeToFile(value);
                    if (callback != null)
                        successMainThread(callback, handler, value);
                } catch (Throwable cause) {
                    // On failure the cache is cleared and the file deleted so neither holds a
                    // half-written value.
                    PersistentFile.this.value = null;
                    if (!Files.delete(file))
                        SquareLog.warning("Failed to delete %s.", file);
                    SquareFileException sfe = new SquareFileException(file,
                        "Unable to write " + value + " to " + file, cause);
                    // The callback gets the error only if the monitor did not handle it.
                    if (!monitor.handleFileException(sfe)) {
                        errorMainThread(callback, handler, sfe);
                    }
                }
            }
        };
        runOnFileThread(save);
    }

    /**
     * Returns the cached value directly, or loads it from file on the file thread.
     */
    public void get(final AsyncCallback<T> callback) {
        if (value != null) {
            // With a cached value the callback runs on the calling thread, not through the
            // main-thread handler.
            callback.onSuccess(value);
        } else {
            final Handler handler = getCallbackHandlerForMainThread(callback);
            Runnable load = new Runnable() {
                @Override public void run() {
                    try {
                        // A missing file yields a null success, not an error.
                        T v = loadFromFile();
                        if (callback != null)
                            successMainThread(callback, handler, v);
                    } catch (IOException cause) {
                        SquareFileException ex = new SquareFileException(file,
                            "Unable to read value", cause);
                        if (!monitor.handleFileException(ex)) {
                            errorMainThread(callback, handler, ex);
                        }
                    }
                }
            };
            runOnFileThread(load);
        }
    }

    protected abstract T read(InputStream in) throws IOException;

    protected abstract void write(T value, OutputStream out) throws IOException;
}
