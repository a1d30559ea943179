package element;

import app.animation.Prefs;

/** Text sizes of the app, scaled by the text scale chosen in the settings (Prefs "fonts"/"text_scale"). */
public class UiMetrics {
    /** The small caption size in sp: 11sp times the text scale. */
    public static float getSmallTextSize() {
        return 11f * ScaleSettings.getTextScale();
    }
}
