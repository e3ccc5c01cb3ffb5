package app.ui;

import android.view.View;
import android.widget.TextView;

import app.media.MediaUtils;

import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.ArrayList;

/**
 * Click listener for the main screen. viewId picks the action, and every id not listed falls into
 * the default branch, which opens the account screen.
 */
public final class MainScreenClickListener implements View.OnClickListener {
    public final int viewId;
    public final MainActivity activity;

    public MainScreenClickListener(MainActivity activity, int viewId) {
        this.viewId = viewId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String action;
        MainActivity activity = this.activity;
        switch (viewId) {
            default:
                String [] ss = MainActivity.sectionKeys;
                activity.closeMenu();
                activity.openAccount();
                return;
            case 1:
                String [] ss2 = MainActivity.sectionKeys;
                activity.dismissDialogs();
                return;
            case 2:
                // Not being signed in is checked before expiry, so a signed-out user is always
                // sent to login.
                if (activity.isNotSignedIn) {
                    activity.openAccount("login");
                } else if (activity.isExpired) {
                    activity.openAccount();
                } else {
                    activity.showM3uInfoDialog();
                }
                return;
            case 3:
                String [] ss5 = MainActivity.sectionKeys;
                activity.showResumeSettings();
                return;
            case 4:
                String [] ss6 = MainActivity.sectionKeys;
                if (activity.menuOpen) {
                    activity.closeMenu();
                } else {
                    activity.openMenu();
                }
                return;
            case 5:
                String [] ss7 = MainActivity.sectionKeys;
                activity.openAccount();
                return;
            case 6:
                String [] ss8 = MainActivity.sectionKeys;
                activity.openPlans();
                return;
            case 7:
                // XOR with true toggles the favorites filter. The button label and content are
                // then redrawn to match.
                activity.favoritesOnly = true ^ activity.favoritesOnly;
                activity.updateFavoritesButton();
                activity.renderContent();
                return;
            case 8:
                String [] ss10 = MainActivity.sectionKeys;
                activity.openPlans();
                return;
            case 9:
                String [] ss11 = MainActivity.sectionKeys;
                activity.openAccount();
                return;
            case 10:
                String [] ss12 = MainActivity.sectionKeys;
                activity.closeMenu();
                return;
            case 11:
                String [] ss13 = MainActivity.sectionKeys;
                activity.closeMenu();
                activity.openPlans();
                return;
            case 12:
                String [] ss14 = MainActivity.sectionKeys;
                activity.closeMenu();
                AccountPrefs p = activity.prefsHelper;
                String supportUrl = "";
                if (p != null) {
                    supportUrl = p.prefs.getString("support_url", "");
                }
                // Only http URLs are opened. An unusable setting and a failed launch show
                // different messages.
                if (!MediaUtils.isHttpUrl(supportUrl)) {
                    activity.showToast("O atendimento ainda não está disponível. Tente novamente mais tarde.", true);
                } else if (!MediaUtils.openUrl(activity, supportUrl)) {
                    activity.showToast("Não foi possível abrir o atendimento.", true);
                }
                return;
            case 13:
                String [] ss15 = MainActivity.sectionKeys;
                activity.closeMenu();
                // The task is posted 260 ms after the menu is closed instead of running at once.
                activity.mainHandler.postDelayed(new MainActivityTask(activity, 1), 260L);
                return;
            case 14:
                String [] ss16 = MainActivity.sectionKeys;
                activity.closeMenu();
                activity.showAbout();
                return;
            case 15:
                String [] ss17 = MainActivity.sectionKeys;
                activity.closeMenu();
                // Item order fixes the index DialogClick receives, so reordering these strings
                // changes which action runs.
                String [] mostradas = new String[]{"Quando considerar um conteúdo concluído", "Como usar o PlayNova", "Limpar filtros da tela"};
                DialogBuilder dialogBuilder = new DialogBuilder(activity);
                dialogBuilder.title = "Configurações";
                dialogBuilder.setItems(mostradas, new DialogClick(activity, 5));
                dialogBuilder.negativeText = "Fechar";
                dialogBuilder.negativeListener = null;
                dialogBuilder.show2();
                return;
            case 16:
                String [] ss18 = MainActivity.sectionKeys;
                activity.closeMenu();
                return;
            case 17:
                // Unlike case 7, this always turns the filter off. It also restores the full
                // channel list before going home.
                activity.favoritesOnly = false;
                TextView textView = activity.favoritesButton;
                if (textView != null) {
                    textView.setText("☆ Favoritos");
                }
                activity.closeMenu();
                activity.navigateTo("home");
                return;
            case 18:
                // Always turns the filter on without toggling. The label is updated only if the
                // button exists.
                activity.favoritesOnly = true;
                TextView textView2 = activity.favoritesButton;
                if (textView2 != null) {
                    textView2.setText("★ Favoritos");
                }
                activity.closeMenu();
                activity.renderContent();
                return;
            case 19:
                String [] ss21 = MainActivity.sectionKeys;
                activity.closeMenu();
                activity.navigateTo("other");
                return;
            case 20:
                String [] ss22 = MainActivity.sectionKeys;
                activity.closeMenu();
                activity.showAddListDialog();
                return;
            case 21:
                String [] ss23 = MainActivity.sectionKeys;
                activity.closeMenu();
                ArrayList<Playlist> playlists = activity.playlistSources;
                if (playlists.isEmpty()) {
                    activity.showToast("Adicione uma lista antes de gerenciar.", false);
                    return;
                }
                // Names keep the order of playlistSources, so a chosen index maps straight to the
                // same playlist.
                String [] names = new String[playlists.size()];
                for (int i = 0; i < playlists.size(); i++) {
                    names[i] = playlists.get(i).name;
                }
                DialogBuilder dialogBuilder2 = new DialogBuilder(activity);
                dialogBuilder2.title = "Gerenciar listas";
                dialogBuilder2.setItems(names, new DialogClick(activity, 6));
                dialogBuilder2.negativeText = "Fechar";
                dialogBuilder2.negativeListener = null;
                dialogBuilder2.show2();
                return;
            case 22:
                String [] ss24 = MainActivity.sectionKeys;
                activity.closeMenu();
                ArrayList<Playlist> playlists2 = activity.playlistSources;
                if (playlists2.isEmpty()) {
                    activity.showToast("Nenhuma lista carregada.", false);
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int activeItems = 0;
                int activeCount = 0;
                for (Playlist source : playlists2) {
                    // Only enabled lists are counted. For example, two enabled lists with 120 and
                    // 30 items give "2 listas ativas · 150 itens".
                    if (source.selected) {
                        activeCount++;
                        activeItems += source.itemCount;
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append("• ").append(source.name).append(" — ").append(source.itemCount).append(" itens");
                    }
                }
                if (activeCount == 0) {
                    action = "Nenhuma lista está ativa no momento. Abra Minhas listas e selecione pelo menos uma.";
                } else {
                    // The singular form is used only when exactly one list is active.
                    action = activeCount + (activeCount == 1 ? " lista ativa" : " listas ativas") + " · " + activeItems + " itens\n\n" + sb;
                }
                DialogBuilder dialogBuilder3 = new DialogBuilder(activity);
                dialogBuilder3.title = "Informações da lista atual";
                dialogBuilder3.message = action;
                dialogBuilder3.positiveText = "OK";
                dialogBuilder3.positiveListener = null;
                dialogBuilder3.show2();
                return;
            case 0:
                String [] ss25 = MainActivity.sectionKeys;
                activity.setStatus("Iniciando conexão local…");
                MainActionRunnable runnable = new MainActionRunnable(activity, 27);
                // Starting the local connection runs on the I/O executor. Only the status text is
                // set on the UI thread.
                activity.ioExecutor.execute(runnable);
                return;
        }
    }
}
