/*
 * Measures how long a trial user spends in a timed session and schedules a reminder once the
 * stored usage reaches a set number of minutes. scheduleReminder opens a session and posts
 * reminderRunnable for the remaining time. recordUsage closes the session and adds the elapsed
 * time to a per-user counter. usageTimer supplies the account data (token, plan, user id), and
 * reminderTimer's prefs hold the per-user counters, the reminder-shown flag and the minutes
 * setting.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.dispatch.JobTask;

public final class TrialUsageTimer {
    public final AccountPrefs usageTimer;
    public final AccountPrefs reminderTimer;
    public final Handler handler;
    public final JobTask reminderRunnable;
    /**
     * trialActive is true from scheduleReminder until the next recordUsage, and lastElapsedMs
     * holds that session's start in elapsedRealtime.
     */
    public boolean trialActive;
    public long lastElapsedMs;

    public TrialUsageTimer(Activity activity) {
        this.handler = new Handler(Looper.getMainLooper());
        this.usageTimer = new AccountPrefs(activity, 1);
        this.reminderTimer = new AccountPrefs(activity, 0);
        this.reminderRunnable = new JobTask(this, activity, 24);
    }

    public final void recordUsage() {
        if (!this.trialActive) {
            return;
        }
        // Returns early with no open session, so a second call adds nothing twice.
        long now = SystemClock.elapsedRealtime();
        String activeUser = this.usageTimer.getUserId();
        // Clamped at zero, and a zero delta writes nothing.
        long delta = Math.max(0, now - this.lastElapsedMs);
        AccountPrefs prefs = this.reminderTimer;
        prefs.getClass();
        if (activeUser != null && !activeUser.isEmpty() && delta > 0) {
            // Characters other than letters, digits, underscore and hyphen become underscores.
            // Example: user a.b@c uses key trial_usage_a_b_c.
            String key = "trial_usage_" + activeUser.replaceAll("[^A-Za-z0-9_-]", "_");
            prefs.prefs.edit().putLong(key, prefs.prefs.getLong(key, 0) + delta).apply();
        }
        this.lastElapsedMs = now;
        this.trialActive = false;
    }

    public final boolean isTrialActive() {
        return this.usageTimer.hasToken() && this.usageTimer.hasActiveAccess() && "trial".equals(this.usageTimer.getPlan()) && !this.usageTimer.getUserId().isEmpty();
    }

    public final void scheduleReminder() {
        if (!isTrialActive()) {
            return;
        }
        String userId = this.usageTimer.getUserId();
        AccountPrefs prefs = this.reminderTimer;
        prefs.getClass();
        StringBuilder sb = new StringBuilder("trial_reminder_shown_");
        String str = "";
        if (userId != null) {
            str = userId.replaceAll("[^A-Za-z0-9_-]", "_");
        }
        // Nothing is scheduled once this user's reminder-shown flag is true. The flag is only read
        // here.
        if (!prefs.prefs.getBoolean(sb.append(str).toString(), false)) {
            this.trialActive = true;
            this.lastElapsedMs = SystemClock.elapsedRealtime();
            // The default of 30 minutes gives 1,800,000 ms. With 1,700,000 ms used, the delay is
            // 100,000 ms, and with usage past the target it floors at 1000 ms.
            long targetMs = prefs.prefs.getInt("trial_reminder_minutes", 30) * 60L * 1000L;
            String userId2 = this.usageTimer.getUserId();
            AccountPrefs prefs2 = this.reminderTimer;
            prefs2.getClass();
            StringBuilder sb2 = new StringBuilder("trial_usage_");
            str = "";
            if (userId2 != null) {
                str = userId2.replaceAll("[^A-Za-z0-9_-]", "_");
            }
            long used = prefs2.prefs.getLong(sb2.append(str).toString(), 0);
            long delay = Math.max(1000, targetMs - used);
            // Removing first leaves at most one pending reminder when this is called again.
            this.handler.removeCallbacks(this.reminderRunnable);
            this.handler.postDelayed(this.reminderRunnable, delay);
        }
    }
}
