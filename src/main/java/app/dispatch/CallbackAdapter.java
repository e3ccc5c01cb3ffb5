package app.dispatch;

import app.ui.TourOverlay;

import android.view.View;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.extractor.FlacStreamMetadata;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

/** Serves several callback interfaces; {@code kind} picks the listener event that {@code invoke} sends. */
public final class CallbackAdapter implements androidx.core.view.OnApplyWindowInsetsListener, Consumer<Object>, ListenerSet.Event<Object> {

  /**
   * Only invoke reads kind; every other method casts target regardless of it.
   */
  public final int kind;

  public final Object target;

  public CallbackAdapter(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /** A FLAC seek timestamp converter (BinarySearchSeeker's, which only its subclasses see). */
  public long timeUsToTargetTime(long timeUs) {
    FlacStreamMetadata streamMetadata = (FlacStreamMetadata) target;
    // Scales by sampleRate over 1,000,000, then clamps to 0 and totalSamples-1. For example,
    // 2,500,000 with sampleRate 48000 gives 120000.
    return Util.constrainValue(timeUs * streamMetadata.sampleRate / 1000000L, 0L, streamMetadata.totalSamples - 1L);
  }

  @Override
  public void accept(Object element) {
    ImmutableList.Builder<Object> builder = (ImmutableList.Builder<Object>) this.target;
    builder.add(element);
  }

  @Override
  public void invoke(Object listener) {
    // Kinds 15 to 19 and any unlisted kind do nothing.
    switch(this.kind) {
      case 9:
        ((Player.Listener)listener).onMediaMetadataChanged((MediaMetadata)this.target);
       return;
      case 11:
        ((Player.Listener)listener).onCues((CueGroup)this.target);
     return;
      case 12:
        ((Player.Listener)listener).onMediaMetadataChanged(((Player)this.target).getMediaMetadata());
    return;
      case 13:
        ((Player.Listener)listener).onMetadata((Metadata)this.target);
   return;
      case 14:
        ((Player.Listener)listener).onCues((List)this.target);
    return;
      default:
        return;
    }
  }

  @Override
  public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
    TourOverlay overlay = (TourOverlay) this.target;
    // The insets are returned unchanged, so they are not consumed.
    androidx.core.graphics.Insets sysbars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
    overlay.topLimitPx = sysbars.top;
    overlay.bottomLimitPx = sysbars.bottom;
    return insets;
  }

  /**
   * Only target is kept, under kind 18.
   */
  public CallbackAdapter(AnalyticsListener.EventTime event, LoadEventInfo info, MediaLoadData target, IOException error, boolean flag) {
    kind = 18;
    this.target = target;
  }

  public CallbackAdapter(AnalyticsListener.EventTime event, Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  public CallbackAdapter(AnalyticsListener.EventTime event, Object target, long time) {
    // Kind 19 has no case in invoke, so invoke does nothing for this instance.
    kind = 19;
    this.target = target;
  }
}
