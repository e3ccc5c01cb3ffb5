package app.ui;

import br.com.lorvevo.m3uplayer.AccountActivity;

/**
 * Device picked in the device-limit list while authorizing a TV: removes that device, then
 * approves the TV code again (TaskRunnable kind 1).
 */
public final class AccountCallback implements StringCallback {
    public final AccountActivity activity;
    public final String tvCode;
    public final int kind;

    public AccountCallback(AccountActivity activity, String tvCode, int kind) {
        this.activity = activity;
        this.tvCode = tvCode;
        this.kind = kind;
    }

    @Override
    public final void onResult(String deviceId) {
        activity.setLoading("Removendo o aparelho\u2026", true);
        activity.executor.execute(new TaskRunnable(activity, deviceId, tvCode, 1));
    }
}
