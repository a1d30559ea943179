package app.element;

/** The app's text colours. */
public class AppStyle {
    /** The colour of plain text on the app's light background. */
    public static int textColor() {
        return 0xFF212121;
    }
}
