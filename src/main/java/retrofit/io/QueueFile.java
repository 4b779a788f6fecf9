/*
 * Stores a first-in, first-out queue of byte arrays in one RandomAccessFile. The constructor loads
 * and checks the header, add() appends at end, peek() and forEach() read from first, and remove()
 * moves first forward and sometimes compacts. Every method seeks the shared file pointer before it
 * reads or writes, so the public methods are synchronized to keep one call's seek and I/O from
 * interleaving with another's. Only the constructor and writeHeader() assign the counters, and
 * writeHeader() does so only after the header is synced.
 */
package retrofit.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

/**
 * A first-in, first-out queue of byte arrays kept in a file, so it survives reopening.
 *
 * <p>The file starts with a header of four ints: a magic number, the element count, the offset of
 * the first element and the offset just past the last one. Each element is an int length followed
 * by that many bytes. A change first writes and syncs any element bytes outside the live region,
 * then writes and syncs the header, so a crash leaves either the old queue or the new one.
 * Removing an element only moves the first offset; when the removed space outgrows the live
 * elements, they are copied down to the front.
 */
public class QueueFile {
    /**
     * Checked on open; a file whose first int differs is rejected as corrupt.
     */
    private static final int MAGIC = 0x51554531;
    private static final int HEADER_LENGTH = 16;

    private final RandomAccessFile raf;
    private int elementCount;
    private int first;
    /**
     * The offset just past the last element. It equals first exactly when the queue is empty,
     * which the constructor checks against elementCount.
     */
    private int end;

    /**
     * Opens the queue in the file, creating the file if it does not exist.
     *
     * @throws IOException if the file cannot be read or is not a valid queue file
     */
    public QueueFile(File file) throws IOException {
        raf = new RandomAccessFile(file, "rw");
        try {
            if (raf.length() == 0) {
                // A new, empty file gets a header with first and end both at 16, meaning no
                // elements.
                writeHeader(0, HEADER_LENGTH, HEADER_LENGTH);
            } else {
                if (raf.length() < HEADER_LENGTH) throw corrupt();
                raf.seek(0);
                int magic = raf.readInt();
                elementCount = raf.readInt();
                first = raf.readInt();
                end = raf.readInt();
                // Rejects offsets inside the header, offsets that run backwards or past the file,
                // and a count that disagrees with emptiness. For example, a count of 2 with first
                // == end fails.
                if (magic != MAGIC || elementCount < 0 || first < HEADER_LENGTH || first > end
                        || end > raf.length() || (elementCount == 0) != (first == end)) {
                    throw corrupt();
                }
            }
        } catch (IOException e) {
            // Closes the file so a failed open keeps no handle, then rethrows.
            raf.close();
            throw e;
        }
    }

    /** The number of elements. */
    public synchronized int size() {
        return elementCount;
    }

    /** Adds count bytes of data, starting at offset, as an element at the end of the queue. */
    public synchronized void add(byte[] data, int offset, int count) throws IOException {
        // The new element goes past end, outside the live region, and is synced before the header
        // claims it. Example: with end 16 and count 5, this writes 9 bytes and the new end is 25.
        raf.seek(end);
        raf.writeInt(count);
        raf.write(data, offset, count);
        raf.getFD().sync();
        writeHeader(elementCount + 1, first, end + 4 + count);
    }

    /** Returns a copy of the first element, or null if the queue is empty. */
    public synchronized byte[] peek() throws IOException {
        if (elementCount == 0) return null;
        return readElement(first);
    }

    /**
     * Removes the first element.
     *
     * @throws NoSuchElementException if the queue is empty
     */
    public synchronized void remove() throws IOException {
        if (elementCount == 0) throw new NoSuchElementException();
        // Removing the last element resets the file to the bare header, so its space is reclaimed
        // at once.
        if (elementCount == 1) {
            writeHeader(0, HEADER_LENGTH, HEADER_LENGTH);
            raf.setLength(HEADER_LENGTH);
            return;
        }
        // Moving first in the header turns the removed bytes into dead space before any copying.
        // Example: first 16 and a 10-byte element give a new first of 30.
        writeHeader(elementCount - 1, first + 4 + readLength(first), end);
        // The bytes of the remaining elements, including their length prefixes.
        int live = end - first;
        // Example: first 100 and end 120 give dead space 84 and live 20. Since 84 > 20, the 20
        // bytes move to offset 16 and the file shrinks to 36.
        if (first - HEADER_LENGTH > live) {
            // The live elements fit in the removed space before them, so copying them to the
            // front does not overwrite them until the header points there.
            byte[] buffer = new byte[live];
            raf.seek(first);
            raf.readFully(buffer);
            raf.seek(HEADER_LENGTH);
            raf.write(buffer);
            raf.getFD().sync();
            // elementCount is the field already lowered by the first writeHeader(), so only the
            // offsets change here.
            writeHeader(elementCount, HEADER_LENGTH, HEADER_LENGTH + live);
            raf.setLength(HEADER_LENGTH + live);
        }
    }

    /** Reads the elements, from first to last. */
    public synchronized void forEach(ElementReader reader) throws IOException {
        // Each readElement() seeks on its own, so position is kept separately and advanced by 4
        // plus the element length. Each reader gets its own in-memory copy.
        int position = first;
        for (int i = 0; i < elementCount; i++) {
            byte[] element = readElement(position);
            reader.read(new ByteArrayInputStream(element), element.length);
            position += 4 + element.length;
        }
    }

    private int readLength(int position) throws IOException {
        raf.seek(position);
        int length = raf.readInt();
        // Fails on a negative length or one that would run past end. On success the file pointer
        // sits just after the length int.
        if (length < 0 || position + 4 + length > end) throw corrupt();
        return length;
    }

    private byte[] readElement(int position) throws IOException {
        // readLength() leaves the pointer at the element's first byte, so readFully() reads
        // exactly its bytes.
        byte[] element = new byte[readLength(position)];
        raf.readFully(element);
        return element;
    }

    private void writeHeader(int elementCount, int first, int end) throws IOException {
        // The header is written with a single write and synced before the fields change, so memory
        // never runs ahead of the file.
        byte[] header = new byte[HEADER_LENGTH];
        putInt(header, 0, MAGIC);
        putInt(header, 4, elementCount);
        putInt(header, 8, first);
        putInt(header, 12, end);
        raf.seek(0);
        raf.write(header);
        raf.getFD().sync();
        this.elementCount = elementCount;
        this.first = first;
        this.end = end;
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        // Big-endian order, the same order RandomAccessFile.readInt() uses when the constructor
        // loads the header.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    private static IOException corrupt() {
        return new IOException("Not a valid queue file.");
    }

    /** Reads one element of the queue. */
    public interface ElementReader {
        /** The stream yields exactly the element's length bytes. */
        void read(InputStream in, int length) throws IOException;
    }
}
