package element;

import app.animation.Prefs;

/** The user's app-wide display settings. */
public class AppSettings {
    /** The text scale in percent (Prefs "App_Settings_Prefs_File"/"text_scale", 100 by default). */
    public static float getTextScale() {
        return Prefs.getInt("App_Settings_Prefs_File", "text_scale", 100, true);
    }
}
