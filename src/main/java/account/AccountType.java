package account;

import android.content.Context;

import app.animation.Logger;
import app.animation.Prefs;

/**
 * The signed-in account: set up and loaded from Prefs "accounts" at start, synced with the server.
 */
public class AccountType {
    private static int currentAccountId = 0;

    public static void setup(Context context) {
        Logger.info("ACCOUNT", "setup");
    }

    public static void load(Context context) {
        currentAccountId = Prefs.getInt("accounts", "current_account_id", 0, true);
        Logger.info("ACCOUNT", "loaded account " + currentAccountId);
    }

    /** Syncs the current account's data; reason names the caller in the log. */
    public static void sync(Context context, String reason) {
        if (currentAccountId <= 0) {
            Logger.info("ACCOUNT", "sync(" + reason + "): no account");
            return;
        }
        Logger.info("ACCOUNT", "sync(" + reason + ") account " + currentAccountId);
    }
}
