package app.core;

import app.animation.Prefs;

/**
 * The saved account (Prefs "accounts"): its e-mail and password, and once signed in its user id,
 * token and the server's clock offset.
 */
public class Accounts {
    static final String FILE = "accounts";

    public static void save(String email, String password, int userId, String token) {
        Prefs.putString(FILE, "email", email, true);
        Prefs.putString(FILE, "password", password, true);
        Prefs.putInt(FILE, "user_id", userId, true);
        Prefs.putString(FILE, "token", token, true);
    }

    /** Stores what a sign-in returned. */
    public static void signedIn(int userId, String token, long serverTime) {
        Prefs.putInt(FILE, "user_id", userId, true);
        Prefs.putString(FILE, "token", token, true);
        Prefs.putLong(FILE, "server_offset", serverTime - System.currentTimeMillis() / 1000, true);
    }

    public static String getEmail() {
        return Prefs.getString(FILE, "email", "", true);
    }

    public static String getPassword() {
        return Prefs.getString(FILE, "password", "", true);
    }

    public static String getToken() {
        return Prefs.getString(FILE, "token", "", true);
    }

    /** The signed-in user's id; 0 without an account. */
    public static int getCurrentAccountId() {
        return Prefs.getInt(FILE, "user_id", 0, true);
    }

    public static boolean hasAccount() {
        return getEmail().length() > 0;
    }

    public static boolean isLoggedIn() {
        return getToken().length() > 0;
    }

    /** The server's time in Unix seconds, as last learned at sign-in. */
    public static int getServerTime() {
        return (int) (System.currentTimeMillis() / 1000 + Prefs.getLong(FILE, "server_offset", 0, true));
    }

    /** The detail of a request's failure for the user's message. */
    public static String formatErrorDetail(String detail) {
        return detail;
    }

    /** The signed-in user's element, as the last sync gave it. */
    public static model.Element getCurrentUser() {
        return model.ChatFactory.getUser();
    }

    // ---- community and home page ----

    public static int getCurrentUserId() {
        return getCurrentAccountId();
    }

    /** The organization the user belongs to (the sync's "organization_id"), -1 for none. */
    public static int getOrganizationId() {
        model.Element user = model.ChatFactory.getUser();
        return user == null ? -1 : util.StringUtils.parseIntOr(user.get("organization_id"), -1);
    }

    /** The signed-in account, null without one. */
    public static Account getCurrent() {
        return isLoggedIn() ? new Account() : null;
    }

    public static class Account {
        public final Client client = new Client();
    }

    /** The account's view of the server's data. */
    public static class Client {
        public CommunityStore getCommunityStore() {
            return new CommunityStore();
        }
    }

    /** The channels and communities the user owns, as the last sync gave them. */
    public static class CommunityStore {
        public java.util.List<model.Element> getAll() {
            java.util.ArrayList<model.Element> own = new java.util.ArrayList<model.Element>();
            String me = String.valueOf(getCurrentAccountId());
            for (model.Element e : model.ChatFactory.getAll(model.Element.CHANNEL))
                if (me.equals(e.get("owner_id")))
                    own.add(e);
            return own;
        }
    }

    // ---- the element screen ----

    /** Whether the device has a network connection now. */
    public static boolean isOnline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ru.talvovan.app_288000025840.ApplicationCustom
                .getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The signed-in user as a contact, or null. */
    public static app.model.Contact myContact() {
        model.Element user = getCurrentUser();
        return user instanceof app.model.Contact ? (app.model.Contact) user : null;
    }

    // ---- the contacts tab ----

    /** Whether the user may add, move and remove contacts now: signed in and online. */
    public static boolean canManageContacts() {
        return isLoggedIn() && isOnline();
    }
}
