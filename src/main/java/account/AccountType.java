package account;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import app.animation.DelayedRunner;
import app.animation.Logger;
import app.animation.UserAgentHelper;
import app.core.Accounts;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import storage.LocalDatabase;
import util.StringUtils;

/**
 * The account's work with the server: signing in with the saved e-mail and password, and the sync
 * that fills the app's stores (ChatFactory) with the signed-in user's data. Both run off the main
 * thread; the result is message 3 (arg1 1, obj the user element) after a sync, or message
 * MSG_SIGN_IN_REFUSED with the server's error.
 */
public class AccountType {
    public static final int MSG_SIGN_IN_REFUSED = 21;
    private static final String[] LIST_KINDS = {"groups", "contacts", "channels", "services"};
    private static final int[] KINDS = {Element.GROUP, Element.USER, Element.CHANNEL, Element.SERVICE};

    /** The app's area on the server, sent with a registration. */
    public static String getArea() {
        return "talvovan";
    }

    public static void setup(Context context) {
        Logger.info("ACCOUNT", "setup");
    }

    public static void load(Context context) {
        Logger.info("ACCOUNT", "loaded account " + Accounts.getCurrentAccountId() + " " + Accounts.getEmail());
    }

    /** Signs in when needed and syncs; reason names the caller in the log. */
    public static void sync(Context context, final String reason) {
        if (!Accounts.hasAccount()) {
            Logger.info("ACCOUNT", "sync(" + reason + "): no account");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!Accounts.isLoggedIn() && !signIn())
                        return;
                    String answer = request(syncUrl(), null);
                    if (answer == null) {
                        // The token is no longer valid: sign in again, once.
                        if (!signIn())
                            return;
                        answer = request(syncUrl(), null);
                    }
                    Element user = store(new JSONObject(answer));
                    syncNotifications();
                    app.sync.SyncService.pullNotes();
                    syncMarks();
                    Logger.info("ACCOUNT", "sync(" + reason + ") done: " + ChatFactory.getStatusLine());
                    DelayedRunner.sendMessage(3, 1, 0, user);
                    DelayedRunner.sendMessage(63, 0, 0, null); // the contact list is new
                } catch (Exception e) {
                    Logger.error("ACCOUNT", "sync(" + reason + ") failed", e);
                }
            }
        }, "sync").start();
    }

    private static String syncUrl() throws Exception {
        return AppLog.buildUrl("sync").replace("__TOKEN__", URLEncoder.encode(Accounts.getToken(), "UTF-8"));
    }

    private static boolean signIn() throws Exception {
        String body = "email=" + URLEncoder.encode(Accounts.getEmail(), "UTF-8")
                + "&password=" + URLEncoder.encode(Accounts.getPassword(), "UTF-8");
        JSONObject answer = new JSONObject(request(AppLog.buildUrl("login"), body));
        if (!"true".equals(answer.optString("result"))) {
            String error = answer.optString("error", "sign-in refused");
            Logger.warn("ACCOUNT", "sign-in refused: " + error);
            DelayedRunner.sendMessage(MSG_SIGN_IN_REFUSED, 0, 0, error);
            return false;
        }
        Accounts.signedIn(answer.getInt("user_id"), answer.getString("token"), answer.optLong("server_time"));
        return true;
    }

    /** Replaces the stores with a sync's data; returns the user's element. */
    private static Element store(JSONObject data) throws JSONException {
        Element user = element(Element.USER, data.getJSONObject("user"));
        ArrayList<Element> all = new ArrayList<Element>();
        for (int i = 0; i < LIST_KINDS.length; i++) {
            JSONArray list = data.optJSONArray(LIST_KINDS[i]);
            for (int j = 0; list != null && j < list.length(); j++)
                all.add(element(KINDS[i], list.getJSONObject(j)));
        }
        ChatFactory.replaceAll(user, all);
        return user;
    }

    private static Element element(int kind, JSONObject json) throws JSONException {
        String name = json.optString("name");
        if (kind == Element.USER && json.has("familia"))
            name = (name + " " + json.optString("familia")).trim();
        Element element = kind == Element.USER ? new app.model.Contact(json.getInt("id"), name)
                : kind == Element.GROUP ? new Element.ElementTarget(json.getInt("id"), name)
                : new Element(kind, json.getInt("id"), name);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            element.fields.put(key, json.optString(key));
        }
        return element;
    }

    /** GET, or POST of a form body; the answer's text, null when the server refuses the token. */
    private static String request(String url, String formBody) throws Exception {
        return send(url, formBody, true);
    }

    /** GET, or POST of a form body; the answer's text, also for an error status. */
    public static String send(String url, String formBody) throws Exception {
        return send(url, formBody, false);
    }

    private static String send(String url, String formBody, boolean nullOnRefusedToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            UserAgentHelper.applyUserAgent(connection);
            if (formBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(StringUtils.toUtf8Bytes(formBody));
                out.close();
            }
            if (nullOnRefusedToken && connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                return null;
            return StringUtils.readStream(connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** The signed-in user's account type ("account_type" of the sync's profile). */
    private static String userAccountType() {
        Element user = ChatFactory.getUser();
        String type = user == null ? null : user.get("account_type");
        return type == null ? "" : type;
    }

    public static boolean isCorporate() {
        return "corporate".equals(userAccountType());
    }

    public static boolean isFree() {
        return "free".equals(userAccountType());
    }

    /** The user's important notifications from the server replace the local table's. */
    private static void syncNotifications() {
        try {
            String answer = request(AppLog.buildUrl("notifications").replace("__TOKEN__", URLEncoder.encode(Accounts.getToken(), "UTF-8")), null);
            if (answer == null)
                return;
            JSONArray list = new JSONObject(answer).getJSONArray("notifications");
            SQLiteDatabase db = LocalDatabase.getDatabase();
            db.beginTransaction();
            try {
                db.delete("notifications", null, null);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject n = list.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("id", n.getInt("id"));
                    values.put("tab", n.getString("tab"));
                    values.put("kind", n.optInt("kind"));
                    values.put("element_id", n.optInt("element_id"));
                    values.put("title", n.optString("title"));
                    values.put("text", n.optString("text"));
                    values.put("time", n.optLong("time"));
                    db.insert("notifications", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.error("ACCOUNT", "notifications sync failed", e);
        }
    }

    // ---- community and home page: the kind of account (the sync's user fields) ----

    /** An organization's own account. */
    public static boolean isInnerOrganization() {
        Element user = ChatFactory.getUser();
        return user != null && "true".equals(user.get("inner_organization"));
    }

    /** A member's account within an organization. */
    public static boolean isOrganizationMember() {
        return !isInnerOrganization() && Accounts.getOrganizationId() > 0;
    }

    // ---- forums ----

    /** The channels the server offers every user (the sync's "default"); ServiceCheck.refresh fills it. */
    public static java.util.HashSet<Element> defaultChannels = new java.util.HashSet<Element>();

    /** The account's kind, the user's "account_type" in the sync: "enterprise", "organization", "community" or personal. */
    private static boolean isAccountType(String type) {
        Element user = ChatFactory.getUser();
        return user != null && type.equals(user.get("account_type"));
    }

    public static boolean isEnterprise() {
        return isAccountType("enterprise");
    }

    public static boolean isOrganization() {
        return isAccountType("organization");
    }

    public static boolean isCommunity() {
        return isAccountType("community");
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** The token the version server knows the app's user by: the signed-in account's token. */
    public static String getAppInfoToken() {
        return Accounts.isLoggedIn() ? Accounts.getToken() : null;
    }

    /**
     * The tech code is a hidden string of the original build, split in two parts. This build
     * holds neither part: both are empty, so no code a user types matches it.
     */
    public static String getFirstPart() {
        return "";
    }

    public static String getSecondPart() {
        return "";
    }

    // ---- element marks: the marks' sync --------------------------------------------------------

    /**
     * Sends the marks changed here (deleted ones too) to api/marks/save, then takes the server's
     * marks (api/marks) into the local store; rows not yet sent keep their local state.
     */
    public static void syncMarks() {
        try {
            String token = URLEncoder.encode(Accounts.getToken(), "UTF-8");
            JSONArray unsent = app.favorites.FavoriteStore.unsentForSync();
            if (unsent.length() > 0) {
                String answer = request(AppLog.buildUrl("marks_save").replace("__TOKEN__", token),
                        "marks=" + URLEncoder.encode(unsent.toString(), "UTF-8"));
                if (answer == null)
                    return;
                JSONArray results = new JSONObject(answer).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject r = results.getJSONObject(i);
                    app.favorites.FavoriteStore.markSynced(r.getInt("ser"), r.getInt("num"), r.getInt("status"));
                }
            }
            String answer = request(AppLog.buildUrl("marks").replace("__TOKEN__", token), null);
            if (answer != null)
                app.favorites.FavoriteStore.applyFromServer(new JSONObject(answer).getJSONArray("marks"));
        } catch (Exception e) {
            Logger.error("ACCOUNT", "marks sync failed", e);
        }
    }
    // ---- settings ----

    /** A member account of an organization's group, or of a community's. */
    public static boolean isOrganizationGroup() {
        return isAccountType("organization_group");
    }

    public static boolean isCommunityGroup() {
        return isAccountType("community_group");
    }

    /** The account has its organization's or community's settings page to offer. */
    public static boolean hasElementSettings() {
        return app.model.ElementKind.getCurrent() != null;
    }

    /** The app shows the organization's brand (the sync's user field "branded"). */
    public static boolean isBranded() {
        Element user = ChatFactory.getUser();
        return user != null && "true".equals(user.get("branded"));
    }

    // ---- the element screen ----

    /** An open community's account. */
    public static boolean isOpenCommunity() {
        return isAccountType("open_community");
    }

    // ---- the contacts tab: the catalogue ----

    /** Whether the account has the users' catalogue (the sync's "catalog", on unless it says "false"). */
    public static boolean hasCatalog() {
        Element user = ChatFactory.getUser();
        return user != null && !"false".equals(user.get("catalog"));
    }

    /** Whether the catalogue is closed to the account for now (the sync's "catalog_blocked"). */
    public static boolean isCatalogBlocked() {
        Element user = ChatFactory.getUser();
        return user != null && "true".equals(user.get("catalog_blocked"));
    }

    /**
     * The sync's refresh of the stores, in the calling (background) thread, after a change the
     * server accepted; then messages 3 (arg1 1, the user) and 63 as after sync. False when it failed.
     */
    public static boolean syncInThread(String reason) {
        try {
            if (!Accounts.isLoggedIn() && !signIn())
                return false;
            String answer = request(syncUrl(), null);
            if (answer == null) {
                if (!signIn())
                    return false;
                answer = request(syncUrl(), null);
            }
            Element user = store(new JSONObject(answer));
            Logger.info("ACCOUNT", "sync(" + reason + ") done: " + ChatFactory.getStatusLine());
            DelayedRunner.sendMessage(3, 1, 0, user);
            DelayedRunner.sendMessage(63, 0, 0, null);
            return true;
        } catch (Exception e) {
            Logger.error("ACCOUNT", "sync(" + reason + ") failed", e);
            return false;
        }
    }
}
