package app.animation;

/**
 * The app's configuration as the server last gave it, kept in Prefs "app_config" by the sync and
 * read at start.
 */
public class AppConfig {
    private static boolean homepageEnabled = false;

    public static void prepare() {
        homepageEnabled = Prefs.getBoolean("app_config", "homepage_enabled", false, true);
        Logger.info("CONFIG", "homepage " + homepageEnabled);
    }

    public static boolean isHomepageEnabled() {
        return homepageEnabled;
    }

    // ---- the home page as its settings were last saved or loaded (Prefs "app_config") ----

    /** Keeps the home page settings the server gave (see ActivityEditAdminStartpage). */
    public static void storeHomepage(org.json.JSONObject page) {
        boolean enabled = page.optBoolean("use_homepage", false) && page.optBoolean("android", false);
        Prefs.putBoolean("app_config", "homepage_enabled", enabled, true);
        Prefs.putString("app_config", "homepage_type", page.optString("type", "standard"), true);
        Prefs.putString("app_config", "homepage_url", page.optString("url", ""), true);
        Prefs.putString("app_config", "homepage_image_url", page.optString("image_url", ""), true);
        Prefs.putString("app_config", "homepage_links", String.valueOf(page.optJSONArray("links")), true);
        Prefs.putString("app_config", "homepage_font_color", page.optString("font_color", "#000000"), true);
        homepageEnabled = enabled;
    }

    /** The standard home page: the links page. */
    public static boolean showLinks() {
        return "standard".equals(Prefs.getString("app_config", "homepage_type", "standard", true));
    }

    /** A web page as the home page, with its address. */
    public static boolean hasAppUrl() {
        return !showLinks() && getAppUrl().length() > 0;
    }

    public static String getAppUrl() {
        return Prefs.getString("app_config", "homepage_url", "", true);
    }

    /** The links page's background image ("" for none). */
    public static String getImageUrl() {
        return Prefs.getString("app_config", "homepage_image_url", "", true);
    }

    /** The links page's links: [{"title":..,"url":..}, ...]. */
    public static org.json.JSONArray getLinks() {
        try {
            return new org.json.JSONArray(Prefs.getString("app_config", "homepage_links", "[]", true));
        } catch (org.json.JSONException e) {
            return new org.json.JSONArray();
        }
    }
    // ---- settings ----

    /** The home page choice in Settings is offered when the services come from the server's sync. */
    public static boolean isSyncAvailable() {
        return core.AppLog.isSyncMode();
    }

    /** The caption of a home page choice (a tab code). */
    public static String getHomePageCaption(String code) {
        return ru.talvovan.app_288000025840.ContactsMainMenuActivity.getTabCaption(code);
    }

    /** The element whose home page the app shows: the account's organization or community. */
    public static model.Element getHomeElement() {
        return app.model.ElementKind.getCurrent();
    }
}
