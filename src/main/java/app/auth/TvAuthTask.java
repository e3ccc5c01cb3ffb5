/*
 * Runs the network side of TV sign-in for an AccountActivity. Kind 1 asks the server for a device
 * code and builds a QR image of its activation link; kind 2 asks for the state of a pending login
 * by its poll token. Neither kind changes views itself: each hands its outcome to a result task
 * posted through runOnUiThread, passing the caller's code along unchanged. The requests run on
 * whatever thread calls run().
 */
package app.auth;

import app.util.AppHelpers;
import app.ui.ApiClient;
import app.ui.ApiException;
import app.ui.AccountPrefs;
import app.ui.TvCodeErrorTask;
import app.ui.QrCodeTask;
import app.ui.ServerPollTask;

import android.graphics.Bitmap;
import android.os.Build;
import android.widget.Button;

import br.com.lorvevo.m3uplayer.AccountActivity;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Kind 1 starts TV login and 2 polls its status; any other kind does nothing (kind 0, the
 * profile installer's result, went with that library code).
 */
public final class TvAuthTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int code;

    /**
     * Generic constructor: for kind 1 the target must be an AccountActivity and the payload a
     * Button, and for kind 2 the payload must be a String poll token, or run() fails with a
     * ClassCastException.
     */
    public TvAuthTask(final Object target, final int code, final Object payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.code = code;
    }

    /**
     * Always builds a kind 2 status poll for the given token.
     */
    public TvAuthTask(final AccountActivity target, final String payload, final int code) {
        this.kind = 2;
        this.target = target;
        this.payload = payload;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                final int code = this.code;
                final Button button = (Button) this.payload;
                final AccountActivity accountActivity = (AccountActivity) this.target;
                // Fails fast with a NullPointerException when the target is null.
                accountActivity.getClass();
                try {
                    final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
                    final ApiClient apiClient = accountActivity.apiClient;
                    String deviceName = "Orbitview TV · " + deviceModel.trim();
                    // The device id is the stored installation_id, or an empty string when none is
                    // stored.
                    JSONObject response = apiClient.request("POST", "/api/auth/tv/start",
                            new JSONObject().put("device_id", ((AccountPrefs) apiClient.session).prefs.getString("installation_id", ""))
                                    .put("device_name", deviceName).put("platform", "android_tv"), false, true);
                    String pollToken = response.optString("poll_token");
                    long expiresIn;
                    if (response.has("expires_in")) {
                        // expires_in is taken as seconds and turned into milliseconds, so 300
                        // becomes 300000.
                        expiresIn = response.optLong("expires_in") * 1000L;
                    } else {
                        // Absolute expiry is converted with the stored server clock offset
                        long expiresAt = response.optLong("expires_at");
                        AccountPrefs accountPrefs = accountActivity.accountPrefs;
                        long now = System.currentTimeMillis();
                        // For example, expires_at 1000000 with offset 500 and now 990000 gives
                        // 9500 ms; an already passed expiry gives zero or less and so takes the
                        // fallback below.
                        expiresIn = expiresAt - (accountPrefs.prefs.getLong("server_clock_offset_ms", 0L) + now);
                    }
                    // Missing or longer than one hour falls back to ten minutes
                    long lifetime = expiresIn <= 0L || expiresIn > 3600000L ? 600000L : expiresIn;
                    String userCode = response.optString("code");
                    String activateUrl = response.optString("activate_url");
                    // Checked before any QR work, so a reply without a token or code goes to the
                    // error path below.
                    if (pollToken.isEmpty() || userCode.isEmpty()) {
                        throw new IOException("O servidor não devolveu o código. Tente gerar outro.");
                    }
                    // Without an activation link the QR task still runs, with a null bitmap.
                    Bitmap qrBitmap = !activateUrl.isEmpty() ? AppHelpers.qrBitmap(420, activateUrl) : null;
                    accountActivity.runOnUiThread(new QrCodeTask(accountActivity, code, pollToken, lifetime, userCode, activateUrl, qrBitmap, button));
                } catch (Exception ex) {
                    // Every failure lands here, including bad JSON, request errors and the
                    // missing-code IOException above.
                    accountActivity.runOnUiThread(new TvCodeErrorTask(accountActivity, code, ex, button));
                }
                return;
            }
            case 2: {
                final String pollToken = (String) this.payload;
                final AccountActivity accountActivity = (AccountActivity) this.target;
                accountActivity.getClass();
                JSONObject tvLoginStatus;
                int status;
                try {
                    // status stays 0 only on success; an ApiException passes on its status code,
                    // any other error gives -1, and both failures pass a null body.
                    tvLoginStatus = accountActivity.apiClient.getTvLoginStatus(pollToken);
                    status = 0;
                } catch (ApiException apiError) {
                    status = apiError.statusCode;
                    tvLoginStatus = null;
                } catch (Exception error) {
                    status = -1;
                    tvLoginStatus = null;
                }
                accountActivity.runOnUiThread(new ServerPollTask(accountActivity, this.code, tvLoginStatus, status));
                return;
            }
        }
    }
}
