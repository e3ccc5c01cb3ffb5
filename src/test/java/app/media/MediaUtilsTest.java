/*
 * Robolectric tests that fix the output of MediaUtils: Portuguese money, period, device, date and
 * remaining-time strings, plan labels and the HTTP URL check. They also check the stream setup:
 * createMediaItem marks only URLs flagged as m3u8 as HLS. fallbackToHlsOnError retries a playing
 * item as HLS once, and only for format errors.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void pricesPeriodsAndDevicesInPortuguese() {
        // Cents become reais with a dot for thousands and a comma for decimals: 123456 gives "R$
        // 1.234,56".
        assertEquals("R$ 14,90", MediaUtils.formatPriceCents(1490));
        assertEquals("R$ 1.234,56", MediaUtils.formatPriceCents(123456));
        assertEquals("1 mês", MediaUtils.formatDaysOrMonths(30));
        assertEquals("6 meses", MediaUtils.formatDaysOrMonths(180));
        assertEquals("7 dias", MediaUtils.formatDaysOrMonths(7));
        assertEquals("", MediaUtils.formatDeviceCount(0));
        assertEquals("1 aparelho", MediaUtils.formatDeviceCount(1));
        assertEquals("3 aparelhos", MediaUtils.formatDeviceCount(3));
    }

    @Test
    public void datesRemainingTimeAndPlanLabels() {
        // GregorianCalendar months start at 0, so month 2 is March and the date prints as
        // 05/03/2024. Building and formatting both use the default time zone.
        long when = new GregorianCalendar(2024, 2, 5, 14, 7).getTimeInMillis();
        assertEquals("05/03/2024 14:07", MediaUtils.formatDateTime(when));
        assertEquals("", MediaUtils.formatDateTime(0));
        // Only the largest whole unit is kept, rounded down: 3 days 5 hours gives "3 dias", 5 h 59
        // min gives "5 horas", and negative input gives "0 min".
        assertEquals("3 dias", MediaUtils.formatRemainingTime(3 * 86_400_000L + 5 * 3_600_000L));
        assertEquals("1 dia", MediaUtils.formatRemainingTime(86_400_000L));
        assertEquals("5 horas", MediaUtils.formatRemainingTime(5 * 3_600_000L + 59 * 60_000L));
        assertEquals("20 min", MediaUtils.formatRemainingTime(20 * 60_000L + 30_000L));
        assertEquals("0 min", MediaUtils.formatRemainingTime(-1));
        assertEquals("Mensal", MediaUtils.getPlanLabel("monthly"));
        // An unknown plan code comes back unchanged.
        assertEquals("vip", MediaUtils.getPlanLabel("vip"));
        assertTrue(MediaUtils.isHttpUrl("HTTPS://planos.example/x"));
        assertFalse(MediaUtils.isHttpUrl("ftp://h/x"));
        assertFalse(MediaUtils.isHttpUrl(null));
    }

    @Test
    public void hlsFallbackTakesOverOnceForFormatErrors() {
        // A .ts URL gets no MIME type, so the player detects the format; "type=m3u8" in the query
        // forces HLS.
        assertNull(MediaUtils.createMediaItem("http://127.0.0.1:9/live/1.ts").localConfiguration.mimeType);
        assertEquals(MimeTypes.APPLICATION_M3U8,
                MediaUtils.createMediaItem("http://127.0.0.1:9/play?id=1&type=m3u8").localConfiguration.mimeType);

        ExoPlayer player = MediaUtils.createPlayer(RuntimeEnvironment.getApplication());
        try {
            player.setMediaItem(MediaUtils.createMediaItem("http://127.0.0.1:9/live/1.ts"));
            player.setPlayWhenReady(true);
            PlaybackException network = new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            // A network failure is not a format problem, so there is no retry and false is
            // returned.
            assertFalse(MediaUtils.fallbackToHlsOnError(player, network));

            PlaybackException format = new PlaybackException("fmt", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
            assertTrue(MediaUtils.fallbackToHlsOnError(player, format));
            MediaItem retried = player.getCurrentMediaItem();
            assertEquals(MimeTypes.APPLICATION_M3U8, retried.localConfiguration.mimeType);
            // The retry keeps the same URI and play-when-ready state; only the MIME type changes
            // to HLS.
            assertEquals("http://127.0.0.1:9/live/1.ts", retried.localConfiguration.uri.toString());
            assertTrue(player.getPlayWhenReady());
            // Already tried as HLS: the caller's own error handling runs.
            assertFalse(MediaUtils.fallbackToHlsOnError(player, format));
        } finally {
            player.release();
        }
    }
}
