/*
 * Persists one line of text for PersistentFile.
 */
package com.squareup.persistent;

import com.squareup.health.HealthMonitor;
import com.squareup.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/** A string file */
public class StringFile extends PersistentFile<String> {

    StringFile(File file, HealthMonitor monitor) {
        super(file, monitor);
    }

    @Override protected String read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // An empty file reads as null; anything after the first line break is dropped.
        return reader.readLine();
    }

    @Override protected void write(String value, OutputStream out) throws IOException {
        // Null is written as the bytes of an empty string rather than failing.
        out.write(value != null ? Strings.getBytes(value) : Strings.getBytes(""));
    }

}
