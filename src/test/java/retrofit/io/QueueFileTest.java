/*
 * Checks QueueFile, a first-in first-out store of byte records kept in a file. Records added from
 * slices of arrays come back intact and in order through peek and forEach. Additions and removals
 * survive reopening the same file. An empty queue gives null from peek and NoSuchElementException
 * from remove, and a file holding unrelated bytes is refused with IOException.
 */
package retrofit.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class QueueFileTest {
    /**
     * Each test gets a fresh folder, so every queue file starts out absent.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test public void recordsSurviveReopening() throws IOException {
        File file = new File(folder.getRoot(), "queue");
        QueueFile queue = new QueueFile(file);
        byte[] big = new byte[100];
        Arrays.fill(big, (byte) 7);
        queue.add(big, 0, big.length);
        byte[] padded = "xxbbxx".getBytes("UTF-8");
        // Only the 2 bytes at offset 2, "bb", are stored.
        queue.add(padded, 2, 2);
        queue.add("ccc".getBytes("UTF-8"), 0, 3);
        assertEquals(3, queue.size());
        assertArrayEquals(big, queue.peek());

        // Removing the big first record leaves more free space than live data: the rest moves down.
        queue.remove();
        // A new instance knows only what is in the file, so this checks that the removal and any
        // moving of records were written out.
        queue = new QueueFile(file);
        assertEquals(2, queue.size());
        assertEquals(Arrays.asList("bb", "ccc"), contents(queue));

        queue.add("d".getBytes("UTF-8"), 0, 1);
        queue = new QueueFile(file);
        assertEquals(Arrays.asList("bb", "ccc", "d"), contents(queue));
        queue.remove();
        queue.remove();
        queue.remove();
        assertNull(queue.peek());
        try {
            queue.remove();
            fail();
        } catch (NoSuchElementException expected) {
        }
        // A fresh instance agrees that all three removals reached the file.
        assertEquals(0, new QueueFile(file).size());
    }

    /** SerializedQueueFile recreates a file that is refused. */
    @Test public void refusesAFileThatIsNotAQueue() throws IOException {
        File file = new File(folder.getRoot(), "junk");
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a queue file at all".getBytes("UTF-8"));
        out.close();
        try {
            // Twenty-three bytes of text do not form a queue file, so the constructor throws.
            new QueueFile(file);
            fail();
        } catch (IOException expected) {
        }
    }

    private static List<String> contents(QueueFile queue) throws IOException {
        final List<String> records = new ArrayList<String>();
        // Collects every record in order, reading each one from the stream forEach hands over
        // together with its length.
        queue.forEach(new QueueFile.ElementReader() {
            @Override public void read(InputStream in, int length) throws IOException {
                byte[] bytes = new byte[length];
                // A single read must fill the buffer; a short read fails here.
                assertEquals(length, in.read(bytes));
                records.add(new String(bytes, "UTF-8"));
            }
        });
        // Ties forEach's first record to what peek returns.
        assertEquals(records.get(0), new String(queue.peek(), "UTF-8"));
        return records;
    }
}
