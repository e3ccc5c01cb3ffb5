/*
 * Runs one of many small jobs chosen by caseId, casting context, arg1 and arg2 to whatever that
 * case needs: the account screen, main screen, player, preview, state sync or a media analytics
 * collector. Several cases do network, database or file work and then post a follow-up to the UI
 * thread, often another TaskRunnable. For example, the import in case 4 posts case 5 on success or
 * case 6 on failure. The UI-side cases recheck that the screen still shows the same session,
 * channel or player before acting, so late results are dropped.
 */
package app.ui;

import app.util.AppHelpers;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.source.MediaSource;

import com.google.common.collect.ImmutableList;

import app.dispatch.DeferredActionTask;
import app.dispatch.UiTask;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlayerActivity;
import br.com.lorvevo.m3uplayer.PreviewActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run. Ids outside 0 to 13 do nothing.
     */
    public final int caseId;
    public final Object context;
    public final Object arg1;
    public final Object arg2;

    public TaskRunnable(Context context, Object arg1, Object arg2, int caseId) {
        this.caseId = caseId;
        this.context = context;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        boolean accepted = false;
        switch (this.caseId) {
            case 0: {
                AccountActivity activity = (AccountActivity) this.context;
                activity.getClass();
                // The callback carries the string from arg1, while the JSON in arg2 fills the
                // device-limit screen.
                AccountCallback callback = new AccountCallback(activity, (String) this.arg1,
                        0);
                activity.showDeviceLimit((JSONObject) arg2, callback);
                return;
            }
            case 1: {
                String deviceId = (String) this.arg1;
                String statusMessage = (String) arg2;
                AccountActivity activity = (AccountActivity) this.context;
                activity.getClass();
                try {
                    ApiClient apiClient = activity.apiClient;
                    apiClient.getClass();
                    // The device id is URL-encoded before it becomes a path segment, so reserved
                    // characters in it cannot change the request path.
                    apiClient.request("DELETE", "/api/devices/" + ApiClient.urlEncode(deviceId), null, true, true);
                    // Both outcomes return to the UI thread: success runs AccountActionTask kind 4
                    // with the status text, and failure runs ErrorReporter kind 5 with the
                    // exception.
                    activity.runOnUiThread(new AccountActionTask(activity, statusMessage, 4));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new ErrorReporter(activity, error, 5));
                    return;
                }
            }
            case 2: {
                AccountActivity activity = (AccountActivity) this.context;
                activity.getClass();
                ((AppDialog) arg2).dismiss();
                // After a password change, the login form is pre-filled with the email from arg1
                // and switched out of register mode before re-rendering.
                activity.typedEmail = (String) this.arg1;
                activity.registerMode = false;
                activity.renderContent();
                activity.showMessage(1, "Senha alterada", "Entre com a nova senha.");
                return;
            }
            case 3: {
                AccountActivity activity4 = (AccountActivity) this.context;
                activity4.getClass();
                ((AppDialog) this.arg1).dismiss();
                // optBoolean defaults to true, so a missing trial_granted key shows no trial
                // notice. Only an explicit false shows it.
                if (!((JSONObject) arg2).optBoolean("trial_granted", true)) {
                    activity4.screenLayout.showMessage(0, "E-mail confirmado. Este aparelho já usou um teste; escolha um plano para continuar.");
                }
                // The account is ready: show its overview and start the first sync.
                activity4.onAccountReady();
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.context;
                ApiClient submission = (ApiClient) arg2;
                PairingServer pairing = (PairingServer) this.arg1;
                activity.getClass();
                try {
                    String content;
                    // For source type "url", the content is fetched from submission.session. For any
                    // other type, submission.session already holds the playlist text.
                    if (((String) submission.platform).equals("url")) {
                        content = AppHelpers.downloadPlaylist((String) submission.session);
                    } else {
                        content = (String) submission.session;
                    }
                    // The id is generated before parsing because the parser receives it, and the
                    // playlist row below reuses the same id.
                    String playlistId = UUID.randomUUID().toString();
                    ArrayList<Channel> entries = PlaylistParser.parsePlaylist(playlistId, content);
                    // An empty parse result is an error. It is caught below and marks the session
                    // failed before anything has been written to the store.
                    if (entries.isEmpty()) {
                        throw new IllegalArgumentException("A lista está vazia ou não contém entradas M3U válidas.");
                    }
                    // The import only proceeds while the pairing session is still open and processing.
                    synchronized (pairing) {
                        // checkExpiry runs under the same lock before closed is read, so the
                        // decision uses the session's current state.
                        pairing.checkExpiry();
                        if (!pairing.closed) {
                            boolean processing = pairing.state.equals("processing");
                            try {
                                if (processing) {
                                    accepted = true;
                                }
                            } catch (Exception error) {
                                String message;
                                if (error.getMessage() == null) {
                                    message = "Falha ao importar a lista. As listas existentes foram mantidas.";
                                } else {
                                    message = error.getMessage();
                                }
                                synchronized (pairing) {
                                    if (pairing.state.equals("processing")) {
                                        pairing.state = "failed";
                                        pairing.message = message;
                                        pairing.pendingSource = null;
                                        pairing.stateChangedAt = System.currentTimeMillis();
                                    }
                                }
                                activity.runOnUiThread(new TaskRunnable((Object) activity, pairing, message, 6));
                                throw new IllegalMonitorStateException();
                            }
                        }
                    }
                    // accepted is true only when the session was open and in the processing state.
                    // The store is written after the lock is released.
                    if (accepted) {
                        Playlist playlist = new Playlist(0);
                        playlist.id = playlistId;
                        playlist.name = (String) submission.baseUrl;
                        playlist.source = (playlist.sourceType = (String) submission.platform).equals("url") ? (String) submission.session : "";
                        playlist.content = content;
                        playlist.selected = true;
                        // New playlists go last. For example, with 3 existing playlists the new
                        // one gets orderIndex 3.
                        playlist.orderIndex = activity.store.getAllPlaylists().size();
                        playlist.updatedAt = System.currentTimeMillis();
                        // The playlist row and its entries are stored together. The session is
                        // then completed with the item count, and the UI is notified through case
                        // 5.
                        activity.store.replacePlaylistItems(playlist, entries, true);
                        pairing.complete(entries.size());
                        activity.runOnUiThread(new TaskRunnable((Object) activity, pairing, entries, 5));
                        return;
                    }
                    // Reached when the session had closed or left the processing state. The catch
                    // below turns this into a case 6 message.
                    throw new IllegalStateException("Sessão de pareamento encerrada; nenhuma lista foi alterada.");
                } catch (Exception error) {
                    String message;
                    // Exceptions without a message fall back to a generic text saying the existing
                    // lists were kept.
                    if (error.getMessage() == null) {
                        message = "Falha ao importar a lista. As listas existentes foram mantidas.";
                    } else {
                        message = error.getMessage();
                    }
                    synchronized (pairing) {
                        // The session becomes failed only if it is still processing, so a session
                        // that is already completed, closed or failed keeps its state and message.
                        // The UI message is posted either way.
                        if (pairing.state.equals("processing")) {
                            pairing.state = "failed";
                            pairing.message = message;
                            pairing.pendingSource = null;
                            pairing.stateChangedAt = System.currentTimeMillis();
                        }
                    }
                    activity.runOnUiThread(new TaskRunnable((Object) activity, pairing, message, 6));
                    return;
                }
            }
            case 5: {
                MainActivity activity = (MainActivity) this.context;
                // Results are shown only if this pairing server is still the activity's current
                // one and its modal dialog is still open. Otherwise they are dropped.
                if (activity.pairingServer == (PairingServer) arg2) {
                    Dialog dialog = activity.modalDialog;
                    if (dialog != null && dialog.isShowing()) {
                        ArrayList<Channel> entries = (ArrayList<Channel>) this.arg1;
                        activity.heroDetail.setText("Lista adicionada: " + entries.size() + " itens.");
                        activity.showToast(entries.size() + " itens importados da conexão local.", false);
                        // After a successful import, the content is refreshed and a silent sync is
                        // scheduled. MainActionRunnable kind 3 runs 3.5 seconds later.
                        activity.scheduleRefresh(false);
                        activity.scheduleSilentSync();

                        activity.mainHandler.postDelayed(new MainActionRunnable(activity, 3), 3500L);
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.context;
                if (activity.pairingServer == (PairingServer) arg2) {
                    Dialog dialog = activity.modalDialog;
                    if (dialog != null && dialog.isShowing()) {
                        // The error text goes both to the dialog's detail line and to a long
                        // toast.
                        String message = (String) this.arg1;
                        activity.heroDetail.setText(message);

                        activity.showToast(message, true);
                        return;
                    }
                    return;
                }
                return;
            }
            case 7: {
                MainActivity activity = (MainActivity) this.context;
                activity.getClass();
                ArrayList<Channel> entries = (ArrayList<Channel>) arg2;

                // arg1 carries the playlist name quoted in the toast, and arg2 carries the
                // imported entries whose count is reported.
                activity.setStatus(entries.size() + " itens importados.");
                activity.showToast(entries.size() + " itens carregados em “" + (String) this.arg1 + "”.", false);
                return;
            }
            case 8: {
                MainActivity activity = (MainActivity) this.context;
                CatalogDatabase database = activity.store;
                String playlistId = ((Playlist) arg2).id;
                // Managed playlists are not renamed, but the refresh and the UI follow-up still
                // run.
                if (!database.isManaged(playlistId)) {
                    ContentValues values = new ContentValues();
                    values.put("name", (String) this.arg1);
                    values.put("updated_at", System.currentTimeMillis());
                    SQLiteDatabase db = database.getWritableDatabase();
                    // The rename is written directly, queued as a playlist upsert for sync, and
                    // followed by an item version bump.
                    db.update("playlists", values, "id=?", new String[]{playlistId});
                    CatalogDatabase.enqueueSync(db, "playlist", playlistId, "upsert");
                    CatalogDatabase.bumpItemVersion();
                }
                activity.scheduleRefresh(false);
                activity.runOnUiThread(new MainActionRunnable(activity, 2));
                return;
            }
            case 9: {
                Uri uri = (Uri) arg2;
                Playlist playlist = (Playlist) this.arg1;
                MainActivity activity = (MainActivity) this.context;
                activity.getClass();
                try {
                    // openInputStream may return null. That case, and a name not ending in .m3u or
                    // .m3u8 (compared in lowercase), both raise an error that is reported through
                    // ImportErrorTask kind 2.
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    try {
                        if (input == null) {
                            throw new IllegalArgumentException("Não foi possível abrir o arquivo selecionado.");
                        }
                        String displayName = activity.queryDisplayName(uri);
                        // Locale.ROOT keeps the lowercase comparison independent of the device
                        // language.
                        Locale locale = Locale.ROOT;
                        if (!displayName.toLowerCase(locale).endsWith(".m3u") && !displayName.toLowerCase(locale).endsWith(".m3u8")) {
                            throw new IllegalArgumentException("Formato incompatível. Escolha um arquivo .m3u ou .m3u8.");
                        }
                        String content = ApiClient.readStream(input);
                        // The whole file is read on this thread. PlaylistImportTask then runs on
                        // the UI thread with the display name, the target playlist and the text.
                        activity.runOnUiThread(new PlaylistImportTask(activity, displayName, playlist, content));
                    } catch (Throwable error) {
                        // On failure the stream is closed, and any error from closing it is
                        // attached as suppressed, so the original error is the one reported.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable suppressed) {
                                error.addSuppressed(suppressed);
                            }
                        }
                        throw error;
                    }
                    // On success the stream is closed here instead.
                    input.close();
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new ImportErrorTask(activity, error, 2));
                    return;
                }
            }
            case 10: {
                PlayerActivity activity = (PlayerActivity) this.context;
                Channel channel = (Channel) arg2;
                if (channel != null) {
                    // The prompt appears only if the player still shows the channel from arg1 and
                    // the activity is not finishing or destroyed. arg2 is the next episode, and
                    // null means no prompt.
                    if (activity.currentChannel == (Channel) this.arg1 && !activity.isFinishing() && !activity.isDestroyed()) {
                        DialogBuilder builder = new DialogBuilder(activity);
                        builder.title = "Próximo episódio";
                        builder.message = channel.name;
                        builder.negativeText = "Agora não";
                        builder.negativeListener = null;
                        builder.positiveText = "Reproduzir";
                        // Choosing Reproduzir hands the next episode to DialogAnswerListener kind
                        // 4.
                        builder.positiveListener = new DialogAnswerListener(activity, channel, 4);
                        builder.show();
                        return;
                    }
                    return;
                }
                activity.getClass();
                return;
            }
            case 11: {
                PreviewActivity activity = (PreviewActivity) this.context;
                androidx.media3.common.Player previewPlayer = activity.player;
                // Seeks to the saved position only if the preview player exists and still holds
                // the same channel, so progress that arrives late is not applied to another
                // channel.
                if (previewPlayer != null && activity.channel == (Channel) arg2) {
                    previewPlayer.seekTo(((WatchProgress) this.arg1).positionMs);
                    return;
                }
                return;
            }
            case 12: {
                Context context = (Context) this.context;
                String accountKey = (String) this.arg1;
                AccountPrefs prefs = (AccountPrefs) arg2;
                // The account sync runs first. The callbacks waiting for this account, the queued
                // callbacks and their queue time are then removed together while holding the lock
                // on StateSync.callbacks.
                ScreenState state = StateSync.syncAccount(context, accountKey);
                ArrayList refs = new ArrayList<>();
                HashMap callbacks = StateSync.callbacks;
                List queuedRefs;
                Long queuedTime;
                synchronized (callbacks) {
                    List waitingList = (List) callbacks.remove(accountKey);
                    if (waitingList != null) {
                        refs.addAll(waitingList);
                    }
                    queuedRefs = (List) StateSync.queuedCallbacks.remove(accountKey);
                    queuedTime = (Long) StateSync.queuedSince.remove(accountKey);
                }
                if (queuedRefs != null) {
                    // Queued callbacks count as served only when the last sync was for this key
                    // and ran at or after they were queued. For example, callbacks queued at 1000
                    // with a last sync at 1200 are added to refs, while callbacks queued at 1300
                    // trigger a forced new sync instead.
                    if (accountKey.equals(StateSync.lastAccountKey) && queuedTime != null && StateSync.lastStateSyncTime >= queuedTime.longValue()) {
                        refs.addAll(queuedRefs);
                    } else {
                        StateSync.forceSync = true;
                        // An empty queued list still forces one sync with no callback. Otherwise
                        // each queued reference gets its own request.
                        if (queuedRefs.isEmpty()) {
                            StateSync.requestSync(context, null, true);
                        } else {
                            for (WeakRef requestRef : (List<WeakRef>) queuedRefs) {
                                StateSync.requestSync(context, requestRef, true);
                            }
                        }
                    }
                }
                // The synced state and all served callbacks are delivered on the main thread
                // through DeferredActionTask kind 4.
                new Handler(Looper.getMainLooper()).post(new DeferredActionTask(prefs, accountKey, state, refs, 4));
                return;
            }
            case 13: {
                AnalyticsCollector collector = (AnalyticsCollector) this.context;
                // The collector's period tracker takes the new queue and the period being read.
                ImmutableList<MediaSource.MediaPeriodId> tracks = ((ImmutableList.Builder<MediaSource.MediaPeriodId>) arg2).build();
                collector.updateMediaPeriodQueueInfo(tracks, (MediaSource.MediaPeriodId) this.arg1);
                return;
            }
        }
    }

    // Unlike the Context constructor, this one takes the second-read argument before the first.
    public TaskRunnable(Object context, Object arg2, Object arg1, int caseId) {
        // Cases 5 and 6 are posted through this constructor, so the pairing server lands in arg2
        // and the entries or message in arg1.
        this.caseId = caseId;
        this.context = context;
        this.arg2 = arg2;
        this.arg1 = arg1;
    }
}
