/*
 * Carries out one of five deferred jobs picked by kind, taking its inputs from four untyped slots
 * that each branch casts to the types it needs. Kind 0 releases an audio track, kind 1 turns a
 * reset-request response into a code-and-new-password dialog, kind 2 resends a verification email,
 * kind 3 writes a channel's category override, and every other kind delivers a sync result to the
 * open account and main screens. Branches that touch the network or database do so on the running
 * thread and hand follow-ups to the UI thread through runOnUiThread.
 */
package app.dispatch;

import app.ui.AccountPrefs;
import app.ui.ApiClient;
import app.ui.AppDialog;
import app.ui.CatalogDatabase;
import app.ui.Channel;
import app.ui.DialogBuilder;
import app.ui.ErrorDisplayTask;
import app.ui.ScreenState;
import app.ui.VerifyDialogShowListener;
import app.ui.WeakRef;

import app.media.MediaUtils;

import androidx.media3.exoplayer.audio.AudioSink;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Runs one of several deferred actions; {@code kind} picks the action and the four
 * objects are its arguments.
 */
public final class DeferredActionTask implements Runnable {

  /**
   * Each slot's meaning depends on kind; a slot of the wrong type fails with ClassCastException
   * when run casts it.
   */
  public final Object first, second, third, fourth;
  public final int kind;


