/*
 * Runs each submitted task on one shared cached thread pool, which starts threads when needed and
 * reuses idle ones.
 */
package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolManager {

    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
