package app.style;

/** The app's text styles (size in sp, weight) for list rows. */
public class TextStyles {
    public static class Style {
        public final float sizeSp;
        public final boolean bold;

        public Style(float sizeSp, boolean bold) {
            this.sizeSp = sizeSp;
            this.bold = bold;
        }
    }

    private static final Style DEFAULT = new Style(16f, false);

    /** The plain style of a list row's name. */
    public static Style getDefaultStyle() {
        return DEFAULT;
    }
}
