/*
 * Shared setup for the Robolectric main-screen tests. It creates an account on the
 * AccountServerRule's server through its HTTP API, writes the session and the tour flags with
 * AccountPrefs, builds MainActivity, and offers view-tree helpers to find, read and click texts.
 * Before each test serveList clears the static live-channel ids and starts a LoopbackHttp serving
 * LIST and an empty list; after it, stop tears down the activity and that server. Tests call
 * signIn before start, so the session exists when the activity is set up. The helpers run Loop
 * before reading views so that posted work has been done.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.AccountPrefs;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.ChannelViewHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import support.AccountServerRule;
import support.Loop;
import support.LoopbackHttp;

/** Shared steps of the main-screen tests: a signed-in user, the launcher, a list imported through the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public abstract class MainScreenBase {
    /**
     * One address shared by the register, grantAccess, lastCode and verify steps.
     */
    static final String EMAIL = "ana@teste.com.br";
    /**
     * Seven #EXTINF entries spanning groups and URL kinds (live streams, movie files, a radio mp3
     * and a series reference); the tests count 7 items from it.
     */
    static final String LIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Notícias\",Canal Notícias\nhttp://127.0.0.1:9/live/news.m3u8\n"
            + "#EXTINF:-1 group-title=\"Esportes\",Canal Esportes\nhttp://127.0.0.1:9/live/sport.ts\n"
            + "#EXTINF:-1 group-title=\"Filmes | Ação\",Filme Ação Um (2020)\nhttp://127.0.0.1:9/movie/acao.mp4\n"
            + "#EXTINF:-1 group-title=\"Filmes | Comédia\",Comédia Dois\nhttp://127.0.0.1:9/movie/comedia.mkv\n"
            + "#EXTINF:-1 group-title=\"Infantil\",Desenhos Kids\nhttp://127.0.0.1:9/live/kids.m3u8\n"
            + "#EXTINF:-1 group-title=\"Rádios\",Rádio Um\nhttp://127.0.0.1:9/radio/um.mp3\n"
            + "#EXTINF:-1 group-title=\"Séries\",Minha Série\nlorvevo-series:src1:ser1\n";

    /**
     * A fresh account server for each test; post sends its requests to this server's baseUrl.
     */
    @Rule public final AccountServerRule account = new AccountServerRule();
    protected LoopbackHttp http;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected String token;

    @Before
    public void serveList() throws Exception {
        // liveChannelIds is static, so it would otherwise carry entries from one test to the next
        // in the same JVM.
        MainActivity.liveChannelIds.clear();
        http = new LoopbackHttp().text("/lista.m3u", LIST).text("/vazia.m3u", "");
    }

    @After
    public void stop() {
        if (controller != null) {
            // The controller is null when a test never called start; otherwise the activity is
            // taken down through pause, stop and destroy.
            controller.pause().stop().destroy();
        }
        http.close();
    }

    /** An account (with paid access, or none), its session stored as the app stores it; the tour already seen. */
    protected void signIn() throws Exception {
        // The no-argument form grants the "monthly" plan.
        signIn("monthly");
    }

    /** plan: granted for 30 days (null: none, as the server creates accounts). */
    protected void signIn(String plan) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountPrefs session = new AccountPrefs(context, 1);
        // Registered before any token exists, so post sends no Authorization header.
        post("/api/auth/register", new JSONObject().put("name", "Ana Teste").put("email", EMAIL).put("password", "segredo123"), null);
        if (plan != null) {
            // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, beyond int's range; the 30L literal
            // keeps the product in long.
            account.server.grantAccess(EMAIL, plan, System.currentTimeMillis() + 30L * 86_400_000L);
        }
        // Verifies with the code the test server recorded for this address and the stored
        // installation id, or an empty string when none is stored.
        JSONObject answer = post("/api/auth/verify-email", new JSONObject().put("email", EMAIL).put("code", account.server.lastCode(EMAIL))
                .put("device_id", session.prefs.getString("installation_id", "")).put("device_name", "Teste").put("platform", "android"), null);
        token = answer.getString("token");
        session.saveTokens(token, answer.getString("token_type"), answer.getJSONObject("account"), answer.getString("refresh_token"));
        // commit writes synchronously, so the tour and welcome flags are set before the activity
        // reads preferences.
        new AccountPrefs(context).prefs.edit().putBoolean("tour_done_v1", true).putBoolean("welcome_seen", true).commit();
    }

    /**
     * A null method means POST, and a null body sends no output, as for GET. When a token is set
     * it goes as a Bearer header. For a status of 400 or more the error stream is read, so error
     * answers still parse as JSON instead of throwing; a non-JSON answer throws JSONException.
     */
    protected JSONObject post(String path, JSONObject body, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(account.server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method == null ? "POST" : method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The lists the account server holds for the signed-in user (what the sync sent). */
    protected String serverPlaylists() throws Exception {
        // The same JSON answer as text, so callers can search it with contains.
        return post("/api/playlists", null, "GET").toString();
    }

    protected MainActivity start() {
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue("catalogue loaded", Loop.until(() -> activity.uiReady, 10_000));
        return activity;
    }

    /** "＋ Lista" › "Endereço da lista" › name and address › "Adicionar". */
    protected void addFromUrl(String name, String url) {
        click(activity.getWindow().getDecorView(), "＋ Lista");
        click(dialogView(), "Endereço da lista (link http ou https)");
        List<EditText> fields = new ArrayList<>();
        collect(dialogView(), EditText.class, fields);
        fields.get(0).setText(name);
        fields.get(1).setText(url);
        click(dialogView(), "Adicionar");
    }

    protected void importList() {
        addFromUrl("Minha lista", http.url("/lista.m3u"));
        // Allows up to 15 s for the fetch, parse and display of all 7 items.
        assertTrue("list imported", Loop.until(() -> activity.channelAdapter.getItemCount() == 7, 15_000));
    }

    /** Names on the rows of the list, as laid out. */
    protected List<String> rows() {
        // Runs pending work so the RecyclerView is laid out. Only attached children are read, so
        // rows scrolled off screen are missing.
        Loop.run(40);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            ChannelViewHolder holder = (ChannelViewHolder) activity.channelList.getChildViewHolder(activity.channelList.getChildAt(i));
            names.add(holder.nameView.getText().toString());
        }
        return names;
    }

    protected ChannelViewHolder row(String name) {
        Loop.run(40);
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            ChannelViewHolder holder = (ChannelViewHolder) activity.channelList.getChildViewHolder(activity.channelList.getChildAt(i));
            if (holder.nameView.getText().toString().equals(name)) {
                return holder;
            }
        }
        // The error lists the rows currently shown, to make a missing name easy to diagnose.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    protected Channel item(String name) {
        // Searches allItems, which holds the items whether or not they are on screen.
        for (Channel channel : activity.allItems) {
            if (channel.name.equals(name)) {
                return channel;
            }
        }
        throw new AssertionError("no item " + name);
    }

    protected CatalogDatabase store() {
        return CatalogDatabase.getInstance(activity);
    }

    protected View dialogView() {
        // Null when no dialog has been shown yet, which callers turn into an empty text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    protected String dialogTexts() {
        // An empty string when there is no dialog, so contains checks just fail.
        return dialogView() == null ? "" : texts(dialogView());
    }

    /** Every text on the screen (banners included) and in the latest dialog. */
    protected boolean shows(String text) {
        Loop.run(20);
        return texts(activity.getWindow().getDecorView()).contains(text) || dialogTexts().contains(text);
    }

    /**
     * Joins the text of each shown TextView with newlines. Buttons and EditTexts are TextViews, so
     * their labels and contents are included too.
     */
    protected static String texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        StringBuilder all = new StringBuilder();
        for (TextView view : views) {
            if (view.isShown()) {
                all.append(view.getText()).append('\n');
            }
        }
        return all.toString();
    }

    /**
     * Depth-first with the root before its children, so results follow the on-screen order that
     * callers rely on when indexing fields.
     */
    protected static <T extends View> void collect(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
    }

    /** Clicks the view showing exactly this text, or the clickable row holding it. */
    protected static void click(View root, String text) {
        // Takes the first shown TextView whose text matches exactly, not as a substring.
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text) && view.isShown()) {
                View target = view;
                // Climbs to the nearest ancestor with a click listener, so a label inside a
                // clickable row clicks the row. The climb stops at the top view, whose parent is
                // not a View.
                while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                // Runs the work the click posted before the next step reads the screen.
                Loop.run(20);
                return;
            }
        }
        // On failure the error lists every visible text under root.
        throw new AssertionError("nothing shows \"" + text + "\" in:\n" + texts(root));
    }
}
