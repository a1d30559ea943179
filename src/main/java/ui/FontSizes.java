package ui;

/** The text sizes (sp) of the badges' captions and counts, scaled by the user's font setting. */
public class FontSizes {
    public static float getCaptionSize() {
        return 16f * element.UiSettings.getFontScale();
    }

    public static float getCountSize() {
        return 14f * element.UiSettings.getFontScale();
    }
}
