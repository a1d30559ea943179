package app.animation;

/** The app's optional features as the server's configuration turns them on (Prefs "app_config"). */
public class AppFeatures {
    public static boolean isFilesEnabled() {
        return Prefs.getBoolean("app_config", "files_enabled", false, true);
    }

    /** The signed-in user's WebDAV file store: its home address (Prefs "webdav" "home_url"). */
    public static class SessionInfo {
        private final String home;

        SessionInfo(String home) {
            this.home = home;
        }

        /** The store's home folder, ending in "/". */
        public String getHome() {
            return home;
        }
    }

    /** The file store of this session, null when none is configured. */
    public static SessionInfo currentSession() {
        String home = Prefs.getString("webdav", "home_url", "", true);
        if (home.length() == 0)
            return null;
        return new SessionInfo(home.endsWith("/") ? home : home + "/");
    }

    /** The folder under the home that holds the users' folders (their own and the shared pairs). */
    public static String getOwnFolderPath() {
        return Prefs.getString("webdav", "users_folder", "users", true);
    }

    /** The organisation's (or community's) folder under the home. */
    public static String getRootPath() {
        return Prefs.getString("webdav", "root_folder", "organisation", true);
    }

    /** The folder under the home that holds the departments' folders. */
    public static String getSharedRootPath() {
        return Prefs.getString("webdav", "departments_folder", "departments", true);
    }
}
