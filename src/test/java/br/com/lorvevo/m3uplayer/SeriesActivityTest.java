/*
 * Tests SeriesActivity and next-episode playback. The first test routes a series from the preview
 * to its own screen and sees the retry button with no stored episodes. It then parses a catalogue
 * JSON with the source's URL template, caches the episodes and progress, and checks rows per
 * season, the continue button and opening an episode. The second test caches two episodes and
 * checks that the end of the first offers and plays the next.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.ui.Channel;
import app.ui.EpisodeViewHolder;
import app.ui.WatchProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import support.Loop;

/**
 * A tall portrait screen keeps all episode rows laid out, since row() reads them by child index.
 */
@Config(qualifiers = "w411dp-h1200dp")
public class SeriesActivityTest extends PlaybackBase {
    /**
     * Season 1 lists e1, e2 and e9, and season 2 lists e3. e9 has no "x" field and is absent from
     * the three parsed episodes. e1's "d" of 120 becomes 120_000 ms.
     */
    private static final String SERIES_JSON = "{\"info\":{\"year\":\"2021\",\"genre\":\"Drama\",\"plot\":\"Uma história.\"},"
            + "\"seasons\":[{\"season\":1,\"episodes\":[{\"i\":\"e1\",\"t\":\"Piloto\",\"x\":\"mp3\",\"d\":120},"
            + "{\"i\":\"e2\",\"t\":\"Minha Série - Episódio 2\",\"x\":\"mp3\"},{\"i\":\"e9\",\"t\":\"Sem modelo\"}]},"
            + "{\"season\":2,\"episodes\":[{\"i\":\"e3\",\"t\":\"S02E01 - Volta\",\"x\":\"mp3\"}]}]}";

    private EpisodeViewHolder row(SeriesActivity activity, int index) {
        // Lets the list lay out its rows first. index counts attached child views, not adapter
        // positions.
        Loop.run(40);
        return (EpisodeViewHolder) activity.episodeList.getChildViewHolder(activity.episodeList.getChildAt(index));
    }

    @Test
    public void seriesListsItsEpisodesWithProgressAndOpensOne() throws Exception {
        // The stream URL names catalogue source src1 and series s1.
        save(item("s1", "Minha Série", "series", "lorvevo-series:src1|s1"));
        // Gives src1 a series template. {i} and {x} take each episode's id and extension, so e1
        // with x mp3 becomes /series/e1.mp3.
        store().getWritableDatabase().execSQL("INSERT INTO catalog_sources (source_id, templates_json) VALUES (?, ?)",
                new Object[] {"src1", "{\"series\":\"" + http.url("/series/{i}.{x}") + "\"}"});

        // The preview sends a series to its own screen (and finishes in onCreate).
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("content_id", "s1")).create().get();
        assertTrue(preview.isFinishing());
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals("s1", next.getStringExtra("series_id"));
        SeriesActivity activity = launch(SeriesActivity.class, next);
        // No stored episodes and no answer from the catalogue: the retry button is offered.
        assertTrue(Loop.until(() -> activity.retryButton.getVisibility() == View.VISIBLE, 10_000));

        // What the catalogue sync stores: the episodes with URLs built from the source's template.
        ArrayList<Channel> episodes = activity.parseEpisodes(new JSONObject(SERIES_JSON));
        assertEquals(3, episodes.size());
        assertEquals("Minha Série — T1 E1: Piloto", episodes.get(0).name);
        // The title "Minha Série - Episódio 2" carries no subtitle, so only the "T1 E2" label
        // remains.
        assertEquals("Minha Série — T1 E2", episodes.get(1).name);
        // "S02E01 - Volta" keeps only "Volta" after the season and episode label.
        assertEquals("Minha Série — T2 E1: Volta", episodes.get(2).name);
        assertEquals(http.url("/series/e1.mp3"), episodes.get(0).streamUrl);
        assertEquals(120_000, episodes.get(0).durationMs);
        store().cacheSeries("s1", SERIES_JSON, episodes);
        WatchProgress progress = new WatchProgress();
        progress.contentId = "e2";
        // 90 s of 300 s on e2, so the rows show "Parou em 1 min" and a progress bar, and the
        // button offers to continue T1 E2.
        progress.positionMs = 90_000;
        progress.durationMs = 300_000;
        progress.lastPlayed = System.currentTimeMillis();
        store().upsertHistory(progress);

        activity.retryButton.performClick();
        // Season 1 is shown first and holds e1 and e2, so two rows.
        assertTrue(Loop.until(() -> activity.adapter.getItemCount() == 2, 10_000));
        assertEquals("Sem conexão: mostrando os episódios salvos.", ShadowToast.getTextOfLatestToast());
        assertEquals("Uma história.", activity.summaryView.getText().toString());
        assertEquals("▶  Continuar T1 E2", activity.watchButton.getText().toString());
        assertEquals("E1  ·  Piloto", row(activity, 0).titleView.getText().toString());
        // e1's 120 s is shown as "2 min".
        assertEquals("2 min", row(activity, 0).subtitleView.getText().toString());
        assertEquals("Parou em 1 min", row(activity, 1).subtitleView.getText().toString());
        assertEquals(View.VISIBLE, row(activity, 1).progressBar.getVisibility());

        // The second season button selects season 2, which holds only e3.
        activity.seasonRow.getChildAt(1).performClick();
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals("E1  ·  Volta", row(activity, 0).titleView.getText().toString());

        activity.favoriteButton.performClick();
        assertTrue(Loop.until(() -> activity.favoriteButton.getText().toString().equals("★  Remover dos favoritos"), 5_000));

        // An episode row opens the preview with that episode's id.
        row(activity, 0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("e3", open.getStringExtra("content_id"));
    }

    @Test
    public void theNextEpisodeIsOfferedAtTheEndAndPlays() {
        save(item("s1", "Minha Série", "series", "lorvevo-series:src1|s1"));
        Channel first = item("e1", "Minha Série — T1 E1", "series", http.url("/short.wav"));
        Channel second = item("e2", "Minha Série — T1 E2", "series", http.url("/long.mp3"));
        first.seriesTitle = second.seriesTitle = "Minha Série";
        // Season and episode here start at 0. second.number is 1, the next in order after first.
        first.season = second.season = 0;
        first.episode = 0;
        second.episode = 1;
        second.number = 1;
        store().cacheSeries("s1", "{}", new ArrayList<>(Arrays.asList(first, second)));

        // e1 plays /short.wav, which ends after 1 s and so reaches the end quickly.
        PlayerActivity activity = launch(PlayerActivity.class, "e1");
        assertTrue("offered", Loop.until(() -> dialog() != null
                && MainScreenBase.texts(dialog().getWindow().getDecorView()).contains("Próximo episódio"), 10_000));
        assertTrue(MainScreenBase.texts(dialog().getWindow().getDecorView()).contains("Minha Série — T1 E2"));
        // The first episode is marked completed before the next one is offered.
        assertTrue(store().getHistoryEntry("e1").completed);

        dialog().positiveButton.performClick();
        // Accepting switches currentChannel at once. Playback of e2 is then awaited.
        assertEquals("e2", activity.currentChannel.key);
        assertTrue(Loop.until(() -> activity.player.isPlaying(), 10_000));
    }
}
