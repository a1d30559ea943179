package app.animation;

/** The app's optional features as the server's configuration turns them on (Prefs "app_config"). */
public class AppFeatures {
    public static boolean isFilesEnabled() {
        return Prefs.getBoolean("app_config", "files_enabled", false, true);
    }
}
