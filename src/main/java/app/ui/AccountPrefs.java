/*
 * Keeps account, remote-config or UI values in one SharedPreferences file per instance and works
 * out access state from them. Login stores tokens through saveTokens, which merges the user JSON
 * in through applyAccountFields in the same edit. Server times passed to syncServerClock set a
 * stored offset, and hasActiveAccess and getRemainingAccessMillis add that offset to the local
 * clock. clearSession wipes the session but keeps the installation id and clock offset. A
 * bootstrap flag stored per user id lets first-run work happen once for each user.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;


import java.util.UUID;

import org.json.JSONObject;

/**
 * Wraps one preferences file, chosen by the constructor. Mode 1 gives the account session, any
 * other mode the remote config, and the one-argument form (MainActivity) the UI state.
 */
public final class AccountPrefs {
    /**
     * The single backing file; every read and write of the instance goes through it, so each
     * method only sees keys of the file the constructor picked.
     */
    public final SharedPreferences prefs;

    public AccountPrefs(Context context, int mode) {
        switch (mode) {
            case 1:
                SharedPreferences sharedPreferences = context.getSharedPreferences("orbit_account_session", 0);
                this.prefs = sharedPreferences;
                // An id is created only when none is stored, so it stays the same on later
                // constructions and through clearSession, which writes it back.
                if (sharedPreferences.getString("installation_id", "").isEmpty()) {
                    sharedPreferences.edit().putString("installation_id", UUID.randomUUID().toString()).apply();
                    return;
                }
                return;
            default:
                this.prefs = context.getSharedPreferences("lorvevo_remote_config", 0);
                return;
        }
    }

    public AccountPrefs(Context uiContext) {
        this.prefs = uiContext.getApplicationContext().getSharedPreferences("lorvevo_ui_state", 0);
    }

    public boolean hasActiveAccess() {
        // Without a stored session nothing restricts access.
        if (!hasToken()) {
            return true;
        }
        SharedPreferences sharedPreferences = this.prefs;
        // Access needs the account flag (true when never stored) and either no expiry, stored as
        // 0, or an expiry after the server-adjusted now; e.g. access_until 1000000 with local time
        // 990000 and offset 20000 compares against 1010000, so access is denied.
        return sharedPreferences.getBoolean("account_active", true) && (getAccessUntil() == 0 || getAccessUntil() > System.currentTimeMillis() + sharedPreferences.getLong("server_clock_offset_ms", 0L));
    }

    public long getAccessUntil() {
        return this.prefs.getLong("access_until", 0L);
    }

    /**
     * Writes only the keys present in the JSON, so absent keys keep their stored values, and all
     * puts go out in one apply; the opt fallbacks only matter when a present value can't be
     * converted.
     */
    public void applyRemoteConfig(JSONObject json) {
        SharedPreferences.Editor edit = this.prefs.edit();
        if (json.has("app_name")) {
            edit.putString("app_name", json.optString("app_name", "Lumeo"));
        }
        if (json.has("support_url")) {
            edit.putString("support_url", json.optString("support_url", ""));
        }
        if (json.has("welcome_message")) {
            edit.putString("welcome_message", json.optString("welcome_message", ""));
        }
        if (json.has("maintenance_message")) {
            edit.putString("maintenance_message", json.optString("maintenance_message", ""));
        }
        if (json.has("trial_reminder_title")) {
            edit.putString("trial_reminder_title", json.optString("trial_reminder_title", "Seu teste Lumeo está ativo"));
        }
        if (json.has("trial_reminder_message")) {
            edit.putString("trial_reminder_message", json.optString("trial_reminder_message", ""));
        }
        if (json.has("sync_interval_seconds")) {
            // Clamped to 15..3600 seconds: 5 is stored as 15 and 7200 as 3600.
            edit.putInt("sync_interval_seconds", Math.max(15, Math.min(3600, json.optInt("sync_interval_seconds", 60))));
        }
        if (json.has("trial_reminder_minutes")) {
            // Clamped to 1..1440 minutes, so 0 becomes 1 and 2000 becomes 1440.
            edit.putInt("trial_reminder_minutes", Math.max(1, Math.min(1440, json.optInt("trial_reminder_minutes", 30))));
        }
        if (json.has("starter_playlists_enabled")) {
            edit.putBoolean("starter_playlists_enabled", json.optBoolean("starter_playlists_enabled", true));
        }
        if (json.has("maintenance_mode")) {
            edit.putBoolean("maintenance_mode", json.optBoolean("maintenance_mode", false));
        }
        if (json.has("account_prompt_on_launch")) {
            edit.putBoolean("account_prompt_on_launch", json.optBoolean("account_prompt_on_launch", false));
        }
        if (json.has("player_user_agent")) {
            edit.putString("player_user_agent", json.optString("player_user_agent", "").trim());
        }
        edit.apply();
    }

