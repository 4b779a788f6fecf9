/*
 * Builds a multipart/form-data body in memory as pairs of pre-encoded header bytes and bodies,
 * then streams them in order. Both addPart forms go through addBody, which adds the delimiter
 * line. getContentLength must sum exactly what writeTo emits. The boundary is a random UUID, fixed
 * per instance and advertised in the Content-Type set by the constructor.
 */
package retrofit.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EncodingUtils;

import retrofit.io.TypedBytes;

/**
 * A multipart/form-data body. Text parts are UTF-8; a TypedBytes part is sent as a file named
 * after the part, with the extension and content type of its MimeType. The body is written by
 * writeTo(); getContent() is not supported.
 */
final class MultipartEntity extends AbstractHttpEntity {
    private static final byte[] CRLF = { '\r', '\n' };

    /**
     * Declared before closingDelimiter because field initializers run in order; if the two were
     * swapped, the delimiter would be built from a null boundary.
     */
    private final String boundary = UUID.randomUUID().toString();
    private final byte[] closingDelimiter = EncodingUtils.getAsciiBytes("--" + boundary + "--\r\n");
    /** Each part's delimiter line and headers, ending with the blank line. */
    private final List<byte[]> partHeaders = new ArrayList<byte[]>();
    /** Each part's body: a byte[] or a TypedBytes. */
    private final List<Object> partBodies = new ArrayList<Object>();

    MultipartEntity() {
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    void addPart(String name, String value) {
        addBody("Content-Disposition: form-data; name=\"" + name + "\"\r\n",
                EncodingUtils.getBytes(value, "UTF-8"));
    }

    void addPart(String name, TypedBytes value) {
        addBody("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "."
                + value.mimeType().extension() + "\"\r\n"
                + "Content-Type: " + value.mimeType().mimeName() + "\r\n", value);
    }

    /**
     * Parts keep insertion order, and the two lists stay index-aligned because both are appended
     * to only here.
     */
    private void addBody(String headers, Object body) {
        partHeaders.add(
                EncodingUtils.getBytes("--" + boundary + "\r\n" + headers + "\r\n", "UTF-8"));
        partBodies.add(body);
    }

    @Override public long getContentLength() {
        long length = closingDelimiter.length;
        for (int i = 0; i < partHeaders.size(); i++) {
            Object body = partBodies.get(i);
            // Example: one text part named "a" with value "x" counts 84 header bytes (40
            // delimiter, 42 disposition, 2 blank), 1 body byte and 2 for CRLF, plus the 42-byte
            // closing delimiter, for a total of 129.
            length += partHeaders.get(i).length + CRLF.length + (body instanceof TypedBytes
                    ? ((TypedBytes) body).length() : ((byte[]) body).length);
        }
        return length;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < partHeaders.size(); i++) {
            out.write(partHeaders.get(i));
            Object body = partBodies.get(i);
            if (body instanceof TypedBytes) {
                ((TypedBytes) body).writeTo(out);
            } else {
                out.write((byte[]) body);
            }
            out.write(CRLF);
        }
        out.write(closingDelimiter);
        out.flush();
    }

    @Override public InputStream getContent() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reported as repeatable because the parts stay stored and each writeTo writes the stored list
     * again.
     */
    @Override public boolean isRepeatable() {
        return true;
    }

    @Override public boolean isStreaming() {
        return false;
    }
}
