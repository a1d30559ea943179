package element;

import app.animation.Prefs;

/** The user's display settings. */
public class UiSettings {
    /** The text scale chosen in the settings (Prefs "App_Settings_Prefs_File" "font_scale"); 1 by default. */
    public static float getFontScale() {
        float scale = Prefs.getFloat("App_Settings_Prefs_File", "font_scale", 1f, true);
        return scale > 0 ? scale : 1f;
    }

    // ---- the element screen ----

    /** The header's title size (sp): 18 at the user's font scale. */
    public static float getTitleSize() {
        return 18f * getFontScale();
    }

    /** The header's subtitle size (sp): 14 at the user's font scale. */
    public static float getSubtitleSize() {
        return 14f * getFontScale();
    }
}
