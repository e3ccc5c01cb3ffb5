/*
 * Media3 renderer for the metadata track. It reads samples, decodes them with decoders from the
 * default factory, flattens wrapped entries and passes each result to the MetadataOutput once
 * playback reaches its time. It holds at most one decoded item in pendingMetadata. Each render
 * pass reads a sample when nothing is held and publishes the held item when it is due, and it
 * loops until a pass publishes nothing. Times are kept relative to the offset set in
 * onStreamChanged. Delivery goes through a Handler on the given looper when one exists.
 */
package player.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    public final MetadataOutput output;
    public final Handler handler;
    public final MetadataDecoderFactory decoderFactory;
    public final MetadataInputBuffer buffer;
    /**
     * inputEnded is set when the end-of-stream buffer is read, and outputEnded once that has
     * happened and nothing is held. Both are cleared on a position reset.
     */
    public boolean inputEnded;
    public boolean outputEnded;
    public long offsetUs;
    public Metadata pendingMetadata;
    /**
     * Holds the subsampleOffsetUs of the last format read, which is copied into each sample buffer
     * before decoding.
     */
    public long lastSampleTimeUs;
    public MetadataDecoder decoder;

    public MetadataRenderer(MetadataOutput output, Looper looper) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        // With a null looper there is no handler, so render publishes synchronously inside the
        // render loop.
        this.handler = looper == null ? null : new Handler(looper, this);
        this.decoderFactory = MetadataDecoderFactory.DEFAULT;
        this.buffer = new MetadataInputBuffer();
        // This sentinel marks the offset as unset. adjustTimestamp asserts the offset has been set
        // by onStreamChanged before it is used.
        this.offsetUs = C.TIME_UNSET;
    }

    @Override
    public int supportsFormat(Format format) {
        if (this.decoderFactory.supportsFormat(format)) {
            // A format the factory can decode counts as handled only without DRM and reports
            // unsupported DRM otherwise. Formats it cannot decode report an unsupported type.
            return RendererCapabilities.create(format.cryptoType == C.CRYPTO_TYPE_NONE ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM, 0, 0, 0);
        }
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0);
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public boolean isReady() {
        // Always true, so this renderer never holds up playback readiness.
        return true;
    }

    @Override
    public boolean isEnded() {
        return this.outputEnded;
    }

    @Override
    public void onDisabled() {
        // This drops the held item and the decoder and unsets the offset, so onStreamChanged must
        // run again before render or adjustTimestamp.
        this.pendingMetadata = null;
        this.decoder = null;
        this.offsetUs = C.TIME_UNSET;
    }

    @Override
    public void onPositionReset(long positionUs, boolean joining) {
        // The held item is dropped and the end flags cleared, so reading starts again from the new
        // position.
        this.pendingMetadata = null;
        this.inputEnded = false;
        this.outputEnded = false;
    }

    @Override
    public void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        // The decoder is chosen from the first format only.
        this.decoder = this.decoderFactory.createDecoder(formats[0]);
        Metadata metadata = this.pendingMetadata;
        if (metadata != null) {
            // Rebases held metadata from the old offset to the new one, keeping its absolute time.
            // Example: old offset 1000 and time 500 (absolute 1500) with new offset 1200 give 300.
            long shiftedTimestampUs = (this.offsetUs + metadata.presentationTimeUs) - offsetUs;
            if (shiftedTimestampUs != metadata.presentationTimeUs) {
                metadata = metadata.copyWithPresentationTimeUs(shiftedTimestampUs);
            }
            this.pendingMetadata = metadata;
        }
        this.offsetUs = offsetUs;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        boolean publishedOrBuffered = true;
        while (publishedOrBuffered) {
            if (!this.inputEnded && this.pendingMetadata == null) {
                MetadataInputBuffer buffer = this.buffer;
                buffer.clear();
                FormatHolder formatHolder = getFormatHolder();
                formatHolder.clear();
                // Any other result, such as nothing read, leaves nothing held, so the loop ends
                // below.
                int result = readSource(formatHolder, buffer, 0);
                if (result == C.RESULT_BUFFER_READ) {
                    if (buffer.isEndOfStream()) {
                        this.inputEnded = true;
                    } else if (buffer.timeUs >= getLastResetPositionUs()) {
                        buffer.subsampleOffsetUs = this.lastSampleTimeUs;
                        buffer.flip();
                        Metadata metadata = this.decoder.decode(buffer);
                        if (metadata != null) {
                            ArrayList<Metadata.Entry> decodedEntries = new ArrayList<>(metadata.length());
                            decodeMetadata(metadata, decodedEntries);
                            // When unwrapping leaves no entries, nothing is held. This render call
                            // then ends, and the next sample is read on a later call.
                            if (!decodedEntries.isEmpty()) {
                                // Converts the sample time to the same offset-relative units used
                                // for the position check below.
                                this.pendingMetadata = new Metadata(adjustTimestamp(buffer.timeUs), decodedEntries);
                            }
                        }
                    }
                } else if (result == C.RESULT_FORMAT_READ) {
                    // On -5 the holder carries a format; its subsampleOffsetUs is copied into each
                    // later sample buffer.
                    Format format = formatHolder.format;
                    format.getClass();
                    this.lastSampleTimeUs = format.subsampleOffsetUs;
                }
            }
            Metadata metadata = this.pendingMetadata;
            // Both sides are offset-relative. Example: offset 1000 and position 1600 give 600, so
            // a held item at 500 is published, while one at 700 waits.
            if (metadata == null || metadata.presentationTimeUs > adjustTimestamp(positionUs)) {
                publishedOrBuffered = false;
            } else {
                Handler handler = this.handler;
                if (handler != null) {
                    // Sent as message 1, so handleMessage publishes it on the handler's looper
                    // thread rather than inside render.
                    handler.obtainMessage(1, metadata).sendToTarget();
                } else {
                    publishMetadata(metadata);
                }
                // Clearing the item lets the next pass read another sample, and the loop goes on
                // as long as each pass publishes.
                this.pendingMetadata = null;
                publishedOrBuffered = true;
            }
            // The renderer ends only after the last held item has been published, since end of
            // input alone is not enough.
            if (this.inputEnded && this.pendingMetadata == null) {
                this.outputEnded = true;
            }
        }
    }

    /**
     * Only message 1, sent by render, is expected; any other what throws.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                publishMetadata((Metadata) msg.obj);
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Hands the metadata to the output, which merges it into the player's media metadata and
     * notifies the player's listeners.
     */
    public final void publishMetadata(Metadata metadata) {
        this.output.onMetadata(metadata);
    }

    /**
     * Flattens wrapped metadata recursively. Entries with no wrapped format, or a format the
     * factory cannot decode, are kept as they are. Other entries are decoded and their results are
     * unwrapped again. This reuses this.buffer, which render has already decoded from.
     */
    public final void decodeMetadata(Metadata metadata, ArrayList<Metadata.Entry> decodedEntries) {
        for (int i = 0; i < metadata.length(); i++) {
            Format wrappedMetadataFormat = metadata.get(i).getWrappedMetadataFormat();
            if (wrappedMetadataFormat == null || !this.decoderFactory.supportsFormat(wrappedMetadataFormat)) {
                decodedEntries.add(metadata.get(i));
            } else {
                MetadataDecoder decoder = this.decoderFactory.createDecoder(wrappedMetadataFormat);
                byte[] wrappedMetadataBytes = metadata.get(i).getWrappedMetadataBytes();
                wrappedMetadataBytes.getClass();
                MetadataInputBuffer buffer = this.buffer;
                buffer.clear();
                buffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
                buffer.data.put(wrappedMetadataBytes);
                buffer.flip();
                Metadata decodedMetadata = decoder.decode(this.buffer);
                if (decodedMetadata != null) {
                    decodeMetadata(decodedMetadata, decodedEntries);
                }
            }
        }
    }

    public final long adjustTimestamp(long timeUs) {
        // Both the time and the offset must be set, and the offset only is by onStreamChanged.
        // Example: offset 1,000,000 and time 1,250,000 give 250,000.
        Assertions.checkState(timeUs != C.TIME_UNSET);
        Assertions.checkState(this.offsetUs != C.TIME_UNSET);
        return timeUs - this.offsetUs;
    }
}
