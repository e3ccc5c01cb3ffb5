/*
 * Rearranges the channels of 16-bit PCM audio inside the media3 processor chain, where each
 * mapping entry names the input channel copied into that output position. onConfigure checks the
 * pending mapping against the input format, onFlush makes it the active one, queueInput copies
 * samples frame by frame with it, and onReset clears both.
 */
package app.dispatch;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

public final class ChannelRemapper extends BaseAudioProcessor {
    /**
     * Pending mapping, set by callers and read by onConfigure; it only takes effect on the next
     * flush.
     */
    public int[] mapping;
    public int[] activeMapping;

    @Override
    public final void queueInput(ByteBuffer byteBuffer) {
        int[] channels = this.activeMapping;
        // Throws NullPointerException when no mapping is active, before onFlush() or after onReset().
        channels.getClass();
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        // Sized as whole input steps times the output frame size, so a trailing partial step gets no
        // room.
        ByteBuffer output = replaceOutputBuffer(((limit - position) / this.inputAudioFormat.bytesPerFrame) * this.outputAudioFormat.bytesPerFrame);
        // Each pass handles one input frame; samples are two bytes, hence i * 2, so mapping {1, 0}
        // on stereo reads offset 2 then 0 and swaps left and right.
        while (position < limit) {
            for (int i : channels) {
                output.putShort(byteBuffer.getShort((i * 2) + position));
            }
            position += this.inputAudioFormat.bytesPerFrame;
        }
        // Marks all input as consumed, so the caller does not feed it again.
        byteBuffer.position(limit);
        // Readies the filled buffer for the next processor to read.
        output.flip();
    }

    @Override
    public final void onFlush() {
        this.activeMapping = this.mapping;
    }

    @Override
    public final void onReset() {
        this.activeMapping = null;
        this.mapping = null;
    }

    @Override
    public final AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputFormat) throws AudioProcessor.UnhandledAudioFormatException {
        int[] channels = this.mapping;
        if (channels == null) {
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        if (inputFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledAudioFormatException(inputFormat);
        }
        int channelCount = inputFormat.channelCount;
        // Width change or any entry off its own index counts as a change; on stereo input {0, 1}
        // gives NOT_SET while {0} gives a mono output format.
        boolean changed = channels.length != channelCount;
        int index = 0;
        while (index < channels.length) {
            int channel = channels[index];
            if (channel < channelCount) {
                boolean updated = changed | (channel != index);
                index++;
                changed = updated;
            } else {
                throw new AudioProcessor.UnhandledAudioFormatException(inputFormat);
            }
        }
        // Only an identity mapping of the same width reports AudioFormat.NOT_SET.
        return changed ? new AudioProcessor.AudioFormat(inputFormat.sampleRate, channels.length, C.ENCODING_PCM_16BIT) : AudioProcessor.AudioFormat.NOT_SET;
    }
}
