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
        URL_TEMPLATES.put("version", "api/version?platform=__PLATFORM__&token=__APP_INFO_TOKEN__");
        URL_TEMPLATES.put("screenshot", "api/screenshot");
        URL_TEMPLATES.put("edit_info", "api/edit_info?kind=__KIND__&id=__ID__&token=__TOKEN__");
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

    // ---- forums ----
    static {
        URL_TEMPLATES.put("forum_entry", "api/forums/entry?token=__TOKEN__&element=__MINITEL__&join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__");
        URL_TEMPLATES.put("forum_change_position", "api/forums/position?token=__TOKEN__&element=__MINITEL__");
        URL_TEMPLATES.put("forum_new_channel", "api/forums/new_channel?token=__TOKEN__");
        URL_TEMPLATES.put("forum_search", "api/forums/search?token=__TOKEN__&q=");
        URL_TEMPLATES.put("forum_read", "api/forums/read?token=__TOKEN__&element=__MINITEL__");
        URL_TEMPLATES.put("forum_messages", "api/forums/messages?token=__TOKEN__&element=__MINITEL__&count=__COUNT__&skip=__SKIP__&before=__BEFORE__");
        URL_TEMPLATES.put("forum_message", "api/forums/message?token=__TOKEN__&element=__MINITEL__&ser=__SER__&num=__NUM__");
        URL_TEMPLATES.put("forum_save", "api/forums/save?token=__TOKEN__");
        URL_TEMPLATES.put("forum_history", "api/forums/history?token=__TOKEN__&element=__MINITEL__&ser=__SER__&num=__NUM__");
        URL_TEMPLATES.put("forum_status", "api/forums/status?token=__TOKEN__");
    }

    /** An element or message key: its type (or server part) and id, written "type:id". */
    public static class ElementId {
        public int type;
        public int id;

        public ElementId(int type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ElementId && ((ElementId) o).type == type && ((ElementId) o).id == id;
        }

        @Override
        public int hashCode() {
            return type * 100003 + id;
        }

        @Override
        public String toString() {
            return type + ":" + id;
        }

        /** A set of message keys (server part, number). */
        public static class MessageKeySet {
            private final java.util.HashSet<ElementId> keys = new java.util.HashSet<ElementId>();

            public void add(int type, int id) {
                keys.add(new ElementId(type, id));
            }

            public boolean contains(int type, int id) {
                return keys.contains(new ElementId(type, id));
            }

            public int size() {
                return keys.size();
            }
        }
    }

    /** Channels mode: the app lists the server's channel services (Prefs app_config "channels_mode"). */
    public static boolean isChannelsMode() {
        return Prefs.getBoolean("app_config", "channels_mode", false, true);
    }

    /** A template's address made ready to call: the account's token put in, relative paths joined to the base. */
    public static String resolveUrl(String url) {
        if (url == null || url.length() == 0)
            return null;
        String token = app.core.Accounts.getToken();
        try {
            token = java.net.URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        url = url.replace("__TOKEN__", token);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = getBaseUrl() + url;
        return url;
    }

    /** Like resolveUrl, for pages shown in a web view. */
    public static String prepareUrl(String url) {
        return resolveUrl(url);
    }

    public static boolean isSdkAtLeast(int api) {
        return isApiAtLeast(api);
    }

    /** Logs a timing point; returns the time now (ms) for the next point's start. */
    public static long logTiming(String label, long start) {
        long now = System.currentTimeMillis();
        Logger.debug("TIMING", label + (start > 0 ? " " + (now - start) + " ms" : ""));
        return now;
    }

    /** Something needed was not there yet: the name of what and where. */
    public static void logMissing(String what, String where) {
        Logger.warn("APPLOG", "missing " + what + " in " + where);
    }

    public static void logNullReference(String what, String where) {
        logMissing(what, where);
    }

    public static void warn(String what, String where) {
        logMissing(what, where);
    }


    /** An element shown without its image (none loaded). */
    public static void logElement(Object element) {
        Logger.debug("APPLOG", "no image for " + element);
    }

    /** A debug build (Prefs app_config "debug_build"): rows are drawn plain. */
    public static boolean isDebugBuild() {
        return Prefs.getBoolean("app_config", "debug_build", false, true);
    }

    public static String getAuthToken() {
        return app.core.Accounts.getToken();
    }

    /** A call on an object that is not there yet: logged instead of thrown. */
    public static void logNotInitialized(String name, String call) {
        Logger.warn("NOT_INIT", name + " is null in " + call);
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

    // ---- notes ----

    /** Unix seconds in the stored form (toStoredTime). */
    public static long fromUnixTime(long unixSeconds) {
        return toStoredTime(unixSeconds * 1000L);
    }

    public static long toUnixTime(long stored) {
        return fromStoredTime(stored) / 1000L;
    }

    static {
        URL_TEMPLATES.put("notes", "api/notes?token=__TOKEN__");
        URL_TEMPLATES.put("notes_save", "api/notes/save?token=__TOKEN__");
    }

    // ---- global search ---------------------------------------------------------------------

    static {
        URL_TEMPLATES.put("global_search", "api/search?token=__TOKEN__&type=__TYPE__&element=__ELEMENT__&q=");
    }

    // ---- the element screen (info, group services) ------------------------------------------
    static {
        URL_TEMPLATES.put("element_info", "api/element/info?token=__TOKEN__&type=__TYPE__&id=__ID__");
        URL_TEMPLATES.put("element_service", "api/element/service");
    }
    // ---- element marks -----------------------------------------------------------------------

    public static void debug(String tag, String text) {
        app.animation.Logger.debug(tag, text);
    }

    static {
        URL_TEMPLATES.put("marks", "api/marks?token=__TOKEN__");
        URL_TEMPLATES.put("marks_save", "api/marks/save?token=__TOKEN__");
    }
    // ---- the chat with a user (MessagesFragment, MessageListAdapter) ----------------------------

    /** A message's key (type = the server part, id = its number) and its date (unix seconds). */
    public static class ItemRef {
        public int type;
        public int id;
        public int date;

        public ItemRef(int type, int id, int date) {
            this.type = type;
            this.id = id;
            this.date = date;
        }
    }

    /** One long id for a (type, id) pair. */
    public static long makeId(int type, int id) {
        return ((long) type << 32) | (id & 0xffffffffL);
    }

    /** Logs a null where a value is required. */
    public static void assertNotNull(Object value) {
        if (value == null)
            app.animation.Logger.error("AppLog", "unexpected null", new Throwable());
    }

    static {
        URL_TEMPLATES.put("chat_messages", "api/chat/messages?token=__TOKEN__&user=__ID__");
        URL_TEMPLATES.put("chat_send", "api/chat/send?token=__TOKEN__");
    }
    // ---- web pages: the server's web registration page (WebRegisterUserActivity) ----
    static {
        URL_TEMPLATES.put("web_register", "web/register");
    }

    // ---- the other user's screen: contacts, complaints, the blacklist (ContactOps, AppUtils) ----
    static {
        URL_TEMPLATES.put("contacts_add", "api/contacts/add?token=__TOKEN__");
        URL_TEMPLATES.put("contacts_move", "api/contacts/move?token=__TOKEN__");
        URL_TEMPLATES.put("contacts_remove", "api/contacts/remove?token=__TOKEN__");
        URL_TEMPLATES.put("user_complain", "api/users/complain?token=__TOKEN__");
        URL_TEMPLATES.put("blacklist", "api/blacklist?token=__TOKEN__");
        URL_TEMPLATES.put("blacklist_add", "api/blacklist/add?token=__TOKEN__");
        URL_TEMPLATES.put("blacklist_remove", "api/blacklist/remove?token=__TOKEN__");
    }

    /** Restricted mode: the signed-in user's profile says "restricted" (no forum, files or marks tabs for others). */
    public static boolean isRestrictedMode() {
        model.Element user = model.ChatFactory.getUser();
        return user != null && "true".equals(user.get("restricted"));
    }

    /** An element's screen opened, for the log. */
    public static void trackElement(model.Element element) {
        if (element != null)
            Logger.info("APPLOG", "element opened " + element.getTypeId() + ":" + element.getId());
    }

    // ---- the contacts tab ----

    /** The demo mode (VMGDemoActivity's sample data): Prefs "App_Settings_Prefs_File" "demo_mode". */
    public static boolean isDemoMode() {
        return app.animation.Prefs.getBoolean("App_Settings_Prefs_File", "demo_mode", false, true);
    }

    // ---- the contacts tab: contact groups and the catalogue (stubs/java/server/ContactsApi) ----
    static {
        URL_TEMPLATES.put("contacts_group_move", "api/contacts/group_move?token=__TOKEN__");
        URL_TEMPLATES.put("contacts_group_rename", "api/contacts/group_rename?token=__TOKEN__");
        URL_TEMPLATES.put("contacts_group_delete", "api/contacts/group_delete?token=__TOKEN__");
        URL_TEMPLATES.put("contacts_catalog", "api/contacts/catalog?token=__TOKEN__&q=");
    }
}
