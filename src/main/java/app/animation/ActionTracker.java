package app.animation;

/** Counts the user's actions by code in the log. */
public class ActionTracker {
    public static void track(int action) {
        Logger.logEvent("action " + action);
    }
}
