/*
 * Exception for a failed audio track write. The error code, the format being written and a
 * recoverable flag are public fields, but the message names only the code.
 */
package app.dispatch;


import androidx.media3.common.Format;

public final class AudioTrackWriteException extends Exception {
    public final boolean recoverable;
    public final int errorCode;
    public final Format format;

    public AudioTrackWriteException(int errorCode, Format format, boolean recoverable) {
        super("AudioTrack write failed: " + errorCode);
        this.recoverable = recoverable;
        this.errorCode = errorCode;
        this.format = format;
    }
}
