package app.animation;

import android.content.Intent;

/** Intent extras read with a default when the key is missing or of another type. */
public class BundleUtils {
    public static String getString(Intent intent, String key, String def) {
        if (intent == null || !intent.hasExtra(key))
            return def;
        Object value = intent.getExtras().get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static int getInt(Intent intent, String key, int def) {
        if (intent == null || !intent.hasExtra(key))
            return def;
        Object value = intent.getExtras().get(key);
        if (value instanceof Integer)
            return (Integer) value;
        return util.StringUtils.parseIntOr(value == null ? null : String.valueOf(value), def);
    }

    public static void putString(Intent intent, String key, String value) {
        if (intent != null)
            intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        if (intent != null)
            intent.putExtra(key, value);
    }
}
