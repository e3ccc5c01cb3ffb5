/*
 * Exercises the main screen from launch with the helpers of MainScreenBase. Most tests sign in,
 * start the activity and import a seven-item list, then drive sections, search, favourites, the
 * continue-watching shelf, the preview card, settings or the guided tour. Outcomes are read from
 * the activity's own fields, the rows its adapter holds, intents Robolectric records as started,
 * the stored preferences and the local store. Asynchronous work such as syncs and timed UI changes
 * is awaited with Loop.until or by idling the main looper for set times. Some tests set screen
 * size and orientation through Config qualifiers.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;

import app.ui.AccountPrefs;
import app.ui.Channel;
import app.ui.WatchProgress;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import support.Loop;

/** The main screen's jobs, each from the launcher. */
public class MainActivityTest extends MainScreenBase {

    @Test
    public void firstRunWithoutSessionLeadsToWelcome() {
        // No sign-in first, so the screen is expected to send the user to the welcome screen; this
        // is polled because it follows a server answer.
        start();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Loop.until(() -> shadow.peekNextStartedActivity() != null, 10_000));
        assertEquals(WelcomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The bootstrap's answer asks for the prompt again; it opens once per launch.
        Loop.run(500);
        // getNextStartedActivity also consumes the intent, so null here means nothing new was
        // started after the first welcome intent.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(shows("Nenhuma lista ainda"));
        // Signed out, "＋ Lista" leads to sign in, not to the list dialog.
        click(activity.getWindow().getDecorView(), "＋ Lista");
        Intent next = shadow.getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("mode"));
    }

    @Test
    public void bootstrapShowsMaintenanceAndAForcedUpdate() throws Exception {
        signIn();
        // Server config turns maintenance on and publishes version 21 as required, so two dialogs
        // are expected, maintenance first and the update second.
        account.server.setConfig("maintenance_mode", true);
        account.server.setConfig("maintenance_message", "Voltamos às 14h.");
        account.server.setLatestVersion(21, "2.1.0", true, "https://example.com/app.apk", "Correções.");
        start();
        assertTrue(Loop.until(() -> ShadowDialog.getShownDialogs().size() == 2, 10_000));
        // The expected strings span title and message, so their order is checked too.
        String maintenance = texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView());
        assertTrue(maintenance, maintenance.contains("Vidora em manutenção\nVoltamos às 14h."));
        Dialog update = ShadowDialog.getShownDialogs().get(1);
        String texts = texts(update.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Nova versão do Vidora\nVersão 2.1.0 disponível.\n\nCorreções.\nAtualizar"));
        // A required update offers no option to postpone.
        assertFalse(texts.contains("Depois"));
        // Required: the back key does not close it.
        update.onBackPressed();
        assertTrue(update.isShowing());
    }

    @Test
    public void trialBannerCountsDownFromTheAccount() throws Exception {
        signIn("trial");
        start();
        assertTrue(shows("Teste grátis: faltam 29 dias. Toque para ver os planos."));
        // The account's trial now ends in about three hours: the next sync brings it to the banner.
        account.server.grantAccess(EMAIL, "trial", System.currentTimeMillis() + 3 * 3_600_000L + 60_000L);
        click(activity.getWindow().getDecorView(), "☰");
        click(activity.sidePanel, "Sincronizar agora");
        // The extra minute granted above keeps the remainder from falling below three whole hours
        // before the banner updates.
        assertTrue(Loop.until(() -> shows("Teste grátis: faltam 3 horas. Toque para ver os planos."), 10_000));
        activity.trialBanner.performClick();
        // The banner leads to the plans screen.
        assertEquals(PlansActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startShowsTheCatalogueKeptFromBefore() throws Exception {
        signIn();
        start();
        importList();
        // Tearing the activity down and starting a new one checks that the imported catalogue is
        // read back from storage.
        controller.pause().stop().destroy();
        start();
        // All seven items come back, the first four in their imported order.
        assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 7, 5_000));
        assertEquals(Arrays.asList("Canal Notícias", "Canal Esportes", "Filme Ação Um (2020)", "Comédia Dois"), rows().subList(0, 4));
        assertTrue(shows("Todos os conteúdos · 7 itens"));
        assertFalse(shows("Carregando catálogo…"));
        // Signed in with a stored list, no other screen is started, unlike the signed-out first
        // run.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void browseSectionsCategoriesAndSideMenu() throws Exception {
        signIn();
        start();
        importList();
        View screen = activity.getWindow().getDecorView();
        // Section and category clicks filter rows synchronously, so rows are compared with no
        // wait.
        click(screen, "Filmes");
        assertEquals(Arrays.asList("Filme Ação Um (2020)", "Comédia Dois"), rows());
        click(screen, "Ação");
        assertEquals(Arrays.asList("Filme Ação Um (2020)"), rows());
        click(screen, "☰ Categorias");
        assertTrue(dialogTexts().contains("Categorias"));
        click(dialogView(), "Comédia");
        assertEquals(Arrays.asList("Comédia Dois"), rows());
        click(screen, "Infantil");
        assertEquals(Arrays.asList("Desenhos Kids"), rows());

        click(screen, "☰");
        // menuOpen flips at once, and the playlists list inside the panel names the imported list.
        assertTrue(activity.menuOpen);
        assertEquals(View.VISIBLE, activity.sidePanel.getVisibility());
        assertTrue(texts(activity.playlistsLayout).contains("Minha lista"));
        click(activity.sidePanel, "Início");
        assertFalse(activity.menuOpen);
        // Closing flips menuOpen at once, while the panel only reaches GONE later, so that state
        // is polled.
        assertTrue(Loop.until(() -> activity.sidePanel.getVisibility() == View.GONE, 2_000));
        // Início brings back all seven items after the category filter.
        assertEquals(7, activity.channelAdapter.getItemCount());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void tvFocusMovesFromSectionsToMenuAndBack() throws Exception {
        signIn();
        // A 960×540 landscape configuration plus the leanback feature, set before start, puts the
        // screen in TV mode.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        start();
        assertTrue(activity.tvMode);
        assertTrue(Loop.until(() -> activity.initialFocusView.isFocused(), 3_000));
        // The menu key opens the side menu and moves focus to its first item; back then closes it
        // and returns focus to the initial view.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(activity.menuOpen);
        assertTrue(Loop.until(() -> activity.menuFirstItem.isFocused(), 2_000));
        activity.onBackPressed();
        assertTrue(Loop.until(() -> activity.initialFocusView.isFocused() && activity.sidePanel.getVisibility() == View.GONE, 2_000));
    }

    @Test
    public void searchAsYouTypeWithImeSearchAndClear() throws Exception {
        signIn();
        start();
        importList();
        activity.searchField.setText("esport");
        // Typing is debounced: after 120 ms of looper time the list is still unfiltered, and by
        // 180 ms the filter has run, so the delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(7, activity.channelAdapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, activity.channelAdapter.getItemCount());
        assertEquals(Arrays.asList("Canal Esportes"), rows());
        assertTrue(shows("Resultados para “esport” · 1 item"));
        // The keyboard's search key does not wait for the pause.
        activity.searchField.setText("comedia");
        activity.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Comédia Dois"), rows());
        // The clear button empties the field and restores all seven items at once.
        click(activity.getWindow().getDecorView(), "✕");
        assertEquals("", activity.searchField.getText().toString());
        assertEquals(7, activity.channelAdapter.getItemCount());
    }

    @Test
    public void favouriteStarAndFilter() throws Exception {
        signIn();
        start();
        importList();
        String key = item("Canal Esportes").key;
        row("Canal Esportes").favoriteView.performClick();
        // The favourite is applied asynchronously, so favoriteIds is polled before the star glyph
        // and the store are checked.
        assertTrue(Loop.until(() -> activity.favoriteIds.contains(key), 5_000));
        assertEquals("★", row("Canal Esportes").favoriteView.getText().toString());
        assertTrue(store().isFavorite(key));
        click(activity.getWindow().getDecorView(), "☆ Favoritos");
        assertEquals(Arrays.asList("Canal Esportes"), rows());
        // With the filter on, its label shows the filled star.
        assertTrue(shows("★ Favoritos"));
    }

    @Test
    public void continueWatchingOpensAndLongPressRemoves() throws Exception {
        signIn();
        start();
        importList();
        // 60 of 600 seconds watched is 10 per cent, the figure the shelf card is expected to show.
        Channel movie = watched("Filme Ação Um (2020)", 60_000, 600_000);
        assertTrue(Loop.until(() -> activity.hasShelf(), 5_000));
        assertTrue(texts(activity.shelfRow).contains("10% assistido"));

        click(activity.shelfRow, movie.name);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(movie.key, opened.getStringExtra("content_id"));

        // A long press on the only shelf card removes its history entry, and the emptied shelf
        // panel is hidden.
        activity.shelfRow.getChildAt(0).performLongClick();
        assertTrue(Loop.until(() -> activity.shelfPanel.getVisibility() == View.GONE, 5_000));
        assertNull(store().getHistoryEntry(movie.key));
    }

    @Test
    public void openItemOnPhoneGoesToPreviewOrSeries() throws Exception {
        signIn();
        start();
        importList();
        // On this default screen size a row click starts the preview screen.
        row("Canal Esportes").container.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(item("Canal Esportes").key, preview.getStringExtra("content_id"));
        List<String> live = preview.getStringArrayListExtra("live_ids");
        // live_ids holds the live channels in list order, three of the seven items.
        assertEquals(Arrays.asList(item("Canal Notícias").key, item("Canal Esportes").key, item("Desenhos Kids").key), live);

        // The series sits under the Outros section and opens the series screen with series_id.
        click(activity.getWindow().getDecorView(), "Outros");
        row("Minha Série").container.performClick();
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(item("Minha Série").key, series.getStringExtra("series_id"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void previewCardPlaysAndOpensFullScreen() throws Exception {
        // The wide landscape qualifiers give the screen its preview card, so a row click plays in
        // the card and no intent is checked.
        signIn();
        start();
        importList();
        Channel news = item("Canal Notícias");
        row("Canal Notícias").container.performClick();
        // A sync may reload the list in between, so the card holds the same item, not the same object.
        assertEquals(news.key, activity.previewCard.channel.key);
        assertNotNull(activity.previewCard.player);
        assertEquals("Canal Notícias", activity.previewCard.channelNameView.getText().toString());

        // Going full screen starts the player for a result with REQUEST_PLAYER and releases the
        // card's player, leaving it null.
        activity.previewCard.fullscreenButton.performClick();
        ShadowActivity.IntentForResult full = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), full.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_PLAYER, full.requestCode);
        assertEquals(news.key, full.intent.getStringExtra("content_id"));
        assertTrue(full.intent.getBooleanExtra("from_preview", false));
        assertNull(activity.previewCard.player);

        // A cancelled result brings the card's player back and keeps the same item selected.
        shadowOf(activity).receiveResult(full.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(activity.previewCard.player);
        assertEquals(news.key, activity.channelAdapter.selectedKey);
    }

    @Test
    public void settingsThresholdResumeClearFiltersAndAbout() throws Exception {
        signIn();
        start();
        importList();
        View screen = activity.getWindow().getDecorView();
        click(screen, "☰");
        click(screen, "Configurações");
        click(dialogView(), "Quando considerar um conteúdo concluído");
        List<SeekBar> bars = new java.util.ArrayList<>();
        collect(dialogView(), SeekBar.class, bars);
        // Progress 5 on the first seek bar is expected to read, and save, as 85 per cent.
        bars.get(0).setProgress(5);
        assertTrue(dialogTexts().contains("Marcar concluído ao chegar a 85%"));
        click(dialogView(), "Salvar");
        assertEquals(85, new AccountPrefs(activity).prefs.getInt("complete_threshold", 0));

        // "Continuar automaticamente": a started movie opens in the player where it stopped.
        click(screen, "☰");
        click(activity.sidePanel, "Continuar assistindo");
        click(dialogView(), "Continuar de onde parei automaticamente");
        // Choosing automatic resume stores auto under resume_mode.
        assertEquals("auto", new AccountPrefs(activity).prefs.getString("resume_mode", ""));
        // With auto resume a started movie skips the preview: its row opens the player at the
        // saved 120,000 ms.
        watched("Comédia Dois", 120_000, 900_000);
        assertTrue(Loop.until(() -> activity.hasShelf(), 5_000));
        row("Comédia Dois").container.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(120_000L, player.getLongExtra("start_position", 0));

        // Sets a section and the favourites filter so that clearing has something to undo: back to
        // home, favourites off, all seven items.
        click(screen, "Filmes");
        click(screen, "☆ Favoritos");
        click(screen, "☰");
        click(screen, "Configurações");
        click(dialogView(), "Limpar filtros da tela");
        assertEquals("home", activity.currentSection);
        assertFalse(activity.favoritesOnly);
        assertEquals(7, activity.channelAdapter.getItemCount());
        assertTrue(shows("Filtros limpos."));

        click(screen, "☰");
        click(screen, "Sobre");
        // About reports the app version and the counts of lists and catalogue items.
        assertTrue(dialogTexts().contains("Versão 2.0.0 (20)"));
        assertTrue(dialogTexts().contains("1 lista neste aparelho (1 ativas) · 7 itens no catálogo."));
    }

    @Test
    public void onboardingTourStartsOnceAndCanBeReplayed() throws Exception {
        signIn();
        // Marks the tour as not done so the first visit with a list triggers it.
        new AccountPrefs(org.robolectric.RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("tour_done_v1", false).commit();
        start();
        importList();
        // The first visit with a list shows the guide.
        controller.pause().resume();
        // The tour opens after the pause and resume that follow the import, so it is polled.
        assertTrue(Loop.until(() -> activity.tour != null && activity.tour.isShowing(), 5_000));
        assertTrue(texts(activity.tour).contains("1 de 5"));
        click(activity.tour, "Próximo");
        assertTrue(texts(activity.tour).contains("Menu"));
        // Step two points its spotlight at a target view.
        assertTrue(activity.tour.spotlightView.hasTarget);
        click(activity.tour, "Voltar");
        assertTrue(texts(activity.tour).contains("Bem-vindo!"));
        click(activity.tour, "Pular guia");
        assertFalse(activity.tour.isShowing());
        // Skipping stores tour_done_v1 as true, so a later resume, given a second of looper time,
        // does not reopen the guide.
        assertTrue(new AccountPrefs(activity).prefs.getBoolean("tour_done_v1", false));
        controller.pause().resume();
        Loop.run(1_000);
        assertFalse(activity.tour.isShowing());

        View screen = activity.getWindow().getDecorView();
        click(screen, "☰");
        click(screen, "Configurações");
        // The replay from settings opens the guide even though the done flag is set.
        click(dialogView(), "Como usar o PlayNova");
        assertTrue(Loop.until(() -> activity.tour.isShowing(), 2_000));
        // Four Próximo clicks move from step 1 to step 5 of 5, where the button reads Começar.
        for (int step = 0; step < 4; step++) {
            click(activity.tour, "Próximo");
        }
        assertTrue(texts(activity.tour).contains("5 de 5"));
        click(activity.tour, "Começar");
        assertFalse(activity.tour.isShowing());
    }

    /** A movie watched up to positionMs, as the player records it; the screen comes back to the front. */
    private Channel watched(String name, long positionMs, long durationMs) {
        Channel movie = item(name);
        // Filled as the player records progress, kind movie, with lastPlayed set to now.
        WatchProgress progress = new WatchProgress();
        progress.contentId = movie.key;
        progress.title = movie.name;
        progress.kind = "movie";
        progress.positionMs = positionMs;
        progress.durationMs = durationMs;
        progress.lastPlayed = System.currentTimeMillis();
        // Writes to the local store, then pauses and resumes so the screen picks up the entry as
        // it would on returning from the player.
        store().upsertHistory(progress);
        controller.pause().resume();
        return movie;
    }
}
