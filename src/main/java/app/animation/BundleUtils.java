package app.animation;

import android.os.Bundle;

/** Reads and writes Bundle values with a default for a missing key or a null bundle. */
public class BundleUtils {
    public static String getString(Bundle bundle, String key, String def) {
        if (bundle == null || !bundle.containsKey(key))
            return def;
        Object value = bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        if (bundle == null || !bundle.containsKey(key))
            return def;
        Object value = bundle.get(key);
        return (value instanceof Boolean) ? (Boolean) value : def;
    }

    public static void putString(Bundle bundle, String key, String value) {
        if (bundle != null)
            bundle.putString(key, value);
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        if (bundle != null)
            bundle.putBoolean(key, value);
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static int getIntExtra(android.content.Intent intent, String key, int def) {
        return intent == null ? def : intent.getIntExtra(key, def);
    }

    public static String getStringExtra(android.content.Intent intent, String key, String def) {
        String value = intent == null ? null : intent.getStringExtra(key);
        return value == null ? def : value;
    }
}
