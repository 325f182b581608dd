/*
 * Runs posted work one piece at a time, in the order it was posted, on a single executor thread
 * that the whole app shares through the eager singleton.
 */
package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valmeMex.valmeMex.util.RunnableEx;

/**
 * One background thread that runs posted work in order; a failing piece of work is logged.
 */
public class GenericBackgroundThread {

    private static final GenericBackgroundThread INSTANCE = new GenericBackgroundThread();
    /**
     * A single thread means posted work never runs concurrently and keeps its posting order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private GenericBackgroundThread() {
    }

    public static GenericBackgroundThread getInstance() {
        return INSTANCE;
    }

    public void postWork(final RunnableEx work) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (Exception e) {
                    // The exception is logged and swallowed, so the code that posted the work
                    // never hears of it.
                    Logger.logDebugException("background work failed", e);
                }
            }
        });
    }
}
