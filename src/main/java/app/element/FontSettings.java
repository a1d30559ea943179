package app.element;

import android.graphics.Typeface;

import app.animation.Prefs;

/** The fonts of list titles and descriptions: the font chosen in the font tests, else the default. */
public class FontSettings {
    private static Typeface chosen(int style) {
        String name = Prefs.getString("fonttests", "fonttests_name", "", true);
        return Typeface.create(name.length() > 0 ? name : null, style);
    }

    public static Typeface getTitleFont() {
        return chosen(Typeface.BOLD);
    }

    public static Typeface getDescriptionFont() {
        return chosen(Typeface.NORMAL);
    }
}
