/*
 * Exception for audio input whose format can't be handled. It wraps either an audio processor's
 * unhandled-format error or a plain message, and keeps the offending format.
 */
package app.dispatch;

import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessor;

public final class PlaybackException extends Exception {
    public final Format format;
    public PlaybackException(AudioProcessor.UnhandledAudioFormatException cause, Format format) { super(cause); this.format = format; }
    public PlaybackException(String message, Format format) { super(message); this.format = format; }
}
