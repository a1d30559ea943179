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

    /** The address of the server call named key, the account's token in place of __TOKEN__. */
    public static String buildUrl(String key) {
        String token = app.core.Accounts.getToken();
        try {
            token = java.net.URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            token = "";
        }
        return (getBaseUrl() + URL_TEMPLATES.get(key)).replace("__TOKEN__", token);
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

    static {
        URL_TEMPLATES.put("services_catalog", "api/services/catalog?token=__TOKEN__&q=__QUERY__&offset=__OFFSET__");
        URL_TEMPLATES.put("services_add", "api/services/add");
        URL_TEMPLATES.put("services_remove", "api/services/remove");
        URL_TEMPLATES.put("services_read", "api/services/read");
    }

    /** A type and id of an element. */
    public static class ElementId {
        public int type;
        public int id;

        public ElementId(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    /** Services come from ServiceSync (the server's list) instead of the registry: Prefs app_config/sync_mode. */
    public static boolean isSyncMode() {
        return Prefs.getBoolean("app_config", "sync_mode", false, true);
    }

    /** The compact list style: Prefs app_config/compact. */
    public static boolean isCompact() {
        return Prefs.getBoolean("app_config", "compact", false, true);
    }

    /** Logs the label with the time since start (0: now); returns the current time. */
    public static long logTime(String label, long start) {
        long now = System.currentTimeMillis();
        Logger.debug("TIME", start == 0 ? label : label + " " + (now - start) + " ms");
        return now;
    }

    public static void d(Object o) {
        Logger.debug("APPLOG", String.valueOf(o));
    }

    public static void logWarning(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    /** A line of the app's log under tag. */
    public static void log(String tag, String msg) {
        Logger.info(tag, msg);
    }

    /** The signed-in account's token for the server. */
    public static String getToken() {
        return app.core.Accounts.getToken();
    }

    /** A screen's helper object was missing when where ran. */
    public static void logNull(String name, String where) {
        Logger.warn("APPLOG", name + " is null in " + where);
    }

    static {
        URL_TEMPLATES.put("notifications", "api/notifications?token=__TOKEN__");
    }

    // ---- community and home page ----
    static {
        URL_TEMPLATES.put("community_create", "api/community/create?token=__TOKEN__");
        URL_TEMPLATES.put("community_rename", "api/community/rename?token=__TOKEN__&id=__COMMUNITY_ID__&name=__NAME__");
        URL_TEMPLATES.put("community_invite", "api/community/invite?token=__TOKEN__");
        URL_TEMPLATES.put("material_add", "api/material/add?token=__TOKEN__");
        URL_TEMPLATES.put("homepage_get", "api/homepage?token=__TOKEN__");
        URL_TEMPLATES.put("homepage_save", "api/homepage/save?token=__TOKEN__");
    }

    public static boolean isSdkAtLeast(int api) {
        return isApiAtLeast(api);
    }

}
