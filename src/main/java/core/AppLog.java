package core;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import account.AccountType;
import app.animation.Logger;
import app.animation.Prefs;
import app.animation.SilentModeScheduler;
import ru.talvovan.app_288000025840.ApplicationCustom;
import ru.talvovan.app_288000025840.R;

/**
 * The app's session state (set up at start, refreshed by the screens, renewed on return) and its
 * server addresses: the base address is the setting Prefs "server"/"base_url", else the string
 * resource server_base_url; the paths below are joined to it.
 */
public class AppLog {
    private static boolean active = false;
    private static final HashMap<String, String> URL_TEMPLATES = new HashMap<String, String>();

    static {
        URL_TEMPLATES.put("report", "api/report");
    }

    public static String getBaseUrl() {
        Context context = ApplicationCustom.getAppContext();
        String base = Prefs.getString("server", "base_url", null, true);
        if (base == null)
            base = context.getString(R.string.server_base_url);
        return base.endsWith("/") ? base : base + "/";
    }

    /** The address of the server call named key. */
    public static String buildUrl(String key) {
        return getBaseUrl() + URL_TEMPLATES.get(key);
    }

    public static void initialize() {
        active = true;
        Logger.info("APPLOG", "initialized, api " + Build.VERSION.SDK_INT);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isApiAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /** The app came back from the background: the account is synced and silent mode recomputed. */
    public static void onAppForeground() {
        AccountType.sync(ApplicationCustom.getAppContext(), "app_foreground");
        SilentModeScheduler.reschedule("app->fg");
    }

    /** A screen came to the front. */
    public static void refresh() {
        active = true;
    }

    /** Times are stored in seconds. */
    public static long toStoredTime(long millis) {
        return millis / 1000;
    }

    public static long fromStoredTime(long stored) {
        return stored * 1000;
    }
}
