package app.animation;

import android.content.Intent;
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
        // Callers also store it as text: "true" or "1" (marks_try_open_reminder), else false.
        if (value instanceof String)
            return isTrueText((String) value);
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

    /** A value read from a bundle, and whether its key was there. */
    public static class BundleValue {
        public final boolean found;
        /** The same as found (both names are read). */
        public final boolean present;
        public final String value;

        BundleValue(boolean found, String value) {
            this(found, value, 0, false);
        }

        /** The value as an int (readInt) and as a boolean (readBoolean). */
        public final int intValue;
        public final boolean boolValue;

        BundleValue(boolean found, String value, int intValue, boolean boolValue) {
            this.found = found;
            this.present = found;
            this.value = value;
            this.intValue = intValue;
            this.boolValue = boolValue;
        }
    }


    /** An int, also when it was put as its text (String.valueOf). */
    public static int getInt(Bundle bundle, String key, int def) {
        if (bundle == null || !bundle.containsKey(key))
            return def;
        Object value = bundle.get(key);
        if (value instanceof String)
            return util.StringUtils.parseIntOr((String) value, def);
        return bundle.getInt(key, def);
    }


    public static void putInt(Bundle bundle, String key, int value) {
        if (bundle != null)
            bundle.putInt(key, value);
    }

    public static void putExtra(Intent intent, String key, String value) {
        if (intent != null)
            intent.putExtra(key, value);
    }

    /** The string under key, with found false (and def) when the key is absent. */
    public static BundleValue readString(Bundle bundle, String key, String def) {
        if (bundle == null || !bundle.containsKey(key))
            return new BundleValue(false, def);
        return new BundleValue(true, bundle.getString(key));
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

    /** The key's text value (def when missing) and whether it was there. */
    public static BundleValue getBundleValue(Bundle bundle, String key, String def) {
        return readString(bundle, key, def);
    }

    public static String getStringExtra(Intent intent, String key, String def) {
        return intent == null ? def : getString(intent.getExtras(), key, def);
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------
    /** The int under key (def when absent), and whether it was there. */
    public static BundleValue readInt(Bundle bundle, String key, int def) {
        if (bundle == null || !bundle.containsKey(key))
            return new BundleValue(false, String.valueOf(def), def, false);
        int v = getInt(bundle, key, def);
        return new BundleValue(true, String.valueOf(v), v, false);
    }

    private static boolean isTrueText(String text) {
        String t = text.trim();
        return t.equalsIgnoreCase("true") || t.equals("1");
    }

    /** The boolean under key (def when absent; the texts "true" and "1" count too), and whether it was there. */
    public static BundleValue readBoolean(Bundle bundle, String key, boolean def) {
        if (bundle == null || !bundle.containsKey(key))
            return new BundleValue(false, String.valueOf(def), 0, def);
        Object o = bundle.get(key);
        boolean v = (o instanceof Boolean) ? (Boolean) o : (o instanceof String ? isTrueText((String) o) : def);
        return new BundleValue(true, String.valueOf(v), 0, v);
    }

    // ---- the element screen ----

    /** Puts bundle's value of key (as text) into map, when the bundle has it. */
    public static void copyValue(Bundle bundle, java.util.Map<String, String> map, String key) {
        if (bundle != null && map != null && bundle.containsKey(key)) {
            Object value = bundle.get(key);
            map.put(key, value == null ? null : String.valueOf(value));
        }
    }

    /** Puts the intent's extra key (as text) into map, when the intent has it. */
    public static void copyExtra(Intent intent, java.util.Map<String, String> map, String key) {
        if (intent != null)
            copyValue(intent.getExtras(), map, key);
    }

    /** The bundle's keys and values, for the log. */
    public static String describe(Bundle bundle) {
        if (bundle == null)
            return "null";
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet())
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        return sb.append('}').toString();
    }
    public static void putBoolean(Intent intent, String key, boolean value) {
        if (intent != null)
            intent.putExtra(key, value);
    }
}
