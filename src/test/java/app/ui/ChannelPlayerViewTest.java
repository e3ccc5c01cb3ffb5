package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import br.com.lorvevo.m3uplayer.MainScreenBase;

import org.junit.Test;

import support.Loop;
import support.Streams;

/** The main screen's inline card: a channel that cannot be opened shows its error and the retry button. */
public class ChannelPlayerViewTest extends MainScreenBase {

    @Test
    public void cardShowsTheErrorAndItsRetryButtonPlaysAgain() throws Exception {
        signIn();
        start();
        importList();
        Channel news = item("Canal Notícias");
        activity.showInPreview(news);
        ChannelPlayerView card = activity.previewCard;
        assertTrue("error shown", Loop.until(() -> card.retryButton.getVisibility() == View.VISIBLE, 10_000));
        assertEquals("Não foi possível abrir este canal. Tente novamente ou escolha outro.", card.errorText.getText().toString());
        assertEquals(View.VISIBLE, card.errorText.getVisibility());

        // The source is back: retry builds a new player and plays.
        http.serve("/volta.mp3", 200, "audio/mpeg", Streams.mp3(10_000));
        news.streamUrl = http.url("/volta.mp3");
        card.playWhenReady = false;
        card.retryButton.performClick();
        assertEquals(View.GONE, card.retryButton.getVisibility());
        assertEquals(View.GONE, card.errorText.getVisibility());
        assertTrue("plays", Loop.until(() -> card.player.isPlaying(), 10_000));
    }
}
