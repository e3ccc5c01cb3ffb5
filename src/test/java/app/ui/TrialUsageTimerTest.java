/*
 * Signs in an account on a trial, sets trial_reminder_minutes to 1, and drives TrialUsageTimer on
 * a bare Activity by advancing the Robolectric main looper. Watching time adds up across
 * scheduleReminder and recordUsage pairs: 40 s, then 19 s more stays short of 60 s and no dialog
 * appears, then 2 s more crosses it and the reminder opens. After it is dismissed, another
 * schedule and 120 s bring no new dialog, since the latest dialog is still the same object.
 */
package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import br.com.lorvevo.m3uplayer.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The trial reminder shows once, after trial_reminder_minutes of watching. */
@RunWith(RobolectricTestRunner.class)
public class TrialUsageTimerTest extends AccountScreens {

    @Test
    public void reminderShowsOnceAfterTheConfiguredMinutes() throws Exception {
        accountOnOtherDevice("duda@teste.com", "senha-forte-1", "celular");
        account.server.grantAccess("duda@teste.com", "trial", System.currentTimeMillis() + 86400000L);
        signInHere("duda@teste.com", "senha-forte-1");
        // The reminder threshold is set to one minute, written synchronously with commit.
        new AccountPrefs(RuntimeEnvironment.getApplication(), 0).prefs.edit().putInt("trial_reminder_minutes", 1).commit();
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        TrialUsageTimer timer = new TrialUsageTimer(player);

        timer.scheduleReminder();
        // idleFor moves the main looper's clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        timer.recordUsage(); // playback paused after 40 s
        timer.scheduleReminder();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertSame(null, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertNotNull(find(reminder.getWindow().getDecorView(), "Ver planos"));
        assertNotNull(find(reminder.getWindow().getDecorView(), "Minha conta"));

        reminder.dismiss();
        timer.scheduleReminder();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertSame(reminder, ShadowDialog.getLatestDialog());
    }
}