  public DeferredActionTask(Object first, Object second, Object third, Object fourth, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final void run() {
      // Kinds 0 to 3 have their own branch; every other value, negative ones included, falls to
      // default and is read as a sync result.
      switch (kind) {
      case 0:
        AudioTrack audioTrack = (AudioTrack) first;
        AudioSink.Listener listener = (AudioSink.Listener) second;
        Handler handler = (Handler) third;
        AudioSink.AudioTrackConfig trackConfig = (AudioSink.AudioTrackConfig) fourth;
        try {
          // The finally block runs even if flush or release throws, so the listener notice is
          // still posted before the exception propagates.
          audioTrack.flush();
          audioTrack.release();
        } finally {
          // The handler is only touched when a listener exists, and the post is skipped once its
          // looper thread has died, since a message posted there would never run.
          if (listener != null && handler.getLooper().getThread().isAlive()) {
            handler.post(new JobTask(listener, trackConfig, 1));
          }
        }
        break;
      case 1:
        AccountActivity account = (AccountActivity) first;
        AppDialog dialog = (AppDialog) second;
        JSONObject response = (JSONObject) third;
        String email = (String) fourth;
        dialog.dismiss();
        // A delivery of not_configured means no code was sent, so an error replaces the form; any
        // other value, or a missing key, which optString turns into an empty string, leads to the
        // form.
        if ("not_configured".equals(response.optString("delivery"))) {
          account.showMessage(2, "O envio de e-mail não está disponível agora",
              "Fale com o suporte para recuperar o acesso.");
        } else {
          account.showMessage(1, "Se este e-mail tiver conta, enviamos um código",
              "Ele vale por 15 minutos. Olhe também a caixa de spam.");
          ApiClient form = new ApiClient(account);
          // The code field takes digits only, centered with wide letter spacing; its row is 54 dp
          // high and the password row 52 dp.
          EditText codeField = MediaUtils.createEditText(account, "Código de 6 dígitos");
          codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
          codeField.setGravity(Gravity.CENTER);
          codeField.setTextSize(22.0F);
          codeField.setLetterSpacing(0.25F);
          form.addRow(codeField, MediaUtils.dpToPx((Activity) account.screenLayout.host, 54.0F), 0);
          EditText passwordField = MediaUtils.createEditText(account, "Nova senha (mínimo 8 caracteres)");
          form.addRow(account.createPasswordField(passwordField, "newPassword"), MediaUtils.dpToPx((Activity) account.screenLayout.host, 52.0F), 10);
          DialogBuilder builder = new DialogBuilder(account);
          builder.title = "Criar nova senha";
          builder.message = "Digite o código recebido em " + email + " e escolha a nova senha.";
          builder.customView = form.getContainer();
          builder.negativeText = "Cancelar";
          // Both button listeners stay null here; the fields, form, dialog and email go to the
          // show listener set below instead.
          builder.negativeListener = null;
          builder.positiveText = "Trocar senha";
          builder.positiveListener = null;
          AppDialog resetDialog = builder.create();
          resetDialog.setOnShowListener(
              new VerifyDialogShowListener(account, resetDialog, codeField, passwordField, form, email));
          resetDialog.show();
        }

      return;
      case 2:
        String resendEmail = (String) second;
        Button button = (Button) third;
        ApiClient client = (ApiClient) fourth;
        AccountActivity activity = (AccountActivity) first;
        // The request is made directly on the thread running this task; its outcome reaches the
        // button and client only through runOnUiThread, with any Exception routed to
        // ErrorDisplayTask.
        try {
          ApiClient api = activity.apiClient;
          JSONObject body = new JSONObject();
          api.request("POST", "/api/auth/resend-verification",
              api.addDeviceInfo(body.put("email", resendEmail)), false, true);
          activity.runOnUiThread(new JobTask(button, client, 6));
          break;
        } catch (Exception error) {
          activity.runOnUiThread(new ErrorDisplayTask(button, client, error, 1));
          break;
        }
      case 3:
        MainActivity main = (MainActivity) first;
        String channelKey = ((Channel) second).key;
        String category = (String) third;
        ContentValues values = new ContentValues();
        // A null category is stored as an empty string, so the column is always written.
        if (category == null) {
          category = "";
        }

        values.put("category_override", category);
        // Only the row whose id equals the channel key changes; an unknown key updates nothing yet
        // still bumps the version and posts the follow-up.
        main.store.getWritableDatabase().update("items", values, "id=?", new String[]{channelKey});
        CatalogDatabase.bumpItemVersion();
        main.runOnUiThread(new JobTask(main, (DialogInterface) fourth, 12));
      break;
      default:
      AccountPrefs p = (AccountPrefs) first;
        String expectedKey = (String) second;
        ScreenState s = (ScreenState) third;
        ArrayList screenRefs = (ArrayList) fourth;
        // The key that started the sync must equal the current user and token type joined by a
        // bar, for example 42|bearer for user 42 with token type bearer; a missing token type
        // compares as empty. Because && binds tighter than ||, a mismatched key only passes when
        // the state is paused and no token remains.
        boolean sameSession = expectedKey.equals(p.getUserId() + "|" + p.prefs.getString("token_type", ""));
        // Only report results for the session that started the sync, or when it was ended.
        if (sameSession || s.paused && !p.hasToken()) {
            Iterator it = screenRefs.iterator();
            while (it.hasNext()) {
              WeakRef ref;
              // Index 0 marks an account screen and any other index the main screen; a reference
              // whose screen was collected, or is finishing or destroyed, is skipped.
              switch ((ref = (WeakRef) it.next()).index) {
                case 0:
                  AccountActivity accountScreen = (AccountActivity) ref.target.get();
                  if (accountScreen != null && !accountScreen.isFinishing() && !accountScreen.isDestroyed()) {
                    // Re-rendering redraws the last sync time and ends the loading state.
                    accountScreen.renderContent();
                    if (s.ready) {
                      accountScreen.showMessage(1, "Listas atualizadas", null);
                    } else {
                      // A null or empty message falls back to a generic failure text.
                      String msg = s.message;
                      accountScreen.showMessage(2,
                          msg == null || msg.isEmpty() ? "Não foi possível atualizar agora"
                              : s.message, "Confira sua internet e toque em “Sincronizar agora”.");
                    }
                  }
                  break;
                default:
                      MainActivity screen = (MainActivity) ref.target.get();
                      if (screen != null && !screen.destroyed && !screen.isFinishing()) {
                          // The status line is cleared on success and shows the sync message
                          // otherwise.
                          screen.setStatus(s.ready ? "" : s.message);
                          boolean signedIn = screen.accountState.hasToken();
                          screen.isNotSignedIn = signedIn ^ true;
                          // Expiry applies only to a signed-in user, when the sync state is
                          // disabled or the account lacks active access.
                          screen.isExpired =
                              signedIn && (!s.enabled || !screen.accountState.hasActiveAccess());
                          screen.updateTrialBanner();
                          screen.updateMenuState();
                          // A paused state means the session was ended: the screen re-renders and,
                          // only while resumed, shows the toast, marks the welcome as shown and
                          // opens the account screen; no refresh is scheduled on this path.
                          if (s.paused) {
                              screen.renderContent();
                              if (screen.resumed) {
                                screen.showToast(
                                    "A sessão deste aparelho foi encerrada. Conecte sua conta novamente.",
                                    true);
                                screen.welcomeShown = true;
                                screen.openAccount();
                              }
                            } else {
                              // Otherwise an expired account re-renders and shows the expired
                              // dialog if resumed, and a ready state schedules the next refresh
                              // with false.
                              if (screen.isExpired) {
                                screen.renderContent();
                                if (screen.resumed) {
                                  screen.showExpiredDialog();
                                }
                              }

                              if (s.ready) {
                                  screen.scheduleRefresh(false);
                              }
                            }
                      }
              }
            }
          }

          return;
      }
    }
}
