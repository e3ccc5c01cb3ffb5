package player.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import G.a_2;
import r.B_2;
import r.C_2;
import r.D_2;
import r.E_2;
import r.p_2;
import u.k_2;
import y.e_2;
import y.w_2;
import y.z_2;

/**
 * Decodes metadata samples and publishes them when playback reaches their time. Publishing goes
 * through a Handler on the given looper, or runs directly on the calling thread when no looper is
 * given.
 */
public final class MetadataRenderer extends e_2 implements Handler.Callback {
    public final w_2 input;
    public final Handler handler;
    public final a_2 decoderFactory;
    public final Z.a_2 buffer;
    public boolean inputEnded;
    public boolean outputEnded;
    public long offsetUs;
    public E_2 pendingMetadata;
    public long lastSampleTimeUs;
    public Y0.a_2 decoder;

    public MetadataRenderer(w_2 input, Looper looper) {
        super(5);
        this.input = input;
        // With a null looper there is no handler, so z publishes synchronously inside the render
        // loop.
        this.handler = looper == null ? null : new Handler(looper, this);
        this.decoderFactory = a_2.a;
        this.buffer = new Z.a_2(1);
        // This sentinel marks the offset as unset. adjustTimestamp asserts the offset has been set
        // by x before it is used.
        this.offsetUs = -9223372036854775807L;
    }

    @Override
    public int D(p_2 format) {
        if (this.decoderFactory.b(format)) {
            return f(format.L == 0 ? 4 : 2, 0, 0, 0);
        }
        return f(0, 0, 0, 0);
    }

    @Override
    public String l() {
        return "MetadataRenderer";
    }

    @Override
    public boolean p() {
        return true;
    }

    @Override
    public boolean n() {
        return this.outputEnded;
    }

    @Override
    public void q() {
        this.pendingMetadata = null;
        this.decoder = null;
        this.offsetUs = -9223372036854775807L;
    }

    @Override
    public void s(long positionUs, boolean joining) {
        this.pendingMetadata = null;
        this.inputEnded = false;
        this.outputEnded = false;
    }

    @Override
    public void x(p_2[] formats, long startPositionUs, long offsetUs, I.B_2 mediaPeriodId) {
        this.decoder = this.decoderFactory.a(formats[0]);
        E_2 metadata = this.pendingMetadata;
        if (metadata != null) {
            // Rebases held metadata from the old offset to the new one, keeping its absolute time.
            // Example: old offset 1000 and h 500 (absolute 1500) with new offset 1200 give 300.
            long shiftedTimestampUs = (this.offsetUs + metadata.h) - offsetUs;
            if (shiftedTimestampUs != metadata.h) {
                metadata = new E_2(shiftedTimestampUs, metadata.g);
            }
            this.pendingMetadata = metadata;
        }
        this.offsetUs = offsetUs;
    }

