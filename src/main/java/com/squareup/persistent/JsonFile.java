/*
 * Stores a value of type T as JSON through the shared Gson instance; PersistentFile calls read and
 * write here and owns caching, threading and error reporting.
 */
package com.squareup.persistent;

import com.squareup.health.HealthMonitor;
import com.squareup.server.GsonProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/** A JSON-serialized file that lazily loads its contents. */
public class JsonFile<T> extends PersistentFile<T> {
    private Class<? extends T> type;

    public JsonFile(File file, Class<? extends T> type, HealthMonitor monitor) {
        super(file, monitor);
        this.type = type;
    }

    @Override protected T read(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is);
        return GsonProvider.gson().fromJson(reader, type);
    }

    @Override protected void write(T value, OutputStream os) throws IOException {
        // Encodes with the platform default charset, as does the reader in read.
        os.write(GsonProvider.gson().toJson(value).getBytes());
    }
}
