/*
 * Receives progress updates, each reported as a single int.
 */
package retrofit.core;

public interface ProgressListener {
    void hearProgress(int progress);
}
