package support;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;

import java.io.File;

import app.ui.CatalogDatabase;
import stubs.PaidAccountServer;

/**
 * Starts the stand-in account server (stubs/java/stubs/AccountServer, with the test-only
 * grantAccess of stubs.PaidAccountServer) on 127.0.0.1 for each
 * test, points the app at it (ORBIT_API_BASE_URL) and starts each test with empty app data.
 * {@code newInstall()} wipes the app's data again mid-test, to play a second install.
 *
 * <pre>
 *   &#64;Rule public final AccountServerRule account = new AccountServerRule();
 *   ... account.server.lastCode(email); account.server.grantAccess(email, "monthly", until);
 * </pre>
 */
public final class AccountServerRule extends ExternalResource {
    private static final String[] PREFS = {"orbit_account_session", "lorvevo_remote_config",
            "lorvevo_ui_state", "lorvevo_plans"};

    public PaidAccountServer server;

    @Override
    protected void before() throws Throwable {
        server = PaidAccountServer.start();
        System.setProperty("ORBIT_API_BASE_URL", server.baseUrl());
        newInstall();
    }

    @Override
    protected void after() {
        System.clearProperty("ORBIT_API_BASE_URL");
        if (server != null) {
            server.close();
        }
    }

    /** Empties the app's preferences and databases, as on a fresh install of the app. */
    public void newInstall() {
        Context context = RuntimeEnvironment.getApplication();
        closeSharedDatabase();
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(".xml")) {
                    clear(context, file.substring(0, file.length() - 4));
                }
            }
        }
        for (String name : PREFS) {
            clear(context, name);
        }
    }

    private static void clear(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /**
     * The app keeps one process-wide CatalogDatabase (a static field): close it and drop it, so
     * the next use opens the new (empty) database.
     */
    private static void closeSharedDatabase() {
        CatalogDatabase instance = CatalogDatabase.instance;
        if (instance != null) {
            instance.keepOpen = false;
            instance.close();
            CatalogDatabase.instance = null;
        }
    }
}
