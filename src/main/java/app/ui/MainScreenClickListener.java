/*
 * Routes clicks on the main screen's controls to MainActivity, using one listener instance per
 * control, chosen by viewId. Most menu entries first close the side menu and then open a screen, a
 * dialog or a toast. A few entries toggle the favorites filter and re-render the content in place.
 * Dialogs are built with DialogBuilder, and their item clicks go to DialogClick with kinds 5 and
 * 6.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.media.MediaUtils;

import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.ArrayList;

public final class MainScreenClickListener implements View.OnClickListener {
    /**
     * Selects the action in onClick. Ids without their own case fall to the default branch, which
     * closes the menu and opens the account screen.
     */
    public final int viewId;
    public final MainActivity activity;

    public MainScreenClickListener(MainActivity activity, int viewId) {
        this.viewId = viewId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String message;
        MainActivity activity = this.activity;
        switch (viewId) {
            default:
                activity.closeMenu();
                activity.openAccount();
                return;
            case 1:
                activity.dismissDialogs();
                return;
            case 2:
                // Signed-out users go to the account screen's login page and expired users go to
                // the account screen. Only the remaining users see the M3U info dialog.
                if (activity.isNotSignedIn) {
                    activity.openAccount("login");
                } else if (activity.isExpired) {
                    activity.openAccount();
                } else {
                    activity.showM3uInfoDialog();
                }
                return;
            case 3:
                activity.showResumeSettings();
                return;
            case 4:
                if (activity.menuOpen) {
                    activity.closeMenu();
                } else {
                    activity.openMenu();
                }
                return;
            case 5:
                activity.openAccount();
                return;
            case 6:
                activity.openPlans();
                return;
            case 7:
                // XOR with true flips the flag. The button label and the content are then
                // refreshed to match.
                activity.favoritesOnly = true ^ activity.favoritesOnly;
                activity.updateFavoritesButton();
                activity.renderContent();
                return;
            case 8:
                activity.openPlans();
                return;
            case 9:
                activity.openAccount();
                return;
            case 10:
                activity.closeMenu();
                return;
            case 11:
                activity.closeMenu();
                activity.openPlans();
                return;
            case 12:
                activity.closeMenu();
                // remoteConfig may be null. In that case the URL stays empty, fails the HTTP check
                // and produces the not-available toast.
                AccountPrefs prefs = activity.remoteConfig;
                String supportUrl = "";
                if (prefs != null) {
                    supportUrl = prefs.prefs.getString("support_url", "");
                }
                if (!MediaUtils.isHttpUrl(supportUrl)) {
                    activity.showToast("O atendimento ainda não está disponível. Tente novamente mais tarde.", true);
                } else if (!MediaUtils.openUrl(activity, supportUrl)) {
                    activity.showToast("Não foi possível abrir o atendimento.", true);
                }
                return;
            case 13:
                activity.closeMenu();
                // The menu closes first, and the follow-up task runs 260 ms later on the main
                // handler.
                activity.mainHandler.postDelayed(new MainActivityTask(activity, 1), 260L);
                return;
            case 14:
                activity.closeMenu();
                activity.showAbout();
                return;
            case 15:
                activity.closeMenu();
                String [] options = new String[]{"Quando considerar um conteúdo concluído", "Como usar o PlayNova", "Limpar filtros da tela"};
                DialogBuilder settingsDialog = new DialogBuilder(activity);
                settingsDialog.title = "Configurações";
                // Choices in this list go to DialogClick with kind 5.
                settingsDialog.setItems(options, new DialogClick(activity, 5));
                settingsDialog.negativeText = "Fechar";
                settingsDialog.negativeListener = null;
                settingsDialog.show();
                return;
            case 16:
                activity.closeMenu();
                return;
            case 17:
                // Clearing the filter sets the label text directly rather than calling
                // updateFavoritesButton, and then navigates home. The label update is skipped when
                // favoritesButton is null.
                activity.favoritesOnly = false;
                TextView favoritesButton = activity.favoritesButton;
                if (favoritesButton != null) {
                    favoritesButton.setText("☆ Favoritos");
                }
                activity.closeMenu();
                activity.navigateTo("home");
                return;
            case 18:
                // Forces the favorites filter on, unlike id 7, which toggles it. It then
                // re-renders without navigating.
                activity.favoritesOnly = true;
                TextView button = activity.favoritesButton;
                if (button != null) {
                    button.setText("★ Favoritos");
                }
                activity.closeMenu();
                activity.renderContent();
                return;
            case 19:
                activity.closeMenu();
                activity.navigateTo("other");
                return;
            case 20:
                activity.closeMenu();
                activity.showAddListDialog();
                return;
            case 21:
                activity.closeMenu();
                ArrayList<Playlist> playlists = activity.playlistSources;
                // With no playlists there is nothing to manage, so only a toast is shown.
                if (playlists.isEmpty()) {
                    activity.showToast("Adicione uma lista antes de gerenciar.", false);
                    return;
                }
                // Names are listed in playlistSources order, and choices go to DialogClick with
                // kind 6.
                String [] names = new String[playlists.size()];
                for (int i = 0; i < playlists.size(); i++) {
                    names[i] = playlists.get(i).name;
                }
                DialogBuilder listsDialog = new DialogBuilder(activity);
                listsDialog.title = "Gerenciar listas";
                listsDialog.setItems(names, new DialogClick(activity, 6));
                listsDialog.negativeText = "Fechar";
                listsDialog.negativeListener = null;
                listsDialog.show();
                return;
            case 22:
                activity.closeMenu();
                ArrayList<Playlist> sources = activity.playlistSources;
                if (sources.isEmpty()) {
                    activity.showToast("Nenhuma lista carregada.", false);
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int activeItems = 0;
                int activeCount = 0;
                // Only selected playlists count. Each one adds a bullet line and adds its
                // itemCount to the total.
                for (Playlist source : sources) {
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
                    message = "Nenhuma lista está ativa no momento. Abra Minhas listas e selecione pelo menos uma.";
                } else {
                    // Example: two selected lists with 10 and 5 items give "2 listas ativas · 15
                    // itens", then a blank line, then the two bullet lines. A single active list
                    // uses the singular form.
                    message = activeCount + (activeCount == 1 ? " lista ativa" : " listas ativas") + " · " + activeItems + " itens\n\n" + sb;
                }
                DialogBuilder infoDialog = new DialogBuilder(activity);
                infoDialog.title = "Informações da lista atual";
                infoDialog.message = message;
                infoDialog.positiveText = "OK";
                infoDialog.positiveListener = null;
                infoDialog.show();
                return;
            case 0:
                // Id 0 shows a status and starts the local connection on ioExecutor rather than in
                // the click handler.
                activity.setStatus("Iniciando conexão local…");
                activity.ioExecutor.execute(new MainActionRunnable(activity, 27));
                return;
        }
    }
}
