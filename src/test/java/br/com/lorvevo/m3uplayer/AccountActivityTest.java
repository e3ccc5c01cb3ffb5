/*
 * Drives the account screen end to end under Robolectric against the HTTP server run by the
 * inherited AccountServerRule. It covers sign-up with email confirmation, sign-in errors, the
 * device limit, password reset, sign-out, device removal and the status view. Each test seeds
 * server state through call, accountOnOtherDevice, signInHere or grantAccess, then opens
 * AccountActivity with open. It then types into fields found by hint and presses buttons found by
 * label. Server answers arrive asynchronously and are awaited with Loop.until or waitFor, while
 * messages from local form checks are asserted straight after the click.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Loop;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends AccountScreens {
    static final String EMAIL = "ana@teste.com";

    /**
     * Builds the activity from an explicit intent; a null mode leaves the extra out, so the screen
     * shows whatever it chooses by default. setup() takes it through create, start and resume, so
     * its views exist before the test searches them.
     */
    static AccountActivity open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class);
        if (mode != null) intent.putExtra("mode", mode);
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    @Test
    public void signUpConfirmsTheEmailCodeAndStaysUnpaid() {
        AccountActivity a = open("register");
        type(root(a), "Como devemos te chamar", "Ana Souza");
        type(root(a), "voce@exemplo.com", EMAIL);
        type(root(a), "M\u00ednimo de 8 caracteres", "senha-forte-1");
        click(root(a), "Criar conta e testar");
        // Registration goes to the server, so the confirmation dialog is polled for up to 15
        // seconds while the main looper runs.
        assertTrue(Loop.until(() -> dialog() != null && find(dialogRoot(), "Confirme seu e-mail") != null, 15000));
        // The code the server issued for this address, kept so the test can build one that is
        // certainly wrong.
        String first = account.server.lastCode(EMAIL);

        // An empty code is rejected by the dialog itself: the message is asserted right after the
        // click, with no wait.
        type(dialogRoot(), "C\u00f3digo de 6 d\u00edgitos", "");
        dialog().positiveButton.performClick();
        assertNotNull(find(dialogRoot(), "Digite os 6 n\u00fameros do c\u00f3digo."));
        // Picks a six-digit code unlike the real one: if the server sent 000000 the test types
        // 111111, otherwise 000000, so the server's answer must be the invalid-code message.
        type(dialogRoot(), "C\u00f3digo de 6 d\u00edgitos", first.equals("000000") ? "111111" : "000000");
        dialog().positiveButton.performClick();
        waitFor(AccountScreens::dialogRoot, "C\u00f3digo inv\u00e1lido ou expirado.");

        // The negative button asks for a new code; lastCode is read only after its message
        // appears, so it returns the resent code rather than the first.
        dialog().negativeButton.performClick();
        waitFor(AccountScreens::dialogRoot, "Novo c\u00f3digo enviado.");
        type(dialogRoot(), "C\u00f3digo de 6 d\u00edgitos", account.server.lastCode(EMAIL));
        dialog().positiveButton.performClick();
        // Confirming stores a token and closes the dialog, yet a new account has no paid access,
        // so the screen must show its ended-access state.
        assertTrue(Loop.until(() -> session().hasToken() && !dialog().isShowing(), 15000));
        waitFor(() -> root(a), "ACESSO ENCERRADO");
        assertNotNull(find(root(a), "N\u00e3o. Seu acesso terminou."));
        assertFalse(session().hasActiveAccess());
    }

    @Test
    public void signInFormExplainsEmptyFieldsAndWrongPassword() throws Exception {
        // The account exists and is confirmed, so by the last attempt the only wrong input is the
        // password.
        accountOnOtherDevice(EMAIL, "senha-forte-1", "celular");
        AccountActivity a = open("login");
        // Empty fields are checked one at a time on the device, email before password, each
        // message asserted without waiting for the network.
        press(root(a), "Entrar");
        assertNotNull(find(root(a), "Confira o e-mail. Ele deve ter um formato como nome@exemplo.com."));
        type(root(a), "voce@exemplo.com", EMAIL);
        press(root(a), "Entrar");
        assertNotNull(find(root(a), "Digite sua senha."));
        type(root(a), "Sua senha", "senha-errada");
        press(root(a), "Entrar");
        waitFor(() -> root(a), "E-mail ou senha incorretos.");
        assertFalse(session().hasToken());
    }

    @Test
    public void signInBeforeConfirmingSendsANewCode() throws Exception {
        // Registered but never confirmed, so signing in must lead back to the confirmation step.
        call("POST", "/api/auth/register", new JSONObject().put("name", "Ana Souza").put("email", EMAIL)
                .put("password", "senha-forte-1"), null);
        String first = account.server.lastCode(EMAIL);
        AccountActivity a = open("login");
        type(root(a), "voce@exemplo.com", EMAIL);
        type(root(a), "Sua senha", "senha-forte-1");
        press(root(a), "Entrar");
        assertTrue(Loop.until(() -> dialog() != null && find(dialogRoot(), "Confirme seu e-mail") != null, 15000));
        // The screen behind the dialog also states that confirmation is still pending.
        assertNotNull(find(root(a), "Falta confirmar seu e-mail"));
        assertNotSame(first, account.server.lastCode(EMAIL)); // another e-mail with a code went out
        assertFalse(session().hasToken());
    }

    @Test
    public void signInAtTheDeviceLimitReleasesThePickedDevice() throws Exception {
        // Devices p1 and p2 already hold sessions, so this device signing in is expected to meet
        // the device-limit dialog.
        accountOnOtherDevice(EMAIL, "senha-forte-1", "p1");
        call("POST", "/api/auth/login", new JSONObject().put("email", EMAIL).put("password", "senha-forte-1")
                .put("device_id", "p2").put("device_name", "Celular p2"), null);
        // With no mode extra, the default screen must still offer the sign-in form.
        AccountActivity a = open(null);
        type(root(a), "voce@exemplo.com", EMAIL);
        type(root(a), "Sua senha", "senha-forte-1");
        press(root(a), "Entrar");
        assertTrue(Loop.until(() -> dialog() != null && find(dialogRoot(), "Limite de aparelhos") != null, 15000));
        // Device names follow accountOnOtherDevice's pattern, Celular plus the id, so this row is
        // device p1.
        pickRow("Celular p1");
        press(dialogRoot(), "Remover e entrar");
        assertTrue(Loop.until(() -> session().hasToken(), 15000));
        waitFor(() -> root(a), "Minha conta");
        // Lists devices as this device, with the token the app stored after the retried sign-in.
        String devices = call("GET", "/api/devices", null, session().prefs.getString("token", "")).toString();
        // Ids are matched with their quotes because the name Celular p1 also contains p1; only the
        // id value appears as a quoted p1.
        assertFalse(devices.contains("\"p1\""));
        assertTrue(devices.contains("\"p2\""));
    }

    @Test
    public void passwordResetSendsACodeAndTakesTheNewPassword() throws Exception {
        accountOnOtherDevice(EMAIL, "senha-antiga-1", "celular");
        AccountActivity a = open("login");
        click(root(a), "Esqueci minha senha");
        assertTrue(Loop.until(() -> dialog() != null && find(dialogRoot(), "Recuperar senha") != null, 5000));
        // Submitting with no email shows a local message at once.
        dialog().positiveButton.performClick();
        assertNotNull(find(dialogRoot(), "Digite o e-mail da sua conta."));
        type(dialogRoot(), "voce@exemplo.com", EMAIL);
        dialog().positiveButton.performClick();
        // Once the server has sent a reset code, the dialog changes to the step that takes the
        // code and a new password.
        assertTrue(Loop.until(() -> find(dialogRoot(), "Criar nova senha") != null, 15000));
        String code = account.server.lastCode(EMAIL);
        // Same wrong-code choice as in sign-up: 111111 when the real code is 000000, otherwise
        // 000000.
        type(dialogRoot(), "C\u00f3digo de 6 d\u00edgitos", code.equals("000000") ? "111111" : "000000");
        type(dialogRoot(), "Nova senha (m\u00ednimo 8 caracteres)", "senha-nova-22");
        dialog().positiveButton.performClick();
        waitFor(AccountScreens::dialogRoot, "C\u00f3digo inv\u00e1lido ou expirado.");
        type(dialogRoot(), "C\u00f3digo de 6 d\u00edgitos", code);
        dialog().positiveButton.performClick();
        waitFor(() -> root(a), "Senha alterada");

        // The email is not typed again: the form is expected to still hold it after the reset, so
        // only the new password is entered.
        type(root(a), "Sua senha", "senha-nova-22");
        press(root(a), "Entrar");
        assertTrue(Loop.until(() -> session().hasToken(), 15000));
    }

    @Test
    public void signOutEndsTheSessionOnTheServerToo() throws Exception {
        accountOnOtherDevice(EMAIL, "senha-forte-1", "celular");
        signInHere(EMAIL, "senha-forte-1");
        // The token is read before signing out so the server can be asked about it afterwards.
        String token = session().prefs.getString("token", "");
        AccountActivity a = open(null);
        press(root(a), "Sair da conta");
        press(dialogRoot(), "Sair");
        assertTrue(Loop.until(() -> !session().hasToken(), 15000));
        waitFor(() -> root(a), "Entre na sua conta");
        // The old token now gets unauthorized from /api/me, which shows the session ended on the
        // server and not only in local storage.
        assertEquals("unauthorized", call("GET", "/api/me", null, token).optString("error"));
        // The installation id survives sign-out, so the device keeps the same id for its next
        // sign-in.
        assertFalse(session().prefs.getString("installation_id", "").isEmpty());
    }

    @Test
    public void devicesListRemovesAnotherDevice() throws Exception {
        accountOnOtherDevice(EMAIL, "senha-forte-1", "tv-sala");
        signInHere(EMAIL, "senha-forte-1");
        AccountActivity a = open(null);
        press(root(a), "Meus dispositivos");
        assertTrue(Loop.until(() -> dialog() != null && find(dialogRoot(), "Dispositivos vinculados") != null, 15000));
        // accountOnOtherDevice labelled the other device Celular tv-sala.
        pickRow("Celular tv-sala");
        press(dialogRoot(), "Remover");
        waitFor(() -> root(a), "Aparelho removido.");
        String devices = call("GET", "/api/devices", null, session().prefs.getString("token", "")).toString();
        assertFalse(devices.contains("tv-sala"));
    }

    @Test
    public void statusShowsPaidAccessDevicesAndSupport() throws Exception {
        accountOnOtherDevice(EMAIL, "senha-forte-1", "celular");
        // Monthly access ending ten days and one hour from now: 10 × 86,400,000 ms + 3,600,000 ms.
        // The extra hour keeps the remainder above ten whole days while the test runs, so the
        // screen can read restam 10 dias.
        account.server.grantAccess(EMAIL, "monthly", System.currentTimeMillis() + 10 * 86400000L + 3600000L);
        signInHere(EMAIL, "senha-forte-1");
        AccountActivity a = open(null);
        assertNotNull(find(root(a), "PLANO MENSAL"));
        assertNotNull(find(root(a), "Sim, o plano Mensal est\u00e1 ativo."));
        assertNotNull(find(root(a), "restam 10 dias"));
        assertNotNull(find(root(a), "Seu plano permite 2 aparelhos."));
        assertNotNull(find(root(a), "Renovar ou trocar de plano"));
        // The support button is expected to start a browser view intent for the support address.
        press(root(a), "Abrir vistara.example");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://streaming.example", browser.getDataString());
    }

    @Test
    public void trialShowsItsRemainingShareAsABar() throws Exception {
        // Seeds the cached plan catalogue with a 72-hour trial; commit writes synchronously, so
        // the screen reads this duration when it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("lorvevo_plans", 0).edit().putString("json",
                "{\"plans\":[{\"code\":\"trial\",\"name\":\"Teste\",\"price_cents\":0,\"duration_hours\":72},"
                        + "{\"code\":\"monthly\",\"name\":\"Mensal\",\"price_cents\":1990,\"duration_days\":30}]}").commit();
        accountOnOtherDevice(EMAIL, "senha-forte-1", "celular");
        // The trial ends 36 hours from now: 36 of 72 hours is 50 per cent, which the bar reports
        // through its content description. The 100 per cent check makes sure the bar is not drawn
        // as full.
        account.server.grantAccess(EMAIL, "trial", System.currentTimeMillis() + 36 * 3600000L);
        signInHere(EMAIL, "senha-forte-1");
        AccountActivity a = open(null);
        assertNotNull(find(root(a), "TESTE GR\u00c1TIS"));
        assertNotNull(findDescription(root(a), "Resta 50 por cento do teste"));
        assertNull(findDescription(root(a), "Resta 100 por cento do teste"));
    }

    /**
     * Depth-first search by content description that, unlike find, ignores visibility; a view with
     * no description compares as the string null, which neither text checked here equals.
     */
    static View findDescription(View view, String text) {
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findDescription(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
