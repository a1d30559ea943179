package app.element;

/** Captions of the material screen's action bar. */
public class TalvovanStrings {
    public static String getActionBarTitle() {
        return "Новый материал";
    }

    public static String getActionBarSubtitle() {
        return "Публикация в канале";
    }
}
