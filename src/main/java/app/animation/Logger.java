package app.animation;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to android.util.Log and to an in-memory tail that reports carry.
 */
public class Logger {
    private static final int TAIL_SIZE = 500;
    private static final ArrayDeque<String> tail = new ArrayDeque<String>();

    private static void add(int priority, String tag, String msg) {
        String line = String.format(Locale.US, "%s %s/%s: %s",
                new SimpleDateFormat("dd.MM HH:mm:ss.SSS", Locale.US).format(new Date()),
                "VDIWE".charAt(Math.max(0, priority - Log.VERBOSE)), tag, msg);
        synchronized (tail) {
            if (tail.size() >= TAIL_SIZE)
                tail.removeFirst();
            tail.addLast(line);
        }
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        add(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        add(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        add(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        add(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        add(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(e));
    }

    /** Closes a connection after a failed request. */
    public static void disconnect(java.net.HttpURLConnection connection) {
        if (connection != null)
            connection.disconnect();
    }

    public static void error(Throwable e) {
        add(Log.ERROR, "EXCEPTION", Log.getStackTraceString(e));
    }

    public static void logException(Throwable e) {
        error(e);
    }

    /** An app-level event, such as the app's start. */
    public static void logEvent(String event) {
        add(Log.INFO, "EVENT", event);
    }

    /** The last lines logged, oldest first, one per line. */
    public static String getTail() {
        synchronized (tail) {
            return String.join("\n", tail);
        }
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static void closeConnection(java.net.HttpURLConnection connection) {
        disconnect(connection);
    }
}