    @Override
    public void z(long positionUs, long elapsedRealtimeUs) {
        boolean publishedOrBuffered = true;
        // Publishes every held entry that is due at positionUs, reading at most one new sample per
        // pass. Stops when nothing is held or the held entry is still in the future.
        while (publishedOrBuffered) {
            // A new sample is read only while nothing is held, so at most one decoded entry waits
            // at a time.
            if (!this.inputEnded && this.pendingMetadata == null) {
                Z.a_2 buffer = this.buffer;
                buffer.e();
                A.z_2 formatHolder = this.i;
                formatHolder.E();
                int result = y(formatHolder, buffer, 0);
                if (result == -4) {
                    if (buffer.d(4)) {
                        this.inputEnded = true;
                    } else if (buffer.m >= r_3) {
                        buffer.p = this.lastSampleTimeUs;
                        buffer.j();
                        Y0.a_2 decoder = this.decoder;
                        E_2 metadata = decoder.x(buffer);
                        if (metadata != null) {
                            ArrayList<D_2> decodedEntries = new ArrayList<>(metadata.g.length);
                            decodeMetadata(metadata, decodedEntries);
                            // A sample that decodes to no entries is not held, so nothing is
                            // published for it.
                            if (!decodedEntries.isEmpty()) {
                                this.pendingMetadata = new E_2(adjustTimestamp(buffer.m), (D_2[]) decodedEntries.toArray(new D_2[0]));
                            }
                        }
                    }
                } else if (result == -5) {
                    // On -5 the holder carries a format; its s value is copied into each later
                    // sample buffer.
                    p_2 format = (p_2) formatHolder.i;
                    format.getClass();
                    this.lastSampleTimeUs = format.s;
                }
            }
            E_2 metadata = this.pendingMetadata;
            // An entry is due when its rebased time is at or before the rebased playback position.
            if (metadata == null || metadata.h > adjustTimestamp(positionUs)) {
                publishedOrBuffered = false;
            } else {
                E_2 metadata2 = this.pendingMetadata;
                Handler handler = this.handler;
                if (handler != null) {
                    handler.obtainMessage(1, metadata2).sendToTarget();
                } else {
                    publishMetadata(metadata2);
                }
                this.pendingMetadata = null;
                publishedOrBuffered = true;
            }
            // Output ends only after input has ended and the last held entry has been published.
            if (this.inputEnded && this.pendingMetadata == null) {
                this.outputEnded = true;
            }
        }
    }

    /**
     * Only message 1, sent by z, is expected; any other what throws.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                publishMetadata((E_2) msg.obj);
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Applies every entry to a builder taken from f0 and stores the result back in f0. Event 14
     * fires only when p() differs from O; event 28 always fires, then b() is called.
     */
    public final void publishMetadata(E_2 metadata) {
        w_2 playerHolder = this.input;
        z_2 playerController = playerHolder.a;
        B_2 mediaMetadataBuilder = playerController.f0.a();
        for (D_2 entry : metadata.g) {
            entry.b(mediaMetadataBuilder);
        }
        playerController.f0 = new C_2(mediaMetadataBuilder);
        C_2 mediaMetadata = playerController.p();
        if (!mediaMetadata.equals(playerController.O)) {
            playerController.O = mediaMetadata;
            playerController.l.c(14, new A.C_2(12, playerHolder));
        }
        playerController.l.c(28, new A.C_2(13, metadata));
        playerController.l.b();
    }

    /**
     * Flattens wrapped metadata recursively. Entries with no wrapped format, or a format the
     * factory cannot decode, are kept as they are. Other entries are decoded and their results are
     * unwrapped again. This reuses this.buffer, which z has already decoded from.
     */
    public final void decodeMetadata(E_2 metadata, ArrayList<D_2> decodedEntries) {
        for (int i = 0; i < metadata.g.length; i++) {
            p_2 wrappedMetadataFormat = metadata.g[i].c();
            if (wrappedMetadataFormat == null || !this.decoderFactory.b(wrappedMetadataFormat)) {
                decodedEntries.add(metadata.g[i]);
            } else {
                Y0.a_2 decoder = this.decoderFactory.a(wrappedMetadataFormat);
                byte[] wrappedMetadataBytes = metadata.g[i].a();
                // An entry that reports a wrapped format but has no bytes throws here.
                wrappedMetadataBytes.getClass();
                Z.a_2 buffer = this.buffer;
                buffer.e();
                buffer.i(wrappedMetadataBytes.length);
                buffer.k.put(wrappedMetadataBytes);
                buffer.j();
                E_2 decodedMetadata = decoder.x(this.buffer);
                if (decodedMetadata != null) {
                    decodeMetadata(decodedMetadata, decodedEntries);
                }
            }
        }
    }

    /**
     * Both times must be set. The result is relative to the current offset; for example, 5000 with
     * offset 1000 gives 4000.
     */
    public final long adjustTimestamp(long timeUs) {
        k_2.i(timeUs != -9223372036854775807L);
        k_2.i(this.offsetUs != -9223372036854775807L);
        return timeUs - this.offsetUs;
    }
}
