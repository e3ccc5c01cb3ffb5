/*
 * One listener serves two screens. The constructor used fixes the mode: 0 for AccountActivity link
 * buttons and 1 for MainActivity section buttons. onClick casts the stored activity back to that
 * type, and text and flag mean different things in each mode.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import app.media.MediaUtils;
import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;

/** Click actions for AccountActivity links and MainActivity section buttons. */
public final class MultiClickListener implements View.OnClickListener
{
    public final int mode;
    public final String text;
    public final boolean flag;
    public final Activity context;

    public MultiClickListener(AccountActivity context, boolean flag, String text)
    {
        this.mode = 0;
        this.context = context;
        this.flag = flag;
        this.text = text;
    }

    public MultiClickListener(MainActivity context, String section, boolean onlyFavorites)
    {
        this.mode = 1;
        this.context = context;
        this.text = section;
        this.flag = onlyFavorites;
    }

    @Override
    public void onClick(View view)
    {
        boolean onlyFavorites = this.flag;
        Activity activity = this.context;
        String section = this.text;
        switch (mode)
        {
            case 0 -> { AccountActivity account = (AccountActivity) activity;
                // In mode 0, a true flag means text is the link itself, trimmed, so text must not
                // be null. A false flag opens the fixed site address.
                String url = onlyFavorites ? section.trim() : "https://streaming.example";
                if (!MediaUtils.openUrl(account, url)) { account.screenLayout.showMessage(3, "Não foi possível abrir o link. Acesse " + url.replace("https://", "") + " em outro aparelho."); }
                return; }
            default -> { MainActivity main = (MainActivity) activity;
                main.navigateTo(section);
                // Favorites-only is switched on after navigating, then the button and the list are
                // redrawn to match.
                if (onlyFavorites) { main.favoritesOnly = true; main.updateFavoritesButton(); main.renderContent(); }
            }
        }
    }
}
