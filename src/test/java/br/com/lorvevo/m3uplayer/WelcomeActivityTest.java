/*
 * Checks the welcome screen. The cached plans and a trial button show at once, then the server's
 * prices replace them and the trial button goes away. It also checks that the screen records that
 * it was seen and that its buttons start the plans, register and login screens.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Welcome: cached plans at once, the server's after; its three buttons. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AccountScreens {

    @Test
    public void showsCachedPlansThenServerPlansAndOpensEachPath() {
        WelcomeActivity welcome;
        // Holding the server's lock keeps the first assertions on the cached content only.
        synchronized (account.server) { // the server answers only after the cached plans are checked
            welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            assertNotNull(find(root(welcome), "R$ 14,90"));
            assertNotNull(button(root(welcome), "Testar gr\u00e1tis"));
        }
        // A final copy, so the lambda below can capture it.
        WelcomeActivity w = welcome;
        waitFor(() -> root(w), "R$ 19,90");
        // The server offers no trial, so the first button only creates the account.
        assertNull(button(root(w), "Testar gr\u00e1tis"));
        // The screen marks itself seen in the same preferences file the player reads its threshold
        // from.
        assertTrue(w.getSharedPreferences("lorvevo_ui_state", 0).getBoolean("welcome_seen", false));

        press(root(w), "Conhecer os planos");
        assertEquals(PlansActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        press(root(w), "Criar conta");
        // "Criar conta" asks for the register mode.
        assertEquals("register", shadowOf(w).getNextStartedActivity().getStringExtra("mode"));
        press(root(w), "J\u00e1 tenho conta");
        Intent login = shadowOf(w).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("mode"));
        // After "Já tenho conta" starts the login screen, the welcome screen is finishing.
        assertTrue(w.isFinishing());
    }
}
