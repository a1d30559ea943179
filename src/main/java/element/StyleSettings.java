package element;

/** Text sizes (sp) of the action bar's title and subtitle, by the user's text scale. */
public class StyleSettings {
    public static float getTitleStyle() {
        return 18f * AppSettings.getTextScale() / 100f;
    }

    public static float getSubtitleStyle() {
        return 14f * AppSettings.getTextScale() / 100f;
    }
}
