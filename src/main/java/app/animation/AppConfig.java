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
}
