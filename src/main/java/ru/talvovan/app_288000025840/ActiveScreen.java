package ru.talvovan.app_288000025840;

/**
 * Knows which screen is in front, so that a notification for that screen can be left out.
 */
public class ActiveScreen {
    private static String activeScreen;
    private static boolean notifyActiveScreen = true;

    public static void setActiveScreen(String screen, boolean notify) {
        activeScreen = screen;
        notifyActiveScreen = notify;
    }
}
