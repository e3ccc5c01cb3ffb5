/*
 * Acts as one click listener whose integer action, fixed at construction, picks the behaviour,
 * with target and data cast to whatever that branch expects. Depending on the code, a click opens
 * a password-reset dialog, switches an account screen between login and registration, toggles
 * password masking, shows a category picker, resumes a saved item, opens playlist options, sends
 * the user to the plans page in a browser, or opens the preview screen for an episode. Only the
 * three final fields are kept, so one instance can serve repeated clicks.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.media.MediaUtils;

import br.com.lorvevo.m3uplayer.AccountActivity;
import br.com.lorvevo.m3uplayer.MainActivity;
import br.com.lorvevo.m3uplayer.PlansActivity;
import br.com.lorvevo.m3uplayer.PreviewActivity;

import java.util.ArrayList;
import java.util.TreeSet;

public final class ClickHandler implements View.OnClickListener {
  /**
   * Selects the branch in onClick; target and data must have the types that branch casts them to,
   * or the click throws ClassCastException.
   */
  public final int action;
  public final Object target, data;

  public ClickHandler(Object target, Object data, int action) {
      this.action = action;
      this.target = target;
      this.data = data;
  }

  /**
   * Shortcut for action 2: data is the password field whose masking is toggled and target is the
   * label that names the next action.
   */
  public ClickHandler(EditText data, TextView target) {
      this.action = 2;
      this.data = data;
      this.target = target;
  }

  @Override
  public final void onClick(View view) {
      switch (action) {
          case 0:
              final AccountActivity resetActivity = (AccountActivity) target;
              resetActivity.getClass();
              final String currentEmail = ((EditText) data).getText().toString().trim();
              final ApiClient apiClient = new ApiClient(resetActivity);
              final EditText emailInput = MediaUtils.createEditText(resetActivity, "voce@exemplo.com");
              emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
              emailInput.setText(currentEmail);
              apiClient.addRow(emailInput, MediaUtils.dpToPx((Activity) resetActivity.screenLayout.host, 52.0f), 0);

              final DialogBuilder dialogBuilder = new DialogBuilder(resetActivity);
              dialogBuilder.title = "Recuperar senha";
              dialogBuilder.message = "Digite o e-mail da sua conta. Vamos enviar um código de 6 dígitos para você criar uma nova senha.";
              dialogBuilder.customView = apiClient.getContainer();
              dialogBuilder.negativeText = "Cancelar";
              dialogBuilder.negativeListener = null;
              dialogBuilder.positiveText = "Enviar código";
              dialogBuilder.positiveListener = null;
              final AppDialog appDialog = dialogBuilder.create();
              appDialog.setOnShowListener(new AccountDialogShowListener(resetActivity, appDialog, emailInput, apiClient));
              appDialog.show();
              break;
          case 1:
              final AccountActivity accountActivity = (AccountActivity) target;
              accountActivity.getClass();
              // data is the tapped option's label, and only the exact text "Criar conta" selects
              // registration mode; any other label selects login.
              final boolean creating = "Criar conta".equals((String) data);
              if (creating != accountActivity.registerMode) {
                  // Name and email typed so far are copied into activity fields before
                  // renderContent runs, so they are kept when the mode changes; a null field is
                  // skipped.
                  if (accountActivity.nameField != null) {
                      accountActivity.typedName = accountActivity.nameField.getText().toString().trim();
                  }
                  if (accountActivity.emailField != null) {
                      accountActivity.typedEmail = accountActivity.emailField.getText().toString().trim();
                  }
                  accountActivity.registerMode = creating;
                  accountActivity.renderContent();
              }
              break;
          case 2:
              final EditText passwordField = (EditText) data;
              // True when the text is currently masked, so this click reveals it and the label
              // becomes "Ocultar"; when already unmasked, the click masks it again and the label
              // reads "Mostrar".
              final boolean visible = passwordField.getTransformationMethod() instanceof PasswordTransformationMethod;
              passwordField.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
              passwordField.setSelection(passwordField.getText().length());
              final TextView toggleView = (TextView) target;
              toggleView.setText(visible ? "Ocultar" : "Mostrar");
              toggleView.setContentDescription(visible ? "Ocultar senha" : "Mostrar senha");
              break;
          case 3:
              final MainActivity categoryActivity = (MainActivity) target;
              categoryActivity.getClass();
              final ArrayList categories = new ArrayList();
              categories.add("");
              categories.addAll((TreeSet) data);
              final String[] labels = new String[categories.size()];
              labels[0] = "Todos";
              for (int i = 1; i < categories.size(); i++) {
                  labels[i] = ChannelCategories.cleanCategoryName((String) categories.get(i));
              }
              final DialogBuilder categoryDialog = new DialogBuilder(categoryActivity);
              categoryDialog.title = "Categorias";

              final int checkedItem = Math.max(0, categories.indexOf(categoryActivity.selectedCategory));

              categoryDialog.items = labels;
              categoryDialog.checkedItem = checkedItem;
              // The listener gets the raw category list, so a chosen row index maps back to the
              // uncleaned category name rather than its label.
              categoryDialog.itemListener = new DialogAnswerListener(categoryActivity, categories, 0);

              if (checkedItem < 0) {
                  categoryDialog.checkedItem = Integer.MIN_VALUE;
              }

              categoryDialog.negativeText = "Fechar";
              categoryDialog.negativeListener = null;

              categoryDialog.show();
              break;
          case 4:
              final MainActivity resumeActivity = (MainActivity) target;
              resumeActivity.getClass();
              // A saved progress entry whose contentId no longer matches an item in the current
              // list only produces a toast; playItem is not reached.
              final Channel channel = resumeActivity.findItem(((WatchProgress) data).contentId);
              if (channel == null) {
                  resumeActivity.showToast("Este conteúdo não está mais disponível na lista selecionada.", true);
                  return;
              }
              resumeActivity.playItem(channel);
              break;
          case 5:
              ((MainActivity) target).showListOptions((Playlist) data);
              break;
          case 6:
              final Plan plan = (Plan) data;
              final PlansActivity activity6 = (PlansActivity) target;
              activity6.getClass();
              try {
                  activity6.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://planos.example/index.html#planos")));
                  // These flags and the pending plan id are set only after startActivity returns,
                  // so they stay unchanged when no browser is found.
                  activity6.openedSite = true;
                  activity6.pendingCode = plan.id;
                  activity6.screenLayout.showMessage(0, "No site, entre na sua conta e escolha o plano " + plan.name + ".");
              } catch (final ActivityNotFoundException ex) {
                  activity6.screenLayout.showMessage(3, "Não encontramos um navegador. Abra " + "https://planos.example/index.html#planos".replace("https://", "") + " em outro aparelho.");
              }
              break;
          default:
              // Every action code other than 0 to 6 lands here, with target an EpisodeAdapter and
              // data the Channel to preview.
              final EpisodeAdapter adapter = (EpisodeAdapter) target;
              adapter.getClass();
              final Intent intent = new Intent(adapter.activity, PreviewActivity.class);
              intent.putExtra("content_id", ((Channel) data).key);
              intent.putStringArrayListExtra("live_ids", new ArrayList<String>());
              adapter.activity.startActivity(intent);
              break;
      }
  }
}
