/*
 * Static helpers to create directories, delete files and copy a stream into a file. Each reports
 * failure in its own way: makeDirectory() throws an exception, delete() returns false, and copy()
 * lets the stream's IOException through.
 */
package retrofit.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers.
 */
public final class Files {
    private Files() {
    }

    /**
     * Creates the directory and any missing parents.
     *
     * @throws IllegalStateException if it does not exist afterwards
     */
    public static void makeDirectory(File directory) {
        // mkdirs() also returns false when the directory already exists, so isDirectory() is
        // checked before failing. A plain file with that name still throws.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Unable to create directory " + directory);
        }
    }

    /** Deletes the file. Returns false if it still exists afterwards. */
    public static boolean delete(File file) {
        // delete() returns false for a file that was never there, and exists() turns that case
        // into success.
        return file.delete() || !file.exists();
    }

    /** Copies the stream to the file, replacing its contents, and closes the stream. */
    public static void copy(InputStream in, File destination) throws IOException {
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output before the input. The input is closed
                // even when opening the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
