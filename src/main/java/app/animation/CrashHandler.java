package app.animation;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception and keeps its text (Prefs "crash"/"last_crash") for a later report,
 * then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            Logger.error("CRASH", "uncaught in " + thread.getName());
            Logger.error(e);
            Prefs.putString("crash", "last_crash", Log.getStackTraceString(e), true);
        } catch (Throwable ignored) {
        }
        if (previous != null)
            previous.uncaughtException(thread, e);
    }
}
