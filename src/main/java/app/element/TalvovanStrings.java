package app.element;

/** The font families of names and company names in lists. */
public class TalvovanStrings {
    public static String getNameFontName() {
        return "sans-serif-medium";
    }

    public static String getCompanyFontName() {
        return "sans-serif";
    }

    public static String getActionBarTitle() {
        return "Новый материал";
    }

    public static String getActionBarSubtitle() {
        return "Публикация в канале";
    }
}
