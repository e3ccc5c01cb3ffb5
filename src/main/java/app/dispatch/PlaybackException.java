package app.dispatch;

import player.audio.AudioProcessorException;
import player.common.AudioFormatInfo;

/**
 * Carries the audio format in use when playback failed, whether the cause is a processor error or
 * a message.
 */
public final class PlaybackException extends Exception {
    public final AudioFormatInfo format;
    public PlaybackException(AudioProcessorException cause, AudioFormatInfo format) { super(cause); this.format = format; }
    public PlaybackException(String message, AudioFormatInfo format) { super(message); this.format = format; }
}
