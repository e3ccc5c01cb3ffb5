package app.auth;

import java.util.concurrent.Executor;

/**
 * Mode is fixed at construction; only mode 0 runs anything.
 */
public final class DirectExecutor implements Executor {
    public final int mode;

    // Mode 0 runs tasks on the calling thread; other modes drop them
    @Override
    public final void execute(final Runnable runnable) {
        switch (this.mode) {
            case 0: {
                runnable.run();
            }
            default: {}
        }
    }

    private final void discard(final Runnable runnable) {
    }

    public DirectExecutor(final int mode) {
        this.mode = mode;
    }
}
