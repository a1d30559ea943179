package app.animation;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * A periodic reminder's rule as text: "key=value" pairs joined by '&', values URL-encoded, keys
 * sorted. type is 0 daily, 1 weekly, 2 monthly, 3 yearly; the other keys are those the reminder
 * dialog writes (day, week_index, days, month_day_index, month_index, weekday, weekday_index,
 * month_day, date_begin, date_end, hours_start, minutes_start).
 */
public class ReminderHelper {
    /** The longest length of each month (0 = January); February counts 29. */
    public static final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** The weekday codes in the order of ReminderDialog.weekdayNames. */
    private static final String[] WEEKDAY_CODES = {"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"};

    public static boolean isValidType(int type) {
        return type >= 0 && type <= 3;
    }

    /** The weekdayNames position of a weekday code, -1 for an unknown one. */
    public static int weekdayIndex(String code) {
        for (int i = 0; i < WEEKDAY_CODES.length; i++) {
            if (WEEKDAY_CODES[i].equals(code))
                return i;
        }
        return -1;
    }

    /** The rule of type with the fields of map; null when the type or a field it needs is missing. */
    public static String buildReminder(int type, HashMap<String, String> map) {
        if (!isValidType(type) || map == null || map.get("date_begin") == null
                || map.get("hours_start") == null || map.get("minutes_start") == null)
            return null;
        String[] needed;
        if (type == 0)
            needed = new String[]{"day"};
        else if (type == 1)
            needed = new String[]{"week_index", "days"};
        else if (map.containsKey("weekday"))
            needed = new String[]{"month_index", "weekday", "weekday_index"};
        else
            needed = new String[]{"month_index", type == 2 ? "month_day_index" : "month_day"};
        for (String key : needed) {
            if (StringUtils.isBlank(map.get(key)))
                return null;
        }
        HashMap<String, String> all = new HashMap<String, String>(map);
        all.put("type", String.valueOf(type));
        ArrayList<String> keys = new ArrayList<String>(all.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(key).append('=').append(Uri.encode(all.get(key)));
        }
        return sb.toString();
    }

    /** The fields of a rule; an empty map for null or empty text. */
    public static HashMap<String, String> parseReminder(String reminder) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (StringUtils.isBlank(reminder))
            return map;
        for (String pair : reminder.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
        }
        return map;
    }

    /** A rule's repeat as the reminder dialog names it ("напоминать еженедельно"); the rule itself for an unknown type. */
    public static String repeatName(String reminder) {
        int type = StringUtils.parseIntOr(parseReminder(reminder).get("type"), -1);
        return isValidType(type) ? ReminderDialog.REPEAT_NAMES[type] : reminder;
    }

    /** Delete is offered for a rule of a known type. */
    public static boolean shouldShowDelete(Map<String, String> map) {
        return map != null && isValidType(StringUtils.parseIntOr(map.get("type"), -1));
    }

    /**
     * The moment the rule first fires counting from startMillis (the start date), at its
     * hours_start:minutes_start; -1 when it never does within ten years.
     */
    public static long lastOccurrence(String reminder, long startMillis) {
        HashMap<String, String> map = parseReminder(reminder);
        int type = StringUtils.parseIntOr(map.get("type"), -1);
        if (!isValidType(type))
            return -1;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startMillis);
        day.set(Calendar.HOUR_OF_DAY, StringUtils.parseIntOr(map.get("hours_start"), 0));
        day.set(Calendar.MINUTE, StringUtils.parseIntOr(map.get("minutes_start"), 0));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 3660; i++) {
            if (matches(type, map, day))
                return day.getTimeInMillis();
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return -1;
    }

    /**
     * The rule's next moment after now (seconds since 1970), from its start date on and not past
     * its end date; 0 when there is none.
     */
    public static int nextOccurrence(String reminder) {
        HashMap<String, String> map = parseReminder(reminder);
        long now = System.currentTimeMillis();
        long next = lastOccurrence(reminder, Math.max(now, StringUtils.parseLong(map.get("date_begin"), 0)));
        if (next >= 0 && next <= now)
            next = lastOccurrence(reminder, next + 24 * 3600 * 1000L);
        long end = StringUtils.parseLong(map.get("date_end"), 0);
        return next < 0 || (end > 0 && next >= end + 24 * 3600 * 1000L) ? 0 : (int) (next / 1000L);
    }

    private static boolean matches(int type, Map<String, String> map, Calendar day) {
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        switch (type) {
            case 0:
                return !"workday".equals(map.get("day")) || isWorkday(weekday);
            case 1: {
                String days = StringUtils.orDefault(map.get("days"), "");
                return days.equals("all;") || (";" + days).contains(";" + WEEKDAY_CODES[weekdayPosition(weekday)] + ";");
            }
            case 2:
                if (map.containsKey("month_day_index"))
                    return day.get(Calendar.DAY_OF_MONTH) == StringUtils.parseIntOr(map.get("month_day_index"), -1);
                return weekdayMatches(map, day);
            default:
                if (day.get(Calendar.MONTH) != StringUtils.parseIntOr(map.get("month_index"), -1))
                    return false;
                if (map.containsKey("month_day"))
                    return day.get(Calendar.DAY_OF_MONTH) == StringUtils.parseIntOr(map.get("month_day"), -1);
                return weekdayMatches(map, day);
        }
    }

    private static boolean isWorkday(int weekday) {
        return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
    }

    /** The WEEKDAY_CODES position of a Calendar weekday (3 Monday ... 9 Sunday). */
    private static int weekdayPosition(int weekday) {
        return weekday == Calendar.SUNDAY ? 9 : weekday + 1;
    }

    /** The weekday_index-th (4 = last) day of the kind "weekday" in the day's month. */
    private static boolean weekdayMatches(Map<String, String> map, Calendar day) {
        int kind = weekdayIndex(map.get("weekday"));
        int index = StringUtils.parseIntOr(map.get("weekday_index"), -1);
        if (kind < 0 || index < 0 || !ofKind(kind, day.get(Calendar.DAY_OF_WEEK)))
            return false;
        Calendar c = (Calendar) day.clone();
        int ordinal = 0;
        int last = 0;
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            if (ofKind(kind, c.get(Calendar.DAY_OF_WEEK))) {
                last = d;
                if (d <= day.get(Calendar.DAY_OF_MONTH))
                    ordinal++;
            }
        }
        return index == 4 ? last == day.get(Calendar.DAY_OF_MONTH) : ordinal == index + 1;
    }

    private static boolean ofKind(int kind, int weekday) {
        if (kind == 0)
            return true;
        if (kind == 1)
            return isWorkday(weekday);
        if (kind == 2)
            return !isWorkday(weekday);
        return weekdayPosition(weekday) == kind;
    }
}
