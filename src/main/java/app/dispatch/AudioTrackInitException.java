/*
 * Exception for an audio track that could not be created. Its message records the error code,
 * sample rate, channel configuration, buffer size and format, and the code and recoverable flag
 * are public fields that callers can branch on.
 */
package app.dispatch;

import androidx.media3.common.Format;

public final class AudioTrackInitException extends Exception {
    public final int errorCode;
    public final boolean recoverable;

    public AudioTrackInitException(int errorCode, int sampleRate, int channelConfig, int bufferSize, Format format, boolean recoverable, RuntimeException cause) {
        // For example, code 3, rate 48000, config 12 and buffer 4096 give "AudioTrack init failed
        // 3 Config(48000, 12, 4096) ", then the format's text and, when recoverable, "
        // (recoverable)".
        super(new StringBuilder("AudioTrack init failed ")
            .append(errorCode).append(" Config(")
            .append(sampleRate).append(", ")
            .append(channelConfig).append(", ")
            .append(bufferSize).append(") ")
            .append(format).append(recoverable ? " (recoverable)" : "").toString(), cause);
        this.recoverable = recoverable;
        this.errorCode = errorCode;
    }
}
