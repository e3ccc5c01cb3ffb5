/*
 * Runnable chosen by kind: kind 0 reads ImageLoader.mainHandler, and every other kind returns at
 * once. The private reset method is empty.
 */
package app.ui;

import android.os.Handler;

public final class HandlerTask implements Runnable {
    public final int kind;

    public HandlerTask(int kind) {
        this.kind = kind;
    }

    private void reset() {
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Handler handler = ImageLoader.mainHandler;
                // reading the field initializes ImageLoader
                return;
            }
            default: {
                return;
            }
        }
    }
}
