/*
 * Keeps two pieces of shared static state: whether notifications are silent now, and a count of
 * polling subscriptions per element and key. schedule stores the window through Prefs and then
 * calls reschedule. reschedule reads the window back, reduces each end to a minute of the day and
 * tests the current minute against it. isSilentNow only returns what the last reschedule computed,
 * so it stays false until reschedule has run.
 */
package app.animation;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import core.AppLog;
import model.Element;
import util.StringUtils;

/**
 * Keeps the silent-mode window (Prefs "App_Settings_Prefs_File": silent_mode, silent_mode_start,
 * silent_mode_end; defaults 23:00 to 08:00) and the elements that screens subscribe to for polling.
 */
public class SilentModeScheduler {
    private static final String FILE = "App_Settings_Prefs_File";
    private static final SilentModeScheduler instance = new SilentModeScheduler();
    /**
     * Each key is a two-item list of element and key, and lists compare by their items, so
     * separate calls with equal arguments share one count.
     */
    private static final HashMap<List<Object>, Integer> subscriptions = new HashMap<List<Object>, Integer>();
    private static boolean silentNow = false;

    public static class Subscription {
        public final Element target;
        public final int key;
        public final long since;
        public final int period;

        public Subscription(Element target, int key, long since, int period) {
            this.target = target;
            this.key = key;
            this.since = since;
            this.period = period;
        }

        public Element getTarget() {
            return target;
        }
    }

    public static class TimedSubscription extends Subscription {
        public TimedSubscription(Element target, int key, int period) {
            super(target, key, System.currentTimeMillis(), period);
        }
    }

    public static SilentModeScheduler getInstance() {
        return instance;
    }

    /** Stores the window and recomputes whether notifications are silent now. */
    public void schedule(boolean on, long startMillis, long endMillis) {
        Prefs.putBoolean(FILE, "silent_mode", on, true);
        Prefs.putString(FILE, "silent_mode_start", String.valueOf(AppLog.toStoredTime(startMillis)), true);
        Prefs.putString(FILE, "silent_mode_end", String.valueOf(AppLog.toStoredTime(endMillis)), true);
        reschedule("settings");
    }

    /** Recomputes the silent state from the stored window; reason names the caller in the log. */
    public static void reschedule(String reason) {
        boolean on = Prefs.getBoolean(FILE, "silent_mode", false, true);
        // With nothing stored, the window defaults to today's 23:00 until 08:00.
        long start = storedTime("silent_mode_start", 23);
        long end = storedTime("silent_mode_end", 8);
        // Example: the window 23:00 to 08:00 gives start 1380 and end 480; at 02:30 now is 150,
        // which is below end, so notifications are silent.
        silentNow = on && inWindow(minuteOfDay(System.currentTimeMillis()), minuteOfDay(start), minuteOfDay(end));
        Logger.info("SILENT", String.format("reschedule(%s) on=%s silent=%s", reason, on, silentNow));
    }

    public static boolean isSilentNow() {
        return silentNow;
    }

    /**
     * A missing or unparsable stored value falls back to today's defaultHour:00, converted to
     * stored form and back so it matches a stored value; only its hour and minute are used later.
     */
    private static long storedTime(String key, int defaultHour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, defaultHour);
        c.set(Calendar.MINUTE, 0);
        long def = AppLog.toStoredTime(c.getTimeInMillis());
        return AppLog.fromStoredTime(StringUtils.parseLong(Prefs.getString(FILE, key, "", true), def));
    }

    /**
     * Local hour and minute only, 0 to 1439; the date and seconds are dropped.
     */
    private static int minuteOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** A window whose start is after its end runs over midnight (23:00 to 08:00). */
    static boolean inWindow(int now, int start, int end) {
        // Equal start and end take this branch with an empty range, so the window is never silent;
        // the end minute is always excluded.
        if (start <= end)
            return now >= start && now < end;
        return now >= start || now < end;
    }

    private static List<Object> keyOf(Element target, int key) {
        return Arrays.asList(target, key);
    }

    /**
     * Every subscribe should be paired with one unsubscribe of the same element and key.
     */
    public static void subscribe(Element target, int key) {
        synchronized (subscriptions) {
            List<Object> k = keyOf(target, key);
            Integer n = subscriptions.get(k);
            subscriptions.put(k, n == null ? 1 : n + 1);
        }
    }

    public static void unsubscribe(Element target, int key, int period) {
        synchronized (subscriptions) {
            List<Object> k = keyOf(target, key);
            Integer n = subscriptions.get(k);
            // An unknown key or a count of 1 removes the entry, so a surplus unsubscribe never
            // leaves a count below 1.
            if (n == null || n <= 1)
                subscriptions.remove(k);
            else
                subscriptions.put(k, n - 1);
        }
    }

    /**
     * period is not stored, so this shares the plain subscribe's counter.
     */
    public static void subscribeTimed(Element target, int key, int period) {
        subscribe(target, key);
    }

    public static void unsubscribeTimed(Element target, int key, int period) {
        unsubscribe(target, key, period);
    }
}
