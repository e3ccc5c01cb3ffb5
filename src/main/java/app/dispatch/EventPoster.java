/*
 * Forwards decoder-counter and video-size events to an analytics collector by posting JobTask
 * cases 0 and 27 to a handler, so the collector is called on that handler's thread. If the handler
 * is null, the event is dropped after the lock step.
 */
package app.dispatch;

import android.os.Handler;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;

public final class EventPoster {
    public final Handler handler;
    public final AnalyticsCollector sink;
    public EventPoster(Handler handler, AnalyticsCollector sink) { this.handler = handler; this.sink = sink; }

    public void postEvent(DecoderCounters event) {
        // The empty lock is taken on the calling thread before posting, matching JobTask case 0.
        synchronized (event) {
        }

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new JobTask(this, event, 0));
        }
    }

    public void postFormat(VideoSize format) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new JobTask(this, format, 27));
        }
    }
}
