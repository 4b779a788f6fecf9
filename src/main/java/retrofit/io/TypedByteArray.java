/*
 * Keeps a byte array and its MIME type as TypedBytes. The array is stored without a copy, so later
 * changes to it show up in length() and writeTo().
 */
package retrofit.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Typed bytes held in memory.
 */
public class TypedByteArray implements TypedBytes {
    private final byte[] bytes;
    private final MimeType mimeType;

    public TypedByteArray(byte[] bytes, MimeType mimeType) {
        this.bytes = bytes;
        this.mimeType = mimeType;
    }

    @Override public MimeType mimeType() {
        return mimeType;
    }

    @Override public long length() {
        return bytes.length;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }
}
