package util;

/** Null-safe string helpers. */
public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String orDefault(String s, String def) {
        return s == null ? def : s;
    }

    /** Like orDefault; both names are in use. */
    public static String valueOrDefault(String s, String def) {
        return orDefault(s, def);
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
