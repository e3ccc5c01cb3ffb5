package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Loop;

/** TV login by code and QR, and its approval (or a pairing) from a phone's lorvevo:// link. */
@RunWith(RobolectricTestRunner.class)
public class TvLoginTest extends AccountScreens {
    static final String EMAIL = "bia@teste.com";

    @Test
    public void tvShowsCodeAndQrAndSignsInOnceAPhoneApproves() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Leanback on and touchscreen off is what makes the account screen take the TV path with
        // code and QR.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        AccountActivity tv = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Waits for the server to issue a code and for the screen to show that same code.
        assertTrue(Loop.until(() -> account.server.lastTvCode() != null
                && find(root(tv), account.server.lastTvCode()) != null, 15000));
        assertNotNull(findQr(root(tv)));
        assertNotNull(find(root(tv), "Aguardando a autoriza\u00e7\u00e3o pelo celular"));
        Loop.run(2500); // a poll or more, still pending
        assertTrue(!session().hasToken());

        JSONObject phone = accountOnOtherDevice(EMAIL, "senha-forte-1", "celular");
        // Approval is made with the other device's token, not with this device's session.
        call("POST", "/api/auth/tv/approve", new JSONObject().put("code", account.server.lastTvCode()),
                phone.getString("token"));
        assertTrue(Loop.until(() -> session().hasToken(), 15000));
        // The session stored here is marked as a TV token.
        assertEquals("tv", session().prefs.getString("token_type", ""));
        waitFor(() -> root(tv), "Desvincular esta TV");
    }

    @Test
    public void phoneApprovesTvLinkReleasingADeviceAtTheLimit() throws Exception {
        // Starts a TV session directly over the API. The reply's code goes into the link, and its
        // poll_token is used to check the state.
        JSONObject start = call("POST", "/api/auth/tv/start", new JSONObject().put("device_id", "tv-1")
                .put("device_name", "TV da sala").put("platform", "android_tv"), null);
        // An existing device named "antigo" is registered, and the limit dialog later lists it as
        // "Celular antigo" to be removed.
        accountOnOtherDevice(EMAIL, "senha-forte-1", "antigo");
        signInHere(EMAIL, "senha-forte-1");
        AccountActivity phone = openLink("lorvevo://tv-login?code=" + start.getString("code"));
        assertNotNull(find(dialogRoot(), "Autorizar esta TV?"));
        press(dialogRoot(), "Autorizar");
        assertTrue(Loop.until(() -> find(dialogRoot(), "Limite de aparelhos") != null, 15000));
        pickRow("Celular antigo");
        press(dialogRoot(), "Remover e entrar");
        assertTrue(Loop.until(() -> find(dialogRoot(), "TV autorizada") != null, 15000));
        // The state is read from the server, not from the phone's screen.
        JSONObject status = call("GET", "/api/auth/tv/status?token=" + start.getString("poll_token"), null, null);
        assertEquals("approved", status.getString("state"));
        press(dialogRoot(), "Voltar para canais");
        // "Voltar para canais" finishes the account screen.
        assertTrue(phone.isFinishing());
    }

    @Test
    public void signedOutPhoneSignsInFromTvLinkThenAuthorizes() throws Exception {
        JSONObject start = call("POST", "/api/auth/tv/start", new JSONObject().put("device_id", "tv-3")
                .put("device_name", "TV da cozinha").put("platform", "android_tv"), null);
        // The account's other device uses this installation's own id.
        accountOnOtherDevice(EMAIL, "senha-forte-1", session().prefs.getString("installation_id", ""));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lorvevo://tv-login?code=" + start.getString("code")));
        // The link is opened with no session here, so the screen first asks for a sign-in.
        AccountActivity phone = Robolectric.buildActivity(AccountActivity.class, link).setup().get();
        assertNotNull(find(root(phone), "Entre para autorizar esta TV"));
        type(root(phone), "voce@exemplo.com", EMAIL);
        type(root(phone), "Sua senha", "senha-forte-1");
        press(root(phone), "Entrar");
        assertTrue(Loop.until(() -> dialog() != null && find(dialogRoot(), "Autorizar esta TV?") != null, 15000));
        press(dialogRoot(), "Autorizar");
        assertTrue(Loop.until(() -> find(dialogRoot(), "TV autorizada") != null, 15000));
        JSONObject status = call("GET", "/api/auth/tv/status?token=" + start.getString("poll_token"), null, null);
        assertEquals("approved", status.getString("state"));
        // Besides the approved state, the status carries a non-empty token.
        assertTrue(!status.optString("token").isEmpty());
    }

    @Test
    public void phoneApprovesPairingLink() throws Exception {
        JSONObject start = call("POST", "/api/auth/tv/start", new JSONObject().put("device_id", "tv-2")
                .put("device_name", "TV do quarto").put("platform", "android_tv"), null);
        // The account's other device again uses this installation's id.
        accountOnOtherDevice(EMAIL, "senha-forte-1", session().prefs.getString("installation_id", ""));
        signInHere(EMAIL, "senha-forte-1");
        // A pair link leads to the link confirmation ("Vincular") instead of the TV sign-in
        // approval.
        openLink("lorvevo://pair?code=" + start.getString("code"));
        assertNotNull(find(dialogRoot(), "Vincular esta TV?"));
        press(dialogRoot(), "Vincular");
        assertTrue(Loop.until(() -> find(dialogRoot(), "TV vinculada") != null, 15000));
        assertEquals("approved", call("GET", "/api/auth/tv/status?token=" + start.getString("poll_token"),
                null, null).getString("state"));
    }

    static AccountActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        // The result of the wait is ignored. Callers then assert on the dialog themselves.
        Loop.until(() -> dialog() != null && dialog().isShowing(), 5000);
        return a;
    }

    static ImageView findQr(android.view.View view) {
        // Matches by content description and also needs a drawable, so a QR view with no image yet
        // is not counted.
        if (view instanceof ImageView && "QR Code para entrar pelo celular".equals(view.getContentDescription())
                && ((ImageView) view).getDrawable() != null) {
            return (ImageView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            // A depth-first search in child order that returns the first match, or null if none is
            // found.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImageView found = findQr(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
