package app.dispatch;

import app.text.Strings;

import player.common.AudioFormatInfo;

/**
 * Unlike the init error, this keeps the format as a field alongside the code and the recoverable
 * flag.
 */
public final class AudioTrackWriteException extends Exception {
    public final boolean recoverable;
    public final int errorCode;
    public final AudioFormatInfo format;

    public AudioTrackWriteException(int errorCode, AudioFormatInfo format, boolean recoverable) {
        super(Strings.concat(errorCode, "AudioTrack write failed: "));
        this.recoverable = recoverable;
        this.errorCode = errorCode;
        this.format = format;
    }
}
