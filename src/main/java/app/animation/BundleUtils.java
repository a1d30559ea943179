package app.animation;

import android.content.Intent;
import android.os.Bundle;

/** Bundle and intent reads with a default when the key is missing or of another type. */
public class BundleUtils {
    /** A value read from a bundle, and whether the key was there. */
    public static class BundleValue {
        public final boolean present;
        public final String value;

        public BundleValue(boolean present, String value) {
            this.present = present;
            this.value = value;
        }
    }

    public static String getString(Bundle bundle, String key, String def) {
        if (bundle == null || !bundle.containsKey(key))
            return def;
        Object value = bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static void putString(Bundle bundle, String key, String value) {
        if (bundle != null)
            bundle.putString(key, value);
    }

    public static int getInt(Bundle bundle, String key, int def) {
        if (bundle == null || !bundle.containsKey(key))
            return def;
        Object value = bundle.get(key);
        if (value instanceof Integer)
            return (Integer) value;
        return util.StringUtils.parseIntOr(value == null ? null : String.valueOf(value), def);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        if (bundle != null)
            bundle.putInt(key, value);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        if (bundle == null || !bundle.containsKey(key))
            return def;
        Object value = bundle.get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        return value == null ? def : "true".equals(String.valueOf(value));
    }

    /** The key's text value (def when missing) and whether it was there. */
    public static BundleValue getBundleValue(Bundle bundle, String key, String def) {
        boolean present = bundle != null && bundle.containsKey(key);
        return new BundleValue(present, present ? getString(bundle, key, def) : def);
    }

    public static int getIntExtra(Intent intent, String key, int def) {
        return intent == null ? def : getInt(intent.getExtras(), key, def);
    }

    public static String getStringExtra(Intent intent, String key, String def) {
        return intent == null ? def : getString(intent.getExtras(), key, def);
    }
}
