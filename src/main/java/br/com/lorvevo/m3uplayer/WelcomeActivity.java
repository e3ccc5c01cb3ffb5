/*
 * Marks the welcome screen as seen, makes sure an installation id exists, then closes at once when
 * the account session already holds a token. Otherwise it builds a ScreenLayout and a
 * ScreenUpdater, fills the updater with the stored plans and hands it to a plan refresh request.
 * The seen flag and id are written before the token check, so both happen even when the screen
 * closes immediately.
 */
package br.com.lorvevo.m3uplayer;

import app.ui.PlanCatalog;
import app.ui.ScreenLayout;
import app.ui.ScreenUpdater;

import app.media.MediaUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public final class WelcomeActivity extends Activity {

    public ScreenLayout screenLayout;
    public boolean isTv;
    public String statusText = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTv = MediaUtils.isTvDevice(this);
        getApplicationContext().getSharedPreferences("lorvevo_ui_state", MODE_PRIVATE).edit()
                .putBoolean("welcome_seen", true).apply();
        prepareAnonymousIdentity();
        SharedPreferences session = getSharedPreferences(
                "orbit_account_session", MODE_PRIVATE);
        if (!session.getString("token", "").isEmpty()) {
            finish();
            return;
        }

        screenLayout = new ScreenLayout(this, isTv);
        ScreenUpdater screenUpdater = new ScreenUpdater(this, 2);
        Context applicationContext = getApplicationContext();
        screenUpdater.refresh(PlanCatalog.loadPlans(applicationContext));
        PlanCatalog.requestPlanRefresh(applicationContext, screenUpdater);
    }

    private void prepareAnonymousIdentity() {
        SharedPreferences session = getSharedPreferences(
                "orbit_account_session", MODE_PRIVATE);
        if (session.getString("installation_id", "").isEmpty()) {
            // A random UUID is generated only when none is stored, so the id stays the same across
            // launches.
            session.edit().putString("installation_id", UUID.randomUUID().toString()).apply();
        }
    }

}
