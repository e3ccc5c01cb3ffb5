package app.ui;

/**
 * The guard that the catalogue sync (AppHelpers.syncCatalog) runs between its steps: kind 1 checks that the
 * session is still the account that the sync started for (StateSync.ensureSameAccount), so
 * data fetched for one account is never written after a switch.
 */
public final class SyncRunnable implements Runnable {
    public final AccountPrefs prefs;
    public final String accountKey;
    public final int kind;

    public SyncRunnable(AccountPrefs prefs, String accountKey, int kind) {
        this.prefs = prefs;
        this.accountKey = accountKey;
        this.kind = kind;
    }

    @Override
    public void run() {
        StateSync.ensureSameAccount(prefs, accountKey);
    }
}
