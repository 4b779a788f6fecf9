/*
 * Keeps a queue of Java-serialized items in a QueueFile, one record per item. add serializes into
 * a reused buffer, appends the bytes, asks the starter to start its service and tells the
 * listener. peek deserializes the head record, and remove drops it. Every IOException is wrapped
 * in a SquareFileException and passed to the HealthMonitor, and it is rethrown when the monitor
 * does not handle it. setListener first replays every stored entry as an onAdd.
 */
package com.squareup.queue;

import com.squareup.common.ExposedByteArrayStream;
import com.squareup.common.Startable;
import com.squareup.health.HealthMonitor;
import com.squareup.health.SquareFileException;
import com.squareup.logging.SquareLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import retrofit.io.QueueFile;

/**
 * Stores a queue of serializable entries in a file.
 *
 */
public class SerializedQueueFile<T extends Serializable> implements SerializedQueue<T> {
  private final File file;
  private final QueueFile queueFile;
  private final Startable serviceStarter;
  /**
   * This buffer is reset by each serialize call, so its contents are only valid for the add that
   * filled it.
   */
  private final ExposedByteArrayStream bytes = new ExposedByteArrayStream();
  private final HealthMonitor monitor;
  private Listener<T> listener;

  public SerializedQueueFile(File file, Startable serviceStarter, HealthMonitor monitor)
      throws IOException {
    this.file = file;
    this.serviceStarter = serviceStarter;
    this.monitor = monitor;

    QueueFile tempFile;
    // If the file cannot be opened as a QueueFile, it is deleted and recreated empty, which
    // discards its entries. If the delete fails, the error is reported and thrown out of the
    // constructor.
    try {
      tempFile = new QueueFile(file);
    } catch (IOException e) {
      if (!file.delete()) {
        SquareFileException sfe =
            new SquareFileException(file, "failed to recreate corrupt QueueFile", e);
        monitor.handleFileException(sfe);
        throw sfe;
      }
      tempFile = new QueueFile(file);
    }
    queueFile = tempFile;
  }

  @Override public int size() {
    return queueFile.size();
  }

  @Override public void add(T entry) {
    try {
      serialize(entry, bytes);
      // Only the first size() bytes of the buffer are written, because the buffer can be longer
      // than the serialized entry.
      queueFile.add(bytes.getBuffer(), 0, bytes.size());
      // The starter is optional. When present, every successful add asks it to start processing.
      if (serviceStarter != null) {
        serviceStarter.start();
      }
      if (listener != null) {
        listener.onAdd(entry);
      }
      SquareLog.debug("Enqueued %s.", entry);
    } catch (IOException e) {
      SquareFileException sfe = new SquareFileException(file, "Failed to add entry", e);
      // When the monitor reports the exception as handled, add returns normally even though the
      // entry was not stored.
      if (!monitor.handleFileException(sfe)) throw sfe;
    }
  }

  @Override public T peek() {
    T item = null;
    try {
      byte[] next = queueFile.peek();
      // An empty queue yields null. An error that the monitor handles also yields null.
      if (next != null) item = deserialize(next);
    } catch (IOException e) {
      SquareFileException sfe = new SquareFileException(file, "Failed to peek", e);
      if (!monitor.handleFileException(sfe)) throw sfe;
    }
    return item;
  }

  @Override public void remove() {
    try {
      queueFile.remove();
      if (listener != null) {
        listener.onRemove();
      }
    } catch (IOException e) {
      SquareFileException sfe = new SquareFileException(file, "Failed to remove", e);
      if (!monitor.handleFileException(sfe)) throw sfe;
    }
  }

  @SuppressWarnings("unchecked")
  private T deserialize(InputStream in) throws IOException {
    ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in, 1024));
    try {
      // A stored class that cannot be loaded raises an AssertionError. That error is unchecked, so
      // it escapes the IOException handling in peek and setListener.
      return (T) oin.readUnshared();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  private T deserialize(byte[] bytes) throws IOException {
    return deserialize(new ByteArrayInputStream(bytes));
  }

  void serialize(T task, ExposedByteArrayStream bytes) throws IOException {
    // The buffer is reset first, so each record holds exactly one complete object stream, header
    // included, that deserialize can read on its own.
    bytes.reset();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeUnshared(task);
    out.close();
  }

  /**
   * Existing entries are replayed to the listener before it is registered, so it sees the whole
   * current contents followed by later changes. If iteration fails, the error goes to the monitor
   * and the listener is not set.
   */
  @Override public void setListener(final Listener<T> listener) {
    try {
      queueFile.forEach(new QueueFile.ElementReader() {
        @Override public void read(InputStream in, int length) throws IOException {
          listener.onAdd(deserialize(in));
        }
      });
      this.listener = listener;
    } catch (IOException e) {
      monitor.handleFileException(
          new SquareFileException(file, "Unable to iterate over QueueFile contents.", e));
    }
  }
}
