package app.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates for the user: "dd.MM.yyyy" or "dd.MM.yyyy HH:mm". */
public class DateFormatter {
    /** unixSeconds as a local date, with the time when withTime. */
    public static String format(long unixSeconds, boolean withTime) {
        return new SimpleDateFormat(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", Locale.getDefault())
                .format(new Date(unixSeconds * 1000L));
    }
}
