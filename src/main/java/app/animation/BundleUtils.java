package app.animation;

import android.content.Intent;
import android.os.Bundle;

/** Null-safe reads and writes of intent extras and bundles. */
public class BundleUtils {
    public static int getInt(Intent intent, String key, int def) {
        return intent == null ? def : intent.getIntExtra(key, def);
    }

    public static int getIntExtra(Intent intent, String key, int def) {
        return getInt(intent, key, def);
    }

    /** A boolean extra; callers also pass it as the text "true" / "false". */
    public static boolean getBooleanExtra(Intent intent, String key, boolean def) {
        if (intent == null || intent.getExtras() == null)
            return def;
        Object value = intent.getExtras().get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof String)
            return Boolean.parseBoolean(((String) value).trim());
        return def;
    }

    public static String getString(Bundle bundle, String key, String def) {
        if (bundle == null)
            return def;
        String value = bundle.getString(key);
        return value == null ? def : value;
    }

    public static void putString(Bundle bundle, String key, String value) {
        if (bundle != null)
            bundle.putString(key, value);
    }
}
