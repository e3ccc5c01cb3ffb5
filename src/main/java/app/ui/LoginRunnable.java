/*
 * Sends a login or registration request off the UI thread, then passes each outcome back to the
 * account screen with runOnUiThread. Both request bodies go through addDeviceInfo before the POST.
 * A successful reply either asks for email verification or carries tokens that are stored in
 * accountPrefs. Errors are sorted by their ApiException code.
 */
package app.ui;

import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;

import org.json.JSONObject;

 /**
  * Login sends email and password, plus release_device_id only when deviceId is non-null and
  * non-empty; registration sends name, email and password. If the reply has verification_required
  * set to true, no tokens are saved and AccountActionTask mode 1 runs. Otherwise the token, the
  * token_type (default "user"), the account object and refresh_token are saved before
  * AccountStepTask step 2 runs. On a failed login with code email_not_verified, a
  * resend-verification POST is tried and its failure ignored, then AccountActionTask mode 2 runs.
  * Code device_limit_reached hands the error body and the three inputs to AccountTask. Every other
  * failure, including every registration failure, goes to ErrorReporter.
  */
 public final class LoginRunnable implements Runnable { public final AccountActivity activity; public final EditText emailInput; public final EditText nameInput; public final String email; public final String name; public final String password; public final EditText passwordInput; public final String deviceId; public final boolean register; public LoginRunnable(AccountActivity activity, boolean register, String name, String email, String password, String deviceId, EditText nameInput, EditText emailInput, EditText passwordInput){ this.activity=activity; this.register=register; this.name=name; this.email=email; this.password=password; this.deviceId=deviceId; this.nameInput=nameInput; this.emailInput=emailInput; this.passwordInput=passwordInput; } public final void run() { final String name = this.name; AccountActivity account = this.activity; boolean register = this.register; String email = this.email; String password = this.password; try { JSONObject body; ApiClient apiClient; if (!register) { apiClient = account.apiClient; JSONObject request = new JSONObject().put("email", email).put("password", password); String deviceId = this.deviceId; if (deviceId != null && !deviceId.isEmpty()) { request.put("release_device_id", deviceId); } body = apiClient.addDeviceInfo(request); } else { apiClient = account.apiClient; body = apiClient.addDeviceInfo(new JSONObject().put("name", name).put("email", email).put("password", password)); } JSONObject response = apiClient.request("POST", register ? "/api/auth/register" : "/api/auth/login", body, false, true); if (response.optBoolean("verification_required", false)) { account.runOnUiThread(new AccountActionTask(activity, email, 1)); } else { account.accountPrefs.saveTokens(response.optString("token"), response.optString("token_type", "user"), response.optJSONObject("account"), response.optString("refresh_token")); account.runOnUiThread(new AccountStepTask(account, 2)); } } catch (Exception exception) { if (!register && (exception instanceof ApiException) && "email_not_verified".equals(((ApiException)exception).errorCode)) { try { ApiClient apiClient = this.activity.apiClient; apiClient.request("POST", "/api/auth/resend-verification", apiClient.addDeviceInfo(new JSONObject().put("email", email)), false, true); } catch (Exception ignored) { } account.runOnUiThread(new AccountActionTask(activity, email, 2)); } else if (!register && (exception instanceof ApiException) && "device_limit_reached".equals(((ApiException)exception).errorCode)) { account.runOnUiThread(new AccountTask(activity, ((ApiException)exception).body, nameInput, emailInput, passwordInput, 0)); } else { account.runOnUiThread(new ErrorReporter(activity, exception, 2)); } } } }
