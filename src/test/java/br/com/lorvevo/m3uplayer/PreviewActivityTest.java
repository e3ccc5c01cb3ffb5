/*
 * Tests PreviewActivity with loopback streams. A movie with saved progress resumes by itself, can
 * be favourited, and hands over to PlayerActivity with its position. After the handover the
 * preview's player is released. Among live channels, the next key moves to a 404 channel, which
 * shows the preview's own failure toast.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import app.ui.WatchProgress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import support.Loop;

public class PreviewActivityTest extends PlaybackBase {

    @Test
    public void previewResumesFavouritesAndHandsOverToTheFullPlayerAtItsPosition() {
        save(item("m1", "Filme Um", "movie", http.url("/long.mp3")));
        WatchProgress saved = new WatchProgress();
        saved.contentId = "m1";
        // Saved at 15 s of 30 s, the point the preview should resume from.
        saved.positionMs = 15_000;
        saved.durationMs = 30_000;
        store().upsertHistory(saved);

        PreviewActivity activity = launch(PreviewActivity.class, "m1");
        assertEquals("Filme Um", activity.titleView.getText().toString());
        // No dialog is involved: the preview resumes at the saved position by itself.
        assertTrue("resumed", Loop.until(() -> activity.player.isPlaying() && activity.player.getCurrentPosition() >= 15_000, 10_000));

        activity.favoriteButton.performClick();
        assertTrue(Loop.until(() -> activity.favoriteButton.getText().toString().equals("★  Remover dos favoritos"), 5_000));
        assertTrue(store().isFavorite("m1"));

        // Fullscreen hands over: the intent carries the id, a start position at or past 15 s, and
        // the from_preview flag.
        activity.fullscreenButton.performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("m1", full.getStringExtra("content_id"));
        assertTrue(full.getLongExtra("start_position", 0) >= 15_000);
        assertTrue(full.getBooleanExtra("from_preview", false));
        // The preview's player field is null after the handover.
        assertNull(activity.player);
    }

    @Test
    public void liveChannelsSwitchByKeyAndAStreamThatAnswers404ShowsThePreviewMessage() {
        // c2 points at an unserved path, so loading it gets a 404.
        save(item("c1", "Canal Um", "live", http.url("/long.mp3")), item("c2", "Canal Fora", "live", http.url("/missing.ts")));
        PreviewActivity activity = launch(PreviewActivity.class, "c1", "c1", "c2");
        assertTrue(Loop.until(() -> activity.player.isPlaying(), 10_000));

        // Media-next moves from c1 to c2, the next id in live_ids.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Canal Fora", activity.titleView.getText().toString());
        assertTrue(Loop.until(() -> ShadowToast.getTextOfLatestToast() != null, 10_000));
        assertEquals("Não foi possível carregar a pré-visualização deste canal.", ShadowToast.getTextOfLatestToast());
        assertEquals(2004, activity.player.getPlayerError().errorCode);
    }
}
