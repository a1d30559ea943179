package element;

import app.animation.Prefs;

/** The user's app-wide display settings. */
public class AppSettings {
    /** The text scale in percent (Prefs "App_Settings_Prefs_File"/"text_scale", 100 by default). */
    public static float getTextScale() {
        return Prefs.getInt("App_Settings_Prefs_File", "text_scale", 100, true);
    }

    // ---- text sizes of the chat rows (MessageListAdapter), in sp, scaled by the text scale ----

    public static float getTextFontSize() {
        return 16f * getTextScale() / 100f;
    }

    public static float getMessageFontSize() {
        return getTextFontSize();
    }

    public static float getSmallFontSize() {
        return 12f * getTextScale() / 100f;
    }

    public static float getNameFontSize() {
        return 15f * getTextScale() / 100f;
    }
}
