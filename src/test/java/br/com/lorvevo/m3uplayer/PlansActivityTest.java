/*
 * Checks the plans screen end to end against the fake account server from the shared
 * AccountScreens base. A signed-in account first sees the cached prices and its ended-access
 * notice, then the server's prices. Pressing a plan opens the site in a browser intent. Each pause
 * and resume stands in for coming back from that site and re-reads the account.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Plans: cached then server prices; buying opens the site and the return re-reads the account. */
@RunWith(RobolectricTestRunner.class)
public class PlansActivityTest extends AccountScreens {
    static final String EMAIL = "caio@teste.com";

    @Test
    public void purchaseOpensTheSiteAndTheReturnReadsTheAccountAgain() throws Exception {
        accountOnOtherDevice(EMAIL, "senha-forte-1", "celular");
        signInHere(EMAIL, "senha-forte-1");
        ActivityController<PlansActivity> controller;
        // While this block holds the server's lock, only the cached price text can be on screen.
        // The server's price text ("R$ 19,90") is awaited only after the block exits.
        synchronized (account.server) { // the server answers only after the cached plans are checked
            controller = Robolectric.buildActivity(PlansActivity.class).setup();
            assertNotNull(find(root(controller.get()), "R$ 14,90"));
            assertNotNull(find(root(controller.get()), "Seu acesso terminou"));
        }
        PlansActivity plans = controller.get();
        waitFor(() -> root(plans), "R$ 19,90");

        press(root(plans), "Assinar Mensal");
        Intent site = shadowOf(plans).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://planos.example/index.html#planos", site.getDataString());
        assertNotNull(find(root(plans), "No site, entre na sua conta e escolha o plano Mensal."));
        // The first return comes before any payment, so the screen reports that none was seen and
        // the session still has no active access.
        controller.pause().resume();
        waitFor(() -> root(plans), "Ainda n\u00e3o vimos o pagamento.");
        assertFalse(session().hasActiveAccess());

        press(root(plans), "Assinar Mensal");
        // The expiry is 30 days ahead: 30 * 86400000L = 2,592,000,000 ms. The L suffix keeps this
        // in long arithmetic, since the int product would pass Integer.MAX_VALUE and wrap.
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + 30 * 86400000L);
        // Access is granted while the user is "away", so this resume must read the new plan and
        // update the session.
        controller.pause().resume();
        waitFor(() -> root(plans), "Plano atualizado: Mensal.");
        assertEquals("monthly", session().getPlan());
        assertTrue(session().hasActiveAccess());
        assertNotNull(find(root(plans), "SEU PLANO"));
    }
}
