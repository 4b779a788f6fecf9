/*
 * Points at a file on disk and its MIME type. length() and writeTo() read the file each time they
 * are called, so they always see its current contents. moveTo() puts the file at another
 * TypedFile's path.
 */
package retrofit.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Typed bytes held in a file. Serializable, so it can be kept in a Bundle or a queued task; only
 * the path and the type are kept, not the contents.
 */
public class TypedFile implements TypedBytes, Serializable {
    private static final long serialVersionUID = 0L;

    private final File file;
    private final MimeType mimeType;

    public TypedFile(File file, MimeType mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public File file() {
        return file;
    }

    @Override public MimeType mimeType() {
        return mimeType;
    }

    /** The file's length, 0 if it does not exist. */
    @Override public long length() {
        return file.length();
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        // A new stream is opened for each call and closed in finally. The caller owns out, and it
        // stays open.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Moves this file to the destination's file: renames it, or copies it and deletes this one
     * when renaming fails (for example across file systems).
     */
    public void moveTo(TypedFile destination) throws IOException {
        // Files.copy() closes the input stream it is given, so no stream is left open here.
        if (!file.renameTo(destination.file())) {
            Files.copy(new FileInputStream(file), destination.file());
            Files.delete(file);
        }
    }

    @Override public String toString() {
        return file.getAbsolutePath() + " (" + mimeType + ")";
    }
}
