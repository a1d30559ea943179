package element;

import app.animation.Prefs;

/** The user's display settings. */
public class UiSettings {
    /** The text scale chosen in the settings (Prefs "App_Settings_Prefs_File" "font_scale"); 1 by default. */
    public static float getFontScale() {
        float scale = Prefs.getFloat("App_Settings_Prefs_File", "font_scale", 1f, true);
        return scale > 0 ? scale : 1f;
    }
}
