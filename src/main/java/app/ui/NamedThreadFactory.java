/*
 * Creates threads whose name and priority depend on kind. Kinds 0 and 1 get their own names at
 * priority 4, one below Thread.NORM_PRIORITY. Any other kind gets the third name at the priority
 * inherited from the creating thread.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread;
        switch (this.kind) {
            case 0:
                thread = new Thread(r, "streamhub-disk");
                thread.setPriority(4);
                return thread;
            case 1:
                thread = new Thread(r, "streamhub-plans");
                thread.setPriority(4);
                return thread;
            default:
                thread = new Thread(r, "ExoPlayer:AudioTrackReleaseThread");
                return thread;
        }
    }
}
