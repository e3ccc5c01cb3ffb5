/*
 * Runs one MainActivity operation per instance. The constructor's int picks a branch of run(), and
 * that branch reads and writes the activity's fields directly. Some branches chain to others by
 * building a new instance with another id: 16 queues 21 on networkExecutor, 18 queues 17 on
 * syncExecutor, and 27 falls back to 0 on the UI thread. Branch 19 reposts the activity's
 * deferredSyncTask and periodicSyncTask on mainHandler. Background branches send their results
 * back as JobTask instances through runOnUiThread.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import app.dispatch.JobTask;
import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Each action id maps to one step. Ids 21 and 27 do blocking work and are meant for background
 * executors; they hand results back through runOnUiThread. Id 28 applies the typed search; any id above 28 opens the login screen.
 */
public final class MainActionRunnable implements Runnable {
  public final MainActivity activity;
  /**
   * Picks the branch in run(). Any value that matches no case, negatives included, falls to the
   * default login branch.
   */
  public final int action;

  public MainActionRunnable(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  // Runs one MainActivity action, selected by the id given to the constructor.
  @Override
  public final void run() {
      switch (action) {
      // Posted by case 27 when the pairing server cannot be created or started.
      case 0:
        activity.setStatus("");
        activity.showToast("Não foi possível iniciar o pareamento local. Verifique a rede Wi-Fi e tente novamente.", true);
        break;
      case 1:
        activity.showAddListDialog();
        break;
      case 2:
        activity.startSync();
        break;
      case 3:
        activity.showLists();
        break;
      case 4:
        activity.showToast("Lista excluída.", false);
        activity.startSync();
        break;
      case 5:
        activity.openSearch();
        break;
      case 6:
        activity.openFavorites();
        break;
      case 7:
        activity.showAbout();
        break;
      case 8:
        activity.navigateTo("home");
        break;
      case 9:
        // Leaves search mode but keeps searchQuery and the field text, unlike case 26.
        activity.searchActive = false;
        activity.updateSearchState();
        activity.renderCatalog();
        break;
      case 10: {
        // Hides the side panel and gives focus back to the view that had it before.
        activity.sidePanel.setVisibility(View.GONE);
        // Clears any horizontal offset left on the panel, so it is at rest the next time it is
        // shown.
        activity.sidePanel.setTranslationX(0.0F);
        activity.panelScrim.setVisibility(View.GONE);
        TourOverlay tour = activity.tour;
        if (tour == null || !tour.isShowing()) {
          // Focusability is left unchanged while the tour overlay is
          // showing, so focus stays with the tour.
          activity.contentRoot.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        View focusTarget = activity.focusBeforePanel;
        if (focusTarget == null) {
          focusTarget = activity.defaultFocusView;
        }
        // Cleared so that a later close cannot send focus back to this view again.
        activity.focusBeforePanel = null;
        if (focusTarget != null) {
          TourOverlay currentTour = activity.tour;
          // The tour is checked again here, so a showing tour keeps focus.
          if (currentTour == null || !currentTour.isShowing()) {
            focusTarget.requestFocus();
          }
        }
        break;
      }
      case 11:
        activity.refreshHome();
        break;
      case 12:
        activity.renderCatalog();
        break;
      case 13:
        activity.updateHeader();
        break;
      case 14:
        // The tour is considered only while the UI is ready, the activity is not finishing or
        // destroyed, and no player or dialog is open.
        if (activity.uiReady && !activity.isFinishing() && !activity.destroyed && !activity.playerOpen && !activity.dialogOpen) {
          TourOverlay tour = activity.tour;
          if (tour == null || !tour.isShowing()) {
            SharedPreferences prefs = activity.uiStatePrefs.prefs;
            // tour_requested works once: it is cleared as soon as it is found true, and it forces
            // the tour regardless of the other conditions.
            boolean requested = prefs.getBoolean("tour_requested", false);
            if (requested) {
              prefs.edit().putBoolean("tour_requested", false).apply();
            }
            // Without a request, the tour starts only for an account with a token, at least one
            // playlist source, kids mode off, and tour_done_v1 not yet set.
            if (requested || activity.accountState.hasToken() && !activity.playlistSources.isEmpty() && !activity.kidsMode && !activity.uiStatePrefs.prefs.getBoolean("tour_done_v1", false)) {
              activity.startTour();
            }
          }
        }
        break;
      case 15:
        activity.openProfiles();
        break;
      case 16:
        // The bootstrap fetch (case 21) is queued only while the activity is alive and the API
        // client has a valid base URL, so the network call never runs on this thread.
        if (!activity.destroyed) {
          ApiClient apiClient = activity.apiClient;
          if (apiClient != null && apiClient.hasValidBaseUrl()) {
            activity.networkExecutor.execute(new MainActionRunnable(activity, 21));
          }
          break;
        }
        break;
      case 17:
        MainActivity.syncNow(activity);
        break;
      case 18:
        try {
          activity.syncExecutor.execute(new MainActionRunnable(activity, 17));
        } catch (RejectedExecutionException e) {
          // The executor no longer accepts tasks; the sync is skipped.
        }
        break;
      case 19: {
        // Launch logic. Without a token the welcome may be shown; with a token, syncs are
        // scheduled.
        ApiClient apiClient = activity.apiClient;
        if (apiClient != null && apiClient.hasValidBaseUrl()) {
          if (!activity.accountState.hasToken()) {
            AccountPrefs remoteConfig = activity.remoteConfig;
            // The welcome needs remoteConfig. It then shows when account_prompt_on_launch is set
            // or welcome_seen is still false.
            if (remoteConfig != null && (remoteConfig.prefs.getBoolean("account_prompt_on_launch", false)
                || !activity.uiStatePrefs.prefs.getBoolean("welcome_seen", false))) {
              activity.maybeShowWelcome();
            }
          } else {
            long lastSyncAt = activity.accountState.prefs.getLong("last_sync_at", 0L);
            Handler handler = activity.mainHandler;
            // A recorded sync (last_sync_at above 0) pushes the next one back by 2.5 s. With no
            // record (the default 0), sync starts at once.
            if (lastSyncAt > 0L) {
              MainActionRunnable deferredSyncTask = activity.deferredSyncTask;
              // Removing before posting leaves a single pending copy, so repeated calls do not
              // stack syncs.
              handler.removeCallbacks(deferredSyncTask);
              handler.postDelayed(deferredSyncTask, 2500L);
            } else {
              activity.startSync();
            }
            // The periodic task is re-armed the same way, with getSyncIntervalMs() as the delay.
            handler.removeCallbacks(activity.periodicSyncTask);
            handler.postDelayed(activity.periodicSyncTask, activity.getSyncIntervalMs());
          }
        }
        break;
      }
      case 20: {
        View view = activity.initialFocusView;
        if (view != null) {
          view.requestFocus();
        }
        break;
      }
      case 21: {
        try {
          // This is a blocking request. Any exception, including one from a null response or
          // client, is swallowed, and then nothing is posted back.
          JSONObject bootstrap = activity.apiClient.request("GET", "/api/app/bootstrap?platform=android&version_code=20", null, false, true);
          JSONObject config = bootstrap.optJSONObject("config");
          if(config != null) {
            // Remote config is applied on this background thread, before the hand-off to the UI.
            activity.remoteConfig.applyRemoteConfig(config);
          }
          JSONObject latestVersion = bootstrap.optJSONObject("latest_version");
          // latest_version is null when absent; JobTask id 14 receives it as it is.
          activity.runOnUiThread(new JobTask(activity, latestVersion, 14));
        }
        catch (Exception ignored) {
        }
        break;
      }
      case 22:
        if(!activity.destroyed && !activity.isFinishing()) {
          // The catalog is rebuilt only when the profile or kids mode differs from the applied
          // values; the rows are refreshed in either case.
          if(activity.appliedProfile != activity.activeProfile || activity.appliedKidsMode != activity.kidsMode) {
            activity.renderCatalog();
          }

          activity.refreshRows();
        }

        break;
      case 23:
        MainActivity.loadCatalog(activity);
        break;
      case 24:
        if(!activity.destroyed) {
          activity.setStatus("Não foi possível abrir o catálogo. Tente sincronizar novamente.");
        }

        break;
      case 25:
        activity.openAccount("register");
        break;
      case 26:
        // Clears the field, the query and the flag together, unlike case 9, which keeps the query.
        activity.searchField.setText("");
        activity.searchQuery = "";
        activity.searchActive = false;
        activity.updateSearchState();
        activity.renderCatalog();
        break;
      case 27: {
        try {
          // A failure in constructing or starting the server goes to case 0; on success the
          // started session goes to JobTask id 8.
          PairingServer session = new PairingServer(activity);
          session.start();
          activity.runOnUiThread(new JobTask(activity, session, 8));
        } catch (Exception e) {
          activity.runOnUiThread(new MainActionRunnable(activity, 0));
        }
        break;
      }
      case 28:
        // The search typed so far, 160 ms after the last keystroke (SearchTextWatcher) or at
        // once on the keyboard's search key.
        activity.searchQuery = activity.searchField.getText().toString().trim();
        // A blank query, once trimmed, turns search off.
        activity.searchActive = !activity.searchQuery.isEmpty();
        activity.updateSearchState();
        activity.renderContent();
        break;
      default:
        // Every id not matched above opens the login form.
        activity.openAccount("login");
        break;
    }
  }
}
