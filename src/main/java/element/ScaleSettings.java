package element;

import app.animation.Prefs;

/** The text and font scales chosen in the settings (Prefs "fonts"). */
public class ScaleSettings {
    public static float getTextScale() {
        float scale = Prefs.getFloat("fonts", "text_scale", 1f, true);
        return scale > 0 ? scale : 1f;
    }

    public static float getFontScale() {
        float scale = Prefs.getFloat("fonts", "font_scale", 1f, true);
        return scale > 0 ? scale : 1f;
    }
}
