/*
 * Runs queued work for several screens and for the player's event path, one switch case per
 * taskId, with target and payload cast to whatever that case needs. Several cases chain into
 * others. Case 10 toggles a favorite and hands the fresh id set to case 11 on the UI thread, case
 * 20 gathers episode progress and posts case 21 to apply it, and case 22 passes the favorite state
 * on to BoolTask. Cases 0, 27 and 28 forward player events from EventPoster to its analytics
 * collector. Cases 9 and 18 change history rows and also queue a sync entry and bump the user-data
 * version.
 */
package app.dispatch;

import app.ui.AccountDialogClickListener;
import app.ui.AccountPrefs;
import app.ui.ApiClient;
import app.ui.BackgroundExecutor;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.MainScreenClickListener;
import app.ui.DialogActionListener;
import app.ui.DialogBuilder;
import app.ui.DialogAnswerListener;
import app.ui.DismissHandler;
import app.ui.MainActionRunnable;
import app.ui.NavigationClickListener;
import app.ui.PairingServer;
import app.ui.PlanCatalog;
import app.ui.PlanHelper;
import app.ui.PlayerTask;
import app.ui.Playlist;
import app.ui.ScreenUpdater;
import app.ui.TaskRunnable;
import app.ui.TourOverlay;
import app.ui.TrialUsageTimer;
import app.ui.WatchProgress;

import app.media.MediaUtils;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.audio.AudioSink;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlayerActivity;
import br.com.lorvevo.m3uplayer.PreviewActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of many small jobs chosen by taskId. Target and payload are cast per case, so a pair of
 * the wrong types fails with ClassCastException only when the job runs. Any id not listed does
 * nothing.
 */
public final class JobTask implements Runnable {
    /**
     * Shown callers use these ids: EventPoster posts 0 and 27, case 10 posts 11, and case 20 posts
     * 21.
     */
    public final int taskId;
    /**
     * The target's type depends on the id. It is EventPoster for 0, 27 and 28, MainActivity for 8
     * through 14, and SeriesActivity for 20 through 22.
     */
    public final Object target;
    /**
     * In chained cases the payload is data built by the previous job, for example the HashSet of
     * favorite ids that case 10 hands to case 11.
     */
    public final Object payload;
    public JobTask(Object target, Object payload, int taskId) { this.taskId = taskId; this.target = target; this.payload = payload; }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                EventPoster poster = (EventPoster) target;
                DecoderCounters stats = (DecoderCounters) payload;
                // Entering and leaving the counters' monitor on this thread orders the reads below
                // after any earlier writes made under the same monitor, as the Java memory model
                // guarantees.
                synchronized (stats) {}
                // The collector stamps the audio-disabled event with the period currently being read.
                poster.sink.onAudioDisabled(stats);

