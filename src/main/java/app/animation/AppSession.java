package app.animation;

/** The time of the user's last activity on a screen. */
public class AppSession {
    private static long lastTouch = 0;

    public static void touch() {
        lastTouch = System.currentTimeMillis();
    }
}