    public boolean hasToken() {
        // A missing token and an empty one both count as no session; saveTokens stores a null
        // token as empty.
        return !this.prefs.getString("token", "").isEmpty();
    }

    public void clearSession() {
        SharedPreferences sharedPreferences = this.prefs;
        String string = sharedPreferences.getString("installation_id", "");
        long offset = sharedPreferences.getLong("server_clock_offset_ms", 0L);
        // Editor.clear() takes effect before the puts of the same edit, so the installation id and
        // clock offset survive while tokens, account fields and bootstrap flags are removed.
        sharedPreferences.edit().clear().putString("installation_id", string).putLong("server_clock_offset_ms", offset).apply();
    }

    /**
     * The flag key is built from the user id, so without a user id nothing is written.
     */
    public void markBootstrapped() {
        if (getUserId().isEmpty()) {
            return;
        }
        this.prefs.edit().putBoolean("bootstrapped_" + getUserId(), true).apply();
    }

    public boolean needsBootstrap() {
        String key = "bootstrapped_" + getUserId();
        // True only with a token, a non-empty user id and no flag for that id, so a different user
        // signing in on the same file is bootstrapped again.
        return hasToken() && !getUserId().isEmpty() && !this.prefs.getBoolean(key, false);
    }

    public boolean isTrialPlan() {
        return hasToken() && "trial".equals(getPlan());
    }

    public String getPlan() {
        return this.prefs.getString("plan", "");
    }

    /**
     * Stores server minus local time as the offset, but only when it moved at least 5 s from the
     * stored one, and a new offset under 5 s is stored as 0; e.g. stored 0 and a difference of
     * 8000 stores 8000, then 3000 differs by 5000 and stores 0, then 4000 differs from 0 by under
     * 5000 and is ignored.
     */
    public void syncServerClock(long serverTime) {
        long offset = 0;
        if (serverTime <= 0) {
            return;
        }
        long difference = serverTime - System.currentTimeMillis();
        SharedPreferences sharedPreferences = this.prefs;
        if (Math.abs(difference - sharedPreferences.getLong("server_clock_offset_ms", 0L)) < 5000) {
            return;
        }
        if (Math.abs(difference) >= 5000) {
            offset = difference;
        }
        sharedPreferences.edit().putLong("server_clock_offset_ms", offset).apply();
    }

    public long getRemainingAccessMillis() {
        // Uses the same server-adjusted now as hasActiveAccess; never negative, and 0 when no
        // access_until is stored.
        return Math.max(0L, getAccessUntil() - (System.currentTimeMillis() + this.prefs.getLong("server_clock_offset_ms", 0L)));
    }

    public void saveTokens(String token, String tokenType, JSONObject user, String refreshToken) {
        // A null token or token type is stored as empty, which makes hasToken false.
        SharedPreferences.Editor putString = this.prefs.edit().putString("token", token != null ? token : "").putString("token_type", tokenType != null ? tokenType : "");
        // An absent or empty refresh token leaves any stored one in place.
        if (refreshToken != null && !refreshToken.isEmpty()) {
            putString.putString("refresh_token", refreshToken);
        }
        // The account fields join the same edit, so tokens and user data are applied together.
        applyAccountFields(putString, user).apply();
    }

    public void setLastSyncAt(long time) {
        this.prefs.edit().putLong("last_sync_at", time).apply();
    }

    public String getUserId() {
        return this.prefs.getString("user_id", "");
    }

    /**
     * Each field takes the JSON value when its key is present and otherwise the currently stored
     * value, so a partial user object doesn't erase fields; the JSON key "active" maps to
     * account_active and "id" to user_id. A null JSON returns the editor untouched, and the editor
     * is returned for the caller to apply.
     */
    public SharedPreferences.Editor applyAccountFields(SharedPreferences.Editor editor, JSONObject json) {
        if (json == null) {
            return editor;
        }
        SharedPreferences sharedPreferences = this.prefs;
        return editor.putString("user_id", json.optString("id", getUserId())).putString("name", json.optString("name", sharedPreferences.getString("name", ""))).putString("email", json.optString("email", sharedPreferences.getString("email", ""))).putString("plan", json.optString("plan", getPlan())).putBoolean("account_active", json.optBoolean("active", sharedPreferences.getBoolean("account_active", true))).putInt("device_limit", json.optInt("device_limit", sharedPreferences.getInt("device_limit", 0))).putBoolean("paid_once", json.optBoolean("paid_once", sharedPreferences.getBoolean("paid_once", false))).putLong("access_until", json.optLong("access_until", getAccessUntil()));
    }
}
