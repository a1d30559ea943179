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

    public static final String FILE = "font_adjustment";

    public static final String CONTACTS_USER_SIZE = "contacts_user_size";

    public static final String CONTACTS_ORG_SIZE = "contacts_org_size";

    public static final String CONTACTS_GROUP_SIZE = "contacts_group_size";

    public static final String MESSAGES_TEXT_SIZE = "messages_text_size";

    public static final String MESSAGES_DATE_SIZE = "messages_date_size";

    public static final String MESSAGES_LINE_SPACING = "messages_line_spacing";

    public static final String MARKS_TEXT_SIZE = "marks_text_size";

    public static final String MARKS_LINE_SPACING = "marks_line_spacing";

    /** The default of each setting: sizes in sp, line spacings as a multiplier. */
    public static float getDefault(String key) {
        if (MESSAGES_DATE_SIZE.equals(key))
            return 12f;
        if (MESSAGES_LINE_SPACING.equals(key) || MARKS_LINE_SPACING.equals(key))
            return 1f;
        return 16f;
    }

    public static float get(String key) {
        return Prefs.getFloat(FILE, key, getDefault(key), true);
    }

    public static void put(String key, float value) {
        Prefs.putFloat(FILE, key, value, true);
    }

    /** The app's text scale as a factor (Prefs text_scale in percent; 100 gives 1.0). */
    public static float getTextScale() {
        int percent = Prefs.getInt("App_Settings_Prefs_File", "text_scale", 100, true);
        return percent > 0 ? percent / 100f : 1f;
    }

    /** The marks' text size (sp). */
    public static float getMainTextSize() {
        return get(MARKS_TEXT_SIZE);
    }

    /** The marks' line spacing multiplier. */
    public static float getLineSpacing() {
        return get(MARKS_LINE_SPACING);
    }
    /** The marks' second line (the element's name): a little smaller than their text. */
    public static float getSubTextSize() {
        return getMainTextSize() * 0.85f;
    }
}
