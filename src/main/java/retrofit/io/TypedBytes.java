/*
 * Lets multipart code write a file part without knowing whether its bytes are in memory or in a
 * file.
 */
package retrofit.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes with a MIME type, sent as a file part of a multipart request.
 */
public interface TypedBytes {
    MimeType mimeType();

    /** The number of bytes writeTo() writes. */
    long length();

    void writeTo(OutputStream out) throws IOException;
}
