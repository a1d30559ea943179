package app.element;

import model.ChatFactory;
import model.Element;
import app.animation.Prefs;

/** The signed-in user's texts for the screens' headers. */
public class AppStrings {
    public static String getUserName() {
        Element user = ChatFactory.getUser();
        return user == null ? "" : app.animation.ElementNames.getDisplayName(user);
    }

    /** The user's status line from the sync, "" when none is known. */
    public static String getUserStatus() {
        Element user = ChatFactory.getUser();
        String status = user == null ? null : user.get("status");
        return status == null ? "" : status;
    }

    /** The font chosen in the font tests (Prefs "fonttests"), "" for the default. */
    public static String getFontName() {
        return Prefs.getString("fonttests", "fonttests_name", "", true);
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** The dialogs' text size in sp, by the app's text scale. */
    public static float getTextSize() {
        return 16f * FontSettings.getTextScale();
    }
}