                return;
            }
            case 1: {
                // The audio sink's listener (its renderer) passes the released track on to its own
                // event dispatcher.
                ((AudioSink.Listener) target).onAudioTrackReleased((AudioSink.AudioTrackConfig) payload);

                return;
            }


            // Shows the result of approving a device. Payload is a JSON object whose device_name
            // falls back to a generic label and whose already_approved flag picks one of the two
            // message endings.
            case 4: {
                AccountActivity activity = (AccountActivity) target;
                activity.setLoading(null, false);

                DialogBuilder dialog = new DialogBuilder(activity);
                dialog.title = "TV autorizada";

                StringBuilder builder = new StringBuilder();
                JSONObject device = (JSONObject) payload;
                String name = device.optString("device_name", "A televisão");

                dialog.message = builder
                        .append(name)
                        .append(device.optBoolean("already_approved") ? " já estava autorizada." : " já pode entrar na sua conta Vidora. A tela da TV avança sozinha.")
                        .toString();
                // The dialog can't be cancelled, so it closes only through its positive button,
                // which is handled by AccountDialogClickListener case 2.
                dialog.cancelable = false;

                AccountDialogClickListener listener = new AccountDialogClickListener(activity, 2);

                dialog.positiveText = "Voltar para canais";
                dialog.positiveListener = listener;


                dialog.show();

                return;
            }
            // Lists the linked devices in a dialog. A null or empty array skips the dialog and
            // shows a message in the screen layout instead.
            case 5: {
                AccountActivity activity = (AccountActivity) target;

                activity.setLoading(null, false);

                JSONArray devices = (JSONArray) payload;

                if (devices != null && devices.length() != 0) {
                    String[] labels = new String[devices.length()];
                    String[] ids = new String[devices.length()];

                    for (int index = 0; index < devices.length(); index++) {
                        // An entry that is not an object becomes an empty one, giving an empty id
                        // and the default name, so ids and labels stay aligned by index.
                        JSONObject object = devices.optJSONObject(index);

                        if (object == null) {
                            object = new JSONObject();
                        }

                        ids[index] = object.optString("id");
                        // Each label has two lines, the name and then the last-seen time formatted
                        // from last_seen_at, which optLong reads as 0 when absent.
                        labels[index] = ((object.optString("name", "Dispositivo") + "\nÚltimo acesso: ")
                                + MediaUtils.formatDateTime(object.optLong("last_seen_at")));
                    }

                    DialogBuilder dialog = new DialogBuilder(activity);
                    dialog.title = "Dispositivos vinculados";

                    dialog.message = "Toque em um aparelho para removê-lo da conta.";
                    // The listener gets both arrays, so a tapped position can be mapped back to
                    // its device id.
                    dialog.setItems(labels, new DialogActionListener(activity, ids, labels, 0));

                    dialog.negativeText = "Fechar";
                    dialog.negativeListener = null;

                    dialog.show();

                    return;
                }

                activity.screenLayout.showMessage(0, "Nenhum dispositivo vinculado.");

                return;
            }
            // Target is the resend button, which is re-enabled here, and payload is the ApiClient
            // that shows the confirmation.
            case 6: {
                ((Button) target).setEnabled(true);
                ((ApiClient) payload).showMessage("Novo código enviado. Confira seu e-mail e a caixa de spam.");

                return;
            }
            case 7: {
                RecyclerView recyclerView = (RecyclerView) target;
                View child = (View) payload;
                // The row may have been recycled (the list changed) before this posted task ran.
                if (child.getParent() == recyclerView) {
                    recyclerView.requestChildFocus(child, child);
                }

                return;
            }
            // Builds and shows the pairing dialog for a PairingServer. It holds a QR code and a
            // local address for a phone on the same network, the temporary code, and buttons to
            // make a new code or cancel.
            case 8: {
                MainActivity activity = (MainActivity) target;
                PairingServer server = (PairingServer) payload;
                // Open dialogs are closed first, and the new server replaces the stored one. The
                // dismiss handler set below also receives this server.
                activity.dismissDialogs();
                activity.pairingServer = server;
                activity.importPromptShown = false;

                LinearLayout content = MainActivity.createColumn(activity);
                content.setPadding(activity.dp(16f), activity.dp(10f), activity.dp(16f), activity.dp(4f));

                TextView title = activity.createTextView("Escaneie com o celular para adicionar sua lista", 17, Color.WHITE, Typeface.BOLD);
                title.setGravity(Gravity.CENTER);
                content.addView(title, MainActivity.matchWidthParams(activity.dp(54f), 0));

                activity.heroImage = new ImageView(activity);
                activity.heroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                activity.heroImage.setBackground(activity.createBoxBackground(Color.WHITE, Color.WHITE, 0, 12));

                StringBuilder builder = new StringBuilder("http://");
                String address = "";

                // First IPv4 address of an active, non-loopback interface
                try {
                    // The label lets the inner loop stop both loops at the first matching address.
                    search:
                    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (ni.isUp() && !ni.isLoopback()) {
                            for (InetAddress inetAddress : Collections.list(ni.getInetAddresses())) {
                                if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                                    address = inetAddress.getHostAddress();

                                    break search;
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                }

                builder.append(address).append(":");
                // The port stays -1 unless the server reports that it was started.
                int port = -1;
                if (server.wasStarted()) {
                    port = server.getListeningPort();
                }

                String url = builder.append(port)
                    .append("/pair?s=")
                    .append(server.secret)
                    .append("&c=")
                    .append(server.pairingCode)
                    .toString();

                Bitmap codeBitmap = null;

                // An empty host leaves "//:" in the URL
                if (!url.contains("//:")) {
                    try {
                        // The MARGIN hint of 1 keeps a one-module quiet zone around the code.
                        EnumMap hints = new EnumMap(EncodeHintType.class);
                        hints.put(EncodeHintType.MARGIN, 1);

                        BitMatrix matrix = MediaUtils.encodeQrCode(url, 360, 360, hints);
                        // RGB_565 is enough for two colors. Each of the 360 by 360 pixels is
                        // copied from the matrix, with set modules drawn black and the rest white.
                        Bitmap qr = Bitmap.createBitmap(360, 360, Bitmap.Config.RGB_565);

                        for (int row = 0; row < 360; row++) {
                            for (int col = 0; col < 360; col++) {
                                qr.setPixel(col, row, matrix.get(col, row) ? Color.BLACK : Color.WHITE);
                            }
                        }

                        codeBitmap = qr;
                    } catch (Exception exception) {
                    }

                    // If encoding fails, the image view stays empty but still takes its 300 dp
                    // square.
                    if (codeBitmap != null) {
                        activity.heroImage.setImageBitmap(codeBitmap);
                    }
                }

                LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(activity.dp(300f), activity.dp(300f));
                imageLayout.gravity = Gravity.CENTER;
                content.addView(activity.heroImage, imageLayout);

                activity.heroSubtitle = activity.createTextView("Código temporário: " + server.pairingCode, 25, 0xFF0085FF, Typeface.BOLD);
                activity.heroSubtitle.setGravity(Gravity.CENTER);
                content.addView(activity.heroSubtitle, MainActivity.matchWidthParams(activity.dp(50f), activity.dp(8f)));

                activity.heroTitle = activity.createTextView((!url.contains("//:") ? "Endereço local: " + url.replaceAll("[?].*$", "") : "Conecte a TV à rede Wi-Fi e gere um novo código."), 12, 0xFFA0A8B8, Typeface.NORMAL);
                activity.heroTitle.setGravity(Gravity.CENTER);
                content.addView(activity.heroTitle, MainActivity.matchWrapParams());

                activity.heroMeta = activity.createTextView("", 14, Color.WHITE, Typeface.BOLD);
                activity.heroMeta.setGravity(Gravity.CENTER);
                content.addView(activity.heroMeta, MainActivity.matchWidthParams(activity.dp(34f), 0));

                activity.heroDetail = activity.createTextView("O celular e a TV precisam estar na mesma rede.", 12, 0xFFA0A8B8, Typeface.NORMAL);
                activity.heroDetail.setGravity(Gravity.CENTER);
                content.addView(activity.heroDetail, MainActivity.matchWidthParams(activity.dp(40f), 0));

                View generateButton = activity.createButton("Gerar novo código", true);
                generateButton.setOnClickListener(new MainScreenClickListener(activity,0));
                content.addView(generateButton, MainActivity.matchWidthParams(activity.dp(50f), activity.dp(9f)));

                View cancelButton = activity.createButton("Cancelar", false);
                cancelButton.setOnClickListener(new MainScreenClickListener(activity,1));
                content.addView(cancelButton, MainActivity.matchWidthParams(activity.dp(50f), activity.dp(7f)));

                DialogBuilder dialog = new DialogBuilder(activity);

                dialog.title = "Adicionar lista pelo celular";

                dialog.customView = content;
                // The dialog is created rather than shown, so cancelability and the dismiss
                // handler are set before it appears.
                activity.modalDialog = dialog.create();
                activity.modalDialog.setCancelable(false);
                activity.modalDialog.setOnDismissListener(new DismissHandler(activity, server));
                activity.modalDialog.show();

                // The width is the smaller of 620 dp and the screen width minus 30 dp. For
                // example, if dp(620) is 1240 px, dp(30) is 60 px and the screen is 960 px wide,
                // the width is min(1240, 900) = 900 px.
                activity.modalDialog.getWindow().setLayout(Math.min(activity.dp(620f), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(30f)), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Removing the task before posting keeps only one pending copy of the status task,
                // even when this case runs again for a new code.
                activity.mainHandler.removeCallbacks(activity.pairingStatusTask);
                activity.mainHandler.post(activity.pairingStatusTask);

                return;
            }
            // Deletes one history row and records a delete for sync. The payload's contentId is
            // both the where-argument and the sync key.
            case 9: {
                MainActivity activity = (MainActivity) target;

                String[] args = new String[1];
                String id = args[0] = ((WatchProgress) payload).contentId;

                SQLiteDatabase writableDatabase = activity.store.getWritableDatabase();

                writableDatabase.delete("history", "content_id=?", args);
                CatalogDatabase.enqueueSync(writableDatabase, "history", id, "delete");
                CatalogDatabase.bumpUserDataVersion();

                activity.scheduleRefresh(false);

                return;
            }
            // Toggles the favorite in the store and reads back the whole favorite set. It then
            // passes that set to case 11 through runOnUiThread, so the activity's sets change on
            // the UI thread.
            case 10: {
                MainActivity activity = (MainActivity) target;
                String id = ((Channel) payload).key;

                activity.store.toggleFavorite(id);

                HashSet favorites = activity.store.getFavoriteIds();

                activity.runOnUiThread(new JobTask(activity, favorites, 11));

                return;
            }
            // Replaces rather than merges. Both the activity's set and the adapter's set are
            // cleared and refilled, so an id just removed disappears from both before the content
            // is rendered again.
            case 11: {
                MainActivity activity = (MainActivity) target;
                HashSet favoriteIds = activity.favoriteIds;

                favoriteIds.clear();
                favoriteIds.addAll((HashSet) payload);

                HashSet adapterFavorites = activity.channelAdapter.favorites;
                adapterFavorites.clear();
                adapterFavorites.addAll(favoriteIds);

                activity.renderContent();
                activity.scheduleSilentSync();

                return;
            }
            // Schedules a main-screen refresh, then closes the dialog passed as payload.
            case 12: {
                ((MainActivity) target).scheduleRefresh(false);
                ((DialogInterface) payload).dismiss();

                return;
            }
            // Deletes the playlist, posts MainActionRunnable case 4 to the UI thread and schedules
            // a refresh.
            case 13: {
                MainActivity activity = (MainActivity) target;
                activity.store.deletePlaylist(((Playlist) payload).id, true);
                activity.runOnUiThread(new MainActionRunnable(activity, 4));
                activity.scheduleRefresh(false);

                return;
            }


            // Applies remote settings on the main screen, in this order: it reschedules periodic
            // sync, may show the welcome flow, a maintenance notice and then an update offer.
            // Nothing runs once the activity is destroyed or finishing.
            case 14: {

                MainActivity activity = (MainActivity) target;
                JSONObject remoteConfig = (JSONObject) payload;

                if (!activity.destroyed && !activity.isFinishing()) {
                    // The pending sync is always cleared first, so afterwards only a resumed,
                    // signed-in screen has one scheduled, and repeated calls never stack copies.
                    activity.mainHandler.removeCallbacks(activity.periodicSyncTask);

                    if (activity.resumed && activity.accountState.hasToken()) {
                        activity.mainHandler.postDelayed(activity.periodicSyncTask, activity.getSyncIntervalMs());
                    }

                    // The welcome flow runs only for signed-out users, and only when remote config
                    // asks for an account prompt on launch or the welcome was never seen.
                    if (!activity.accountState.hasToken() && (activity.remoteConfig.prefs.getBoolean("account_prompt_on_launch", false) || !activity.uiStatePrefs.prefs.getBoolean("welcome_seen", false))) {
                        activity.maybeShowWelcome();
                    }

                    // This reads the stored remote-config prefs, not the payload, so the
                    // maintenance notice can show even when the payload is null.
                    if (activity.remoteConfig.prefs.getBoolean("maintenance_mode", false)) {
                        DialogBuilder dialog = new DialogBuilder(activity);
                        dialog.title = "Vidora em manutenção";

                        String defaultMessage = "Estamos em manutenção. Tente novamente em alguns minutos.";
                        dialog.message = activity.remoteConfig.prefs.getString("maintenance_message", defaultMessage);

                        dialog.positiveText = "OK";
                        dialog.positiveListener = null;

                        dialog.show();
                    }

                    // An update is offered only when the payload flags one and its version_code is
                    // above 20. For example, 21 with update_available true shows the dialog, while
                    // 20 or a missing code, read as 0, does not.
                    if (remoteConfig != null && remoteConfig.optBoolean("update_available", false) && remoteConfig.optInt("version_code", 0) > 20 && !activity.isFinishing()) {

                        boolean required = remoteConfig.optBoolean("required", false);

                        String url = remoteConfig.optString("download_url", "");
                        String changelog = remoteConfig.optString("changelog", "");

                        DialogBuilder dialog = new DialogBuilder(activity);

                        dialog.title = "Nova versão do Vidora";

                        StringBuilder builder = new StringBuilder("Versão ");
                        builder.append(remoteConfig.optString("version_name", "nova"));
                        builder.append(" disponível.");
                        // A present changelog follows a blank line. For example, version_name 2.1
                        // with changelog X gives "Versão 2.1 disponível." then a blank line and X.
                        builder.append(!changelog.isEmpty() ? "\n\n" + changelog : "");

                        dialog.message = builder.toString();

                        DialogAnswerListener updateListener = new DialogAnswerListener(activity, url,3);

                        dialog.positiveText = "Atualizar";
                        dialog.positiveListener = updateListener;

                        // A required update gets no second button and can't be cancelled, so the
                        // update button is its only way out.
                        if (!required) {
                            dialog.negativeText = "Depois";
                            dialog.negativeListener = null;
                        }

                        dialog.cancelable = !required;
                        dialog.show();
                    }
                }

                return;
            }
            // Adds the channel to history through the provider's owner. The owner must be a
            // MainActivity, or the cast fails.
            case 15: {
                Channel channel = (Channel) payload;
                ((MainActivity) ((ChannelProvider) target).owner).store.addToHistory(channel);
                return;
            }
            // Target is a list of ScreenUpdater objects, and each one is refreshed with the same
            // PlanHelper payload in list order.
            case 16: {
                Iterator updaters = ((ArrayList) target).iterator();

                while (updaters.hasNext()) {
                    ScreenUpdater updater = (ScreenUpdater) updaters.next();
                    updater.refresh((PlanHelper) payload);
                }
                return;
            }
            // Toggles the favorite by id, then posts PlayerTask case 1 to the background executor.
            case 17: {
                PlayerActivity activity = (PlayerActivity) target;
                String id = (String) payload;
                activity.repository.toggleFavorite(id);
                BackgroundExecutor.post(new PlayerTask(activity, 1));
                return;
            }
            // For on-demand content with saved progress that is not completed and is past 10 s,
            // only last_played is updated and TaskRunnable case 11 gets the progress. Anything
            // else is added to history. For example, positionMs 10000 is not above 10000L, so it
            // goes to addToHistory.
            case 18: {
                PreviewActivity activity = (PreviewActivity) target;
                Channel channel = (Channel) payload;
                WatchProgress progress = null;
                if (channel.isOnDemand()) {
                    progress = activity.repository.getHistoryEntry(channel.key);
                }

                if (progress != null && !progress.completed && progress.positionMs > 10000L) {
                    String[] args = new String[]{channel.key};
                    ContentValues values = new ContentValues();
                    values.put("last_played", System.currentTimeMillis());
                    SQLiteDatabase writableDatabase = activity.repository.getWritableDatabase();
                    // A sync is queued only when a row actually changed. If no row matches the
                    // key, update returns 0 and nothing is queued.
                    int updated = writableDatabase.update("history", values, "content_id=?", args);
                    if (updated > 0) {
                        CatalogDatabase.enqueueSync(writableDatabase, "history", channel.key, "upsert");
                        CatalogDatabase.bumpUserDataVersion();
                    }

                    BackgroundExecutor.post(new TaskRunnable((Object) activity, channel, progress, 11));
                } else {
                    activity.repository.addToHistory(channel);
                }

                return;
            }
            // Toggles the favorite by id, then posts UiTask case 7 to the background executor.
            case 19: {
                PreviewActivity activity = (PreviewActivity) target;
                String id = (String) payload;
                activity.repository.toggleFavorite(id);
                BackgroundExecutor.post(new UiTask(7, activity));
                return;
            }
            // Looks up progress for each episode and keeps only those that have a history entry.
            // Episodes without one are left out of the map rather than mapped to null, and the map
            // is posted to case 21.
            case 20: {
                SeriesActivity activity = (SeriesActivity) target;
                ArrayList episodes = (ArrayList) payload;
                HashMap result = new HashMap<>();

                Iterator episodeIterator = episodes.iterator();
                while (episodeIterator.hasNext()) {
                    Channel episode = (Channel) episodeIterator.next();
                    WatchProgress progress = activity.catalog.getHistoryEntry(episode.key);
                    if (progress != null) {
                        result.put(episode.key, progress);
                    }
                }

                BackgroundExecutor.post(new JobTask(activity, result, 21));
                return;
            }
            // Does nothing if the screen was destroyed before this ran. Otherwise it replaces the
            // progress map, redraws the list, then labels the watch button for the episode that
            // pickResumeEpisode returns, if any.
            case 21: {
                SeriesActivity activity = (SeriesActivity) target;
                if (!activity.destroyed) {
                    HashMap progressData = activity.progressMap;
                    progressData.clear();
                    progressData.putAll((HashMap) payload);
                    activity.adapter.notifyDataSetChanged();
                    Channel nextEpisode = activity.pickResumeEpisode();
                    if (nextEpisode != null) {
                        WatchProgress progress = (WatchProgress) progressData.get(nextEpisode.key);
                        // This uses the same rule as case 18: progress counts as saved only when
                        // it is not completed and is past 10000 ms.
                        boolean hasSaved = progress != null && !progress.completed && progress.positionMs > 10000L;
                        StringBuilder buttonText = new StringBuilder();
                        // Season and episode are shown one higher, so season 0 and episode 4 read
                        // T1 E5.
                        buttonText.append(hasSaved ? "▶  Continuar T" : "▶  Assistir T")
                                .append(nextEpisode.season + 1)
                                .append(" E")
                                .append(nextEpisode.episode + 1);
                        activity.watchButton.setText(buttonText.toString());
                    }
                }
                return;
            }
            // Toggles the favorite, then reads the state back from the catalog, so the button
            // shows what the catalog holds rather than a guess from the toggle.
            case 22: {
                SeriesActivity activity = (SeriesActivity) target;
                String key = (String) payload;
                activity.catalog.toggleFavorite(key);
                boolean isCurrentFavorite = activity.catalog.isFavorite(key);
                BackgroundExecutor.post(new BoolTask(activity, isCurrentFavorite, 2));
                return;
            }
            case 23: {
                ((TourOverlay) target).positionCard((Rect) payload);
                return;
            }
            // Records usage and, while the trial is active, shows a reminder dialog once per user
            // id. The per-user flag lives in the reminder prefs.
            case 24: {
                TrialUsageTimer timer = (TrialUsageTimer) target;
                timer.recordUsage();
                if (timer.isTrialActive()) {
                    AccountPrefs accountPrefs = timer.usageTimer;
                    String userId = accountPrefs.getUserId();
                    AccountPrefs reminderPrefs = timer.reminderTimer;
                    StringBuilder keyBuilder = new StringBuilder();
                    keyBuilder.append("trial_reminder_shown_");
                    // Every character except letters, digits, _ and - becomes _. For example, id
                    // a.b@c gives trial_reminder_shown_a_b_c, and a null id gives the bare prefix.
                    String sanitizedId = (userId != null ? userId : "").replaceAll("[^A-Za-z0-9_-]", "_");
                    keyBuilder.append(sanitizedId);
                    String reminderKey = keyBuilder.toString();
                    SharedPreferences reminderPrefsContainer = reminderPrefs.prefs;
                    if (!reminderPrefsContainer.getBoolean(reminderKey, false)) {
                        Activity activity = (Activity) payload;
                        if (!activity.isFinishing()) {
                            String currentUserId = accountPrefs.getUserId();
                            boolean isLoggedIn = currentUserId != null;
                            StringBuilder replaceBuilder = new StringBuilder("trial_reminder_shown_");

                            String saveKey = replaceBuilder
                                    .append(isLoggedIn ? currentUserId.replaceAll("[^A-Za-z0-9_-]", "_") : "")
                                    .toString();
                            // The flag is saved before the dialog is built, so the reminder won't
                            // return even if the dialog is closed at once.
                            reminderPrefsContainer.edit().putBoolean(saveKey, true).apply();
                            String priceLabelSuffix;
                            String priceLabel = PlanCatalog.loadPlans(activity).priceLabel();
                            // The price line is added only when the plan catalog gives a non-empty
                            // label.
                            if (((CharSequence) priceLabel).length() != 0) {
                                priceLabelSuffix = "\n\nPara continuar depois do teste: " + priceLabel + ".";
                            } else {
                                priceLabelSuffix = "";
                            }
                            String defaultMessage = "Você já usou parte do teste. Conheça os planos para continuar assistindo.";
                            // Title and message come from the reminder prefs and fall back to
                            // built-in texts. The price suffix is always appended after the
                            // message.
                            String messageBody = reminderPrefsContainer.getString("trial_reminder_message", defaultMessage) + priceLabelSuffix;
                            DialogBuilder altDialogBuilder = new DialogBuilder(activity);
                            altDialogBuilder.title = reminderPrefsContainer.getString("trial_reminder_title", "Seu teste Vidora está ativo");
                            altDialogBuilder.message = messageBody;
                            altDialogBuilder.negativeText = "Continuar assistindo";
                            altDialogBuilder.negativeListener = null;
                            NavigationClickListener minePrompt = new NavigationClickListener(activity, 0);
                            altDialogBuilder.neutralText = "Minha conta";
                            altDialogBuilder.neutralListener = minePrompt;
                            NavigationClickListener plansPrompt = new NavigationClickListener(activity, 1);
                            altDialogBuilder.positiveText = "Ver planos";
                            altDialogBuilder.positiveListener = plansPrompt;
                            altDialogBuilder.show();
                        }
                    }
                }
                return;
            }
            // Forwards a video size change posted by EventPoster.postFormat.
            case 27: {
                EventPoster listener = (EventPoster) target;
                listener.sink.onVideoSizeChanged((VideoSize) payload);

                return;
            }
            // Works like case 0 but reports video disabled. The empty lock has the same
            // memory-ordering effect.
            case 28: {
                EventPoster listener = (EventPoster) target;
                DecoderCounters stats = (DecoderCounters) payload;
                synchronized (stats) {
                }

                listener.sink.onVideoDisabled(stats);

                return;
            }
        }
    }
}
