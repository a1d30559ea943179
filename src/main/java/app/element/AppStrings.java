package app.element;

import app.animation.Prefs;

/** The app's text settings. */
public class AppStrings {
    /** The font chosen in the font tests (Prefs "fonttests"), "" for the default. */
    public static String getFontName() {
        return Prefs.getString("fonttests", "fonttests_name", "", true);
    }
}
