/*
 * Drives PlayerActivity over loopback streams for live channels, on-demand resume and completion.
 * Live tests check channel switching by button, channel key and typed number, the no-wrap toast at
 * the list's end, self-hiding controls, and three retries after a 404. On-demand tests seed
 * WatchProgress and check the resume dialog, periodic and on-leave saves, and the completion
 * threshold read from shared preferences. Asserts poll with Loop.until because playback and
 * database writes finish on later looper turns.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import app.ui.AppDialog;
import app.ui.WatchProgress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.Loop;

public class PlayerActivityTest extends PlaybackBase {

    /**
     * All live items share /long.mp3 and differ only by query (?1, ?2, ?3), so the URI suffix
     * tells which channel is loaded.
     */
    private static String playing(ExoPlayer player) {
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void key(PlayerActivity activity, int code) {
        // Only a key-down event is sent, with no matching key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static WatchProgress history(String id) {
        return store().getHistoryEntry(id);
    }

    @Test
    public void liveChannelPlaysSwitchesByButtonKeyAndNumberAndHidesItsControls() {
        // Three live items: c1, c2 and c3 get numbers 0, 1 and 2 from save.
        save(item("c1", "Canal Um", "live", http.url("/long.mp3?1")), item("c2", "Canal Dois", "live", http.url("/long.mp3?2")),
                item("c3", "Canal Três", "live", http.url("/long.mp3?3")));
        // Opens c1 with live_ids c1, c2, c3, which is the order the next, channel-up and number
        // keys move through.
        PlayerActivity activity = launch(PlayerActivity.class, "c1", "c1", "c2", "c3");
        assertTrue("plays", Loop.until(() -> activity.player.isPlaying(), 10_000));
        assertEquals("Canal Um", activity.titleText.getText().toString());
        assertEquals("Ⅱ  Pausar", activity.playPauseButton.getText().toString());

        activity.favoriteButton.performClick();
        assertTrue(Loop.until(() -> activity.favoriteButton.getText().toString().equals("★  Favorito"), 5_000));
        assertTrue(store().isFavorite("c1"));
        activity.fullscreenButton.performClick();
        assertEquals("⛶  Tela cheia", activity.fullscreenButton.getText().toString());

        activity.nextButton.performClick();
        assertEquals("Canal Dois", activity.titleText.getText().toString());
        assertTrue(Loop.until(() -> activity.player.isPlaying() && playing(activity.player).endsWith("?2"), 10_000));
        // From c2, channel up reaches c3, the last id. A second press has nowhere to go, so it
        // only shows a toast.
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("c3", activity.currentChannel.key);
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Não há outro canal nessa direção.", ShadowToast.getTextOfLatestToast());

        // A typed number shows at once and is committed after the pause (1-based in live_ids).
        key(activity, KeyEvent.KEYCODE_1);
        assertEquals("1", activity.channelNumberView.getText().toString());
        assertEquals(View.VISIBLE, activity.channelNumberView.getVisibility());
        // The typed digit has not switched yet: c3 stays current until the pause commits the
        // number.
        assertEquals("c3", activity.currentChannel.key);
        // Digit 1 is the first entry of live_ids, so c1.
        assertTrue("number committed", Loop.until(() -> activity.currentChannel.key.equals("c1"), 5_000));
        assertEquals(View.GONE, activity.channelNumberView.getVisibility());
        assertTrue(Loop.until(() -> activity.player.isPlaying() && playing(activity.player).endsWith("?1"), 10_000));

        // While playing, the controls hide by themselves.
        assertTrue(activity.controlsVisible);
        assertTrue("controls hidden", Loop.until(() -> activity.controlsLayout.getVisibility() == View.GONE, 10_000));
        assertFalse(activity.controlsVisible);

        // Only three ids exist, so 9 is out of range. The toast is shown and c1 stays current.
        key(activity, KeyEvent.KEYCODE_9);
        assertTrue(Loop.until(() -> "O canal 9 não existe.".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertEquals("c1", activity.currentChannel.key);
    }

    @Test
    public void liveStreamThatAnswers404IsRetriedThreeTimesThenReported() {
        // Any path other than the two served ones answers 404.
        save(item("c1", "Canal Fora", "live", http.url("/missing.ts")));
        PlayerActivity activity = launch(PlayerActivity.class, "c1", "c1");
        assertTrue(Loop.until(() -> activity.retryCount == 1, 10_000));
        // 2004 is media3's PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, seen here after the
        // first retry.
        assertEquals(2004, activity.player.getPlayerError().errorCode);
        assertTrue(Loop.until(() -> ShadowToast.getTextOfLatestToast() != null, 20_000));
        // The failure toast appears only once the retry count has reached 3.
        assertEquals(3, activity.retryCount);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível reproduzir este conteúdo."));
    }

    @Test
    public void onDemandOffersResumeContinuesAndSavesProgressWhilePlayingAndOnLeaving() {
        save(item("m1", "Filme Um", "movie", http.url("/long.mp3")));
        // Saved at 12 s of 30 s, with lastPlayed set, so opening m1 offers to resume.
        WatchProgress saved = new WatchProgress();
        saved.contentId = "m1";
        saved.kind = "movie";
        saved.positionMs = 12_000;
        saved.durationMs = 30_000;
        saved.lastPlayed = 1;
        store().upsertHistory(saved);

        PlayerActivity activity = launch(PlayerActivity.class, "m1");
        AppDialog dialog = dialog();
        String texts = MainScreenBase.texts(dialog.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Continuar assistindo?") && texts.contains("Você parou em 0:00."));
        assertEquals("Assistir desde o início", dialog.negativeButton.getText().toString());
        // Playback waits while the dialog is up.
        assertFalse(activity.player.getPlayWhenReady());

        dialog.positiveButton.performClick();
        assertTrue(Loop.until(() -> activity.player.isPlaying(), 10_000));
        // Continue seeks to the saved 12 s before playing.
        assertTrue(activity.player.getCurrentPosition() >= 12_000);

        // Saved every 5 s while playing, then again on leaving.
        assertTrue("periodic save", Loop.until(() -> history("m1").positionMs > 15_000, 15_000));
        // Pausing the only controller stands in for leaving the screen, which saves the position
        // kept in savedPosition.
        controllers.get(0).pause();
        long left = activity.savedPosition;
        assertTrue(Loop.until(() -> history("m1").positionMs == left, 5_000));
        assertFalse(history("m1").completed);
        // The stored duration comes from the stream, within 500 ms of the 30 s served.
        assertEquals(30_000, history("m1").durationMs, 500);
    }

    @Test
    public void cancellingTheResumeDialogLeavesThePlayerPausedAtTheSavedPosition() {
        save(item("m1", "Filme Um", "movie", http.url("/long.mp3")));
        WatchProgress saved = new WatchProgress();
        saved.contentId = "m1";
        // Saved at 20 s of 30 s, with no lastPlayed or kind set.
        saved.positionMs = 20_000;
        saved.durationMs = 30_000;
        store().upsertHistory(saved);

        PlayerActivity activity = launch(PlayerActivity.class, "m1");
        dialog().cancel();
        // Lets the seek settle before the position is read.
        Loop.run(500);
        // Cancelling neither starts playback nor restarts from 0: the position stays within 500 ms
        // of 20 s.
        assertEquals(20_000, activity.player.getCurrentPosition(), 500);
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void playingToTheEndCompletesAndTheThresholdComesFromTheSettings() {
        // /short.wav lasts 1 s, so playback ends quickly and is marked completed.
        save(item("m2", "Curta", "movie", http.url("/short.wav")));
        PlayerActivity activity = launch(PlayerActivity.class, "m2");
        assertTrue("completed at the end", Loop.until(() -> history("m2") != null && history("m2").completed, 10_000));
        Loop.run(1_000); // the end saves twice (ended, then stopped playing): let both land

        // 85 % is short of the default 95 % ...
        activity.saveWatchProgress(850, 1_000);
        assertTrue(Loop.until(() -> history("m2").positionMs == 850 && !history("m2").completed, 5_000));
        // ... and past the 80 % chosen in the main screen's settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("lorvevo_ui_state", Context.MODE_PRIVATE)
                .edit().putInt("complete_threshold", 80).commit();
        activity.saveWatchProgress(850, 1_000);
        // At 85 % ≥ 80 % the entry is marked completed and its position reset to 0.
        assertTrue(Loop.until(() -> history("m2").completed && history("m2").positionMs == 0, 5_000));
    }
}
