/*
 * Thin static wrappers around the AudioFocusRequest API. Two methods make a request builder,
 * either from a focus-gain constant or by copying the settings of an existing request. One passes
 * a request to AudioManager to give up focus, and noop does nothing.
 */
package app.ui;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Helpers for building and abandoning audio focus requests. */
public abstract class AudioFocusHelper
{
    public static void noop() {}

    public static AudioFocusRequest.Builder createFocusRequestBuilder(int focusGain)
    {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static AudioFocusRequest.Builder copyFocusRequestBuilder(AudioFocusRequest originalFocusRequest)
    {
        return new AudioFocusRequest.Builder(originalFocusRequest);
    }

    public static void abandonFocusRequest(AudioManager manager, AudioFocusRequest focusRequest)
    {
        manager.abandonAudioFocusRequest(focusRequest);
    }
}
