/*
 * Runs background work on a shared pool of four daemon threads, where execute and submit behave
 * the same, and posts work to the main thread through a lazily cached Handler.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A small background pool (execute/submit) and the main-thread handler (post). */
public final class BackgroundExecutor {
    /**
     * A fixed size of four, so extra tasks queue; daemon threads never keep the JVM alive on their
     * own.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "streamhub-bg");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Handler mainHandler;

    private BackgroundExecutor() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static void submit(Runnable task) {
        POOL.execute(task);
    }

    /** Runs the task on the main thread. */
    public static void post(Runnable task) {
        Handler handler = mainHandler;
        // Created on first use, and created again if the cached handler is not bound to the main
        // looper.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
            mainHandler = handler;
        }
        handler.post(task);
    }
}
