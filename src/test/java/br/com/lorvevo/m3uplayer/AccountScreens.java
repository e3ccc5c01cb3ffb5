/*
 * Provides the shared fixture and helpers for the account tests: the server rule, a reset of the
 * plan catalogue's static state before each test, and depth-first searches of a view tree by text,
 * button label or hint. Tests reach widgets through root or dialogRoot, act with type, click,
 * press or pickRow, and await asynchronous results with waitFor, which drives the main looper.
 * call speaks HTTP to the server directly, as another device would. accountOnOtherDevice and
 * signInHere build on call to prepare accounts, and session reopens the app's stored account
 * state.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.AccountPrefs;
import app.ui.AppDialog;
import app.ui.PlanCatalog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import support.AccountServerRule;
import support.Loop;

/** Shared steps of the account tests: the stand-in server, finding texts, waiting. */
public abstract class AccountScreens {
    /**
     * The server is reached through this rule's server field for its base URL, last issued codes
     * and access grants.
     */
    @Rule public final AccountServerRule account = new AccountServerRule();

    @Before
    public void resetPlanCatalogue() {
        // PlanCatalog's fields are static and outlive each test in the same JVM; resetting them
        // under the listeners list's monitor leaves no listener, no fetch marked as running and no
        // recent fetch time for the next test.
        synchronized (PlanCatalog.listeners) {
            PlanCatalog.listeners.clear();
            PlanCatalog.fetching = false;
            PlanCatalog.lastFetchTime = 0;
        }
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The most recently created dialog as Robolectric records it, cast to the app's dialog type;
     * the cast throws if that dialog is of another class.
     */
    public static AppDialog dialog() {
        return (AppDialog) ShadowDialog.getLatestDialog();
    }

    public static View dialogRoot() {
        return dialog().getWindow().getDecorView();
    }

    /** The first shown TextView (buttons too) whose text contains the given text, or null. */
    public static TextView find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so texts inside GONE or INVISIBLE
        // panels are never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches by substring, so a short text also matches a longer label; the first hit in
        // depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(View root, String text) {
        TextView view = find(root, text);
        // Fails with the missing text in the message instead of a NullPointerException on the next
        // line.
        assertTrue("no \"" + text + "\" on screen", view != null);
        view.performClick();
    }

    /** Clicks the button whose whole label is the text. */
    public static void press(View view, String label) {
        Button button = button(view, label);
        assertTrue("no button \"" + label + "\"", button != null);
        button.performClick();
    }

    public static Button button(View view, String label) {
        // Whole-label equality and no visibility check, unlike find.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the list row (in a dialog) that shows the text. */
    public static void pickRow(String text) {
        TextView label = find(dialogRoot(), text);
        // The click goes to the label's parent, the row itself, not to the text view.
        assertTrue("no row \"" + text + "\"", label != null);
        ((View) label.getParent()).performClick();
    }

    public static void type(View root, String hint, String value) {
        TextView field = findHint(root, hint);
        assertTrue("no field \"" + hint + "\"", field != null);
        // Sets the text directly, with no key events.
        field.setText(value);
    }

    public static TextView findHint(View view, String hint) {
        // The hint must match exactly; a view without a hint compares as the string null.
        if (view instanceof TextView && hint.equals(String.valueOf(((TextView) view).getHint()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits (driving the main looper) until the view tree shows the text. */
    public static void waitFor(java.util.function.Supplier<View> root, String text) {
        // Polls for up to 15 seconds; on timeout the error lists every text in the tree, hidden
        // ones included, since texts does not check visibility.
        if (!Loop.until(() -> find(root.get(), text) != null, 15000)) {
            throw new AssertionError("\"" + text + "\" did not appear in " + texts(root.get(), new StringBuilder()));
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    public static AccountPrefs session() {
        // A new AccountPrefs on each call, so every check reads what the app has stored at that
        // moment.
        return new AccountPrefs(RuntimeEnvironment.getApplication(), 1);
    }

    /** A call to the stand-in server as another device would make it. */
    protected JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(account.server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // A null token sends no Authorization header, as for the register and login endpoints.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Bodies of status 400 and above come from the error stream, so answers such as an
        // unauthorized error still parse into JSON.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    /** Creates a verified account signed in on another device; returns that device's token answer. */
    protected JSONObject accountOnOtherDevice(String email, String password, String deviceId) throws Exception {
        // Registers, then confirms with the code the server last issued for the address. The
        // confirmation also signs in deviceId under the name Celular plus the id, which tests
        // later look for in device lists.
        call("POST", "/api/auth/register", new JSONObject().put("name", "Ana Souza").put("email", email)
                .put("password", password), null);
        return call("POST", "/api/auth/verify-email", new JSONObject().put("email", email)
                .put("code", account.server.lastCode(email)).put("device_id", deviceId)
                .put("device_name", "Celular " + deviceId), null);
    }

    /** Signs this device in (as the app does after a login) with the given password. */
    protected void signInHere(String email, String password) throws Exception {
        AccountPrefs prefs = session();
        // The device id is this installation's id, so the server records the same device the app
        // reports.
        JSONObject answer = call("POST", "/api/auth/login", new JSONObject().put("email", email)
                .put("password", password).put("device_id", prefs.prefs.getString("installation_id", ""))
                .put("device_name", "Este aparelho"), null);
        // Stores the answer as the app would; token_type falls back to user and a missing refresh
        // token to an empty string.
        prefs.saveTokens(answer.getString("token"), answer.optString("token_type", "user"),
                answer.optJSONObject("account"), answer.optString("refresh_token"));
    }
}
