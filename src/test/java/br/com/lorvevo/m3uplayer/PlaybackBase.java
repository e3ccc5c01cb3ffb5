/*
 * Shared base for the player, preview and series tests. Each test gets an account-server rule, a
 * loopback HTTP server built in the constructor, and a list of activity controllers that teardown
 * destroys. Catalogue rows are built by item, written by save into playlist "p1", and opened by
 * launch, which also registers the controller for closeAll. dialog exposes the newest dialog so
 * tests can press its buttons.
 */
package br.com.lorvevo.m3uplayer;

import android.app.Activity;
import android.content.Intent;

import app.ui.AppDialog;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.Playlist;

import org.junit.After;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import support.AccountServerRule;
import support.LoopbackHttp;
import support.Streams;

/**
 * Playback tests: fresh app data, streams on loopback (/long.mp3 plays 30 s of looper time,
 * /short.wav ends at once; any other path answers 404) and catalogue items written straight into
 * CatalogDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackBase {
    /**
     * A JUnit rule, so every test gets its own fake account server.
     */
    @Rule public final AccountServerRule account = new AccountServerRule();
    /**
     * Final and assigned in the constructor, so each test instance has its own server, closed in
     * closeAll.
     */
    protected final LoopbackHttp http;
    /**
     * Holds every activity started through launch so that closeAll can tear it down.
     */
    protected final ArrayList<ActivityController<?>> controllers = new ArrayList<>();

    protected PlaybackBase() {
        try {
            // serve declares IOException, and a field initialiser cannot catch it. The failure is
            // rethrown unchecked, so the test fails at construction.
            http = new LoopbackHttp().serve("/long.mp3", 200, "audio/mpeg", Streams.mp3(30_000))
                    .serve("/short.wav", 200, "audio/wav", Streams.wav(1_000));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void closeAll() {
        for (ActivityController<?> controller : controllers) {
            // Skips activities a test has already destroyed, so none is driven through destroy
            // twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The server is closed only after the activities stop, so none is still reading from it.
        http.close();
    }

    /**
     * Returns the database instance for the Robolectric application that the activities under test
     * also use.
     */
    protected static CatalogDatabase store() {
        return CatalogDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An item of playlist "p1"; kind is live, movie or series. */
    protected static Channel item(String key, String name, String kind, String url) {
        Channel channel = new Channel();
        channel.key = key;
        channel.name = name;
        channel.kind = kind;
        channel.categoryOverride = "";
        channel.playlistId = "p1";
        channel.groupName = "Teste";
        channel.logoUrl = "";
        channel.streamUrl = url;
        // Season and episode stay -1 for plain items. Series tests set their own values on
        // episodes.
        channel.season = -1;
        channel.episode = -1;
        return channel;
    }

    protected static void save(Channel... items) {
        Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.name = "Lista";
        playlist.sourceType = "file";
        playlist.content = "";
        playlist.selected = true;
        // Numbers follow argument order from 0: save(a, b, c) gives a 0, b 1 and c 2.
        for (int i = 0; i < items.length; i++) {
            items[i].number = i;
        }
        // The Arrays.asList view is copied into a new ArrayList before being passed on.
        store().savePlaylist(playlist, new ArrayList<>(Arrays.asList(items)));
    }

    /**
     * content_id picks what to open, and live_ids gives the channel list in order. Passing none
     * gives an empty list.
     */
    protected <T extends Activity> T launch(Class<T> type, String contentId, String... liveIds) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("content_id", contentId)
                .putStringArrayListExtra("live_ids", new ArrayList<>(Arrays.asList(liveIds))));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume before the test sees it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected static AppDialog dialog() {
        // The cast of null is null, so callers can test dialog() != null. A latest dialog of
        // another type would throw ClassCastException.
        return (AppDialog) ShadowDialog.getLatestDialog();
    }
}
