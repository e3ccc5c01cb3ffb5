/*
 * Shows a failed TV code request on the account screen, only while that request is still current
 * and the activity is alive: the error text, then a "Tentar novamente" button
 * (AccountClickListener kind 8) and the given retry button below it, with focus on the first.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.Button;

import br.com.lorvevo.m3uplayer.AccountActivity;

import app.media.MediaUtils;

 /**
  * A requestId that no longer matches generation belongs to an older code, so its error is dropped
  * rather than drawn over the current screen.
  */
 public final class TvCodeErrorTask implements Runnable { public final AccountActivity activity; public final Button retryButton; public final Exception error; public final int requestId; public TvCodeErrorTask(AccountActivity activity, int requestId, Exception error, Button retryButton){this.activity=activity;this.requestId=requestId;this.error=error;this.retryButton=retryButton;} public final void run() { AccountActivity account = this.activity; if (this.requestId==account.generation&&!account.isFinishing()&&!account.isDestroyed()) { account.showException(error); Button actionButton = MediaUtils.createActionButton(account, "Tentar novamente", 0); actionButton.setOnClickListener(new AccountClickListener(account, 8)); account.contentLayout.addView(actionButton, account.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, account.screenLayout.getToolbarHeight(), 14)); account.contentLayout.addView(this.retryButton, account.screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, account.screenLayout.getToolbarHeight(), 10)); actionButton.requestFocus(); } } }
