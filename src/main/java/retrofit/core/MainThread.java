/*
 * An Executor that can also run tasks after a delay, run them synchronously, or cancel them.
 */
package retrofit.core;

import java.util.concurrent.Executor;

public interface MainThread extends Executor {
    void executeDelayed(final Runnable r, long delay);

    void executeSynchronously(Runnable r);

    void cancel(Runnable r);
}
