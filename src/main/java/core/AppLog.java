package core;

import android.content.Context;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
        URL_TEMPLATES.put("login", "api/login");
        URL_TEMPLATES.put("sync", "api/sync?token=__TOKEN__");
        URL_TEMPLATES.put("email_check", "api/email_check?email=");
        URL_TEMPLATES.put("regions", "api/regions?country=__COUNTRY_ID__");
        URL_TEMPLATES.put("subregions", "api/subregions?region=__REGION_ID__");
        URL_TEMPLATES.put("region_cities", "api/cities?region=__REGION_ID__&region_part=0");
        URL_TEMPLATES.put("cities", "api/cities?region=__REGION_ID__&region_part=__REGION_PART_ID__");
        URL_TEMPLATES.put("register", "api/register?time=__TIME__&key=__KEY__&area=__AREA__");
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

    public static byte[] md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }

    /** Times are stored in seconds. */
    public static long toStoredTime(long millis) {
        return millis / 1000;
    }

    public static long fromStoredTime(long stored) {
        return stored * 1000;
    }

    /** A line of the app's log under tag. */
    public static void log(String tag, String msg) {
        Logger.info(tag, msg);
    }

    /** The signed-in account's token for the server. */
    public static String getToken() {
        return app.core.Accounts.getToken();
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    static {
        URL_TEMPLATES.put("version", "api/version?platform=__PLATFORM__&token=__APP_INFO_TOKEN__");
        URL_TEMPLATES.put("screenshot", "api/screenshot");
        URL_TEMPLATES.put("edit_info", "api/edit_info?kind=__KIND__&id=__ID__&token=__TOKEN__");
    }

    /** A call on an object that is not there yet: logged instead of thrown. */
    public static void logNotInitialized(String name, String call) {
        Logger.warn("NOT_INIT", name + " is null in " + call);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    /** The build is debuggable (the manifest's debuggable flag). */
    public static boolean isDebugMode() {
        Context context = ApplicationCustom.getAppContext();
        return context != null
                && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Bytes free for the app in dir, 0 when dir is unknown. */
    public static long getFreeSpace(java.io.File dir) {
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /** The content address other apps (the installer) read file through: the app's FileProvider. */
    public static android.net.Uri getFileUri(java.io.File file, Context context) {
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }
}
