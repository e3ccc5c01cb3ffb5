package support;

import java.io.ByteArrayOutputStream;

/**
 * Media a real ExoPlayer plays under Robolectric. A WAV goes through the audio sink, which takes it
 * as fast as it is fed, so it reaches its end at once. An MP3 has no decoder there, so its track
 * stays unselected and the position follows the (looper-driven) clock: use it where time matters.
 */
public final class Streams {

    private Streams() {
    }

    /** PCM tone, 8 kHz mono 16 bit. */
    public static byte[] wav(int millis) {
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * samples);
        out.writeBytes("RIFF".getBytes());
        int32(out, 36 + 2 * samples);
        out.writeBytes("WAVEfmt ".getBytes());
        int32(out, 16);
        int16(out, 1);
        int16(out, 1);
        int32(out, 8000);
        int32(out, 16000);
        int16(out, 2);
        int16(out, 16);
        out.writeBytes("data".getBytes());
        int32(out, 2 * samples);
        for (int i = 0; i < samples; i++) {
            int16(out, (int) (3000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        return out.toByteArray();
    }

    /** Constant-bitrate MPEG-1 layer III frames (32 kbit/s, 44.1 kHz, mono) of silence. */
    public static byte[] mp3(int millis) {
        int frames = (int) Math.ceil(millis * 44.1 / 1152);
        ByteArrayOutputStream out = new ByteArrayOutputStream(104 * frames);
        for (int i = 0; i < frames; i++) {
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, (byte) 0xC4});
            out.writeBytes(new byte[100]);
        }
        return out.toByteArray();
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value);
        int16(out, value >>> 16);
    }
}
