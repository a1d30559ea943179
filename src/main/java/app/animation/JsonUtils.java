package app.animation;

import org.json.JSONObject;

/** Reads JSON fields with a default when a field is missing or of another type. */
public class JsonUtils {
    public static String getString(JSONObject json, String key, String def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optString(key, def);
    }

    public static JSONObject getObject(JSONObject json, String key, JSONObject def) {
        return getJsonObject(json, key, def);
    }

    public static JSONObject getJsonObject(JSONObject json, String key, JSONObject def) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? def : value;
    }

    public static int getInt(JSONObject json, String key, int def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optInt(key, def);
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        Object value = json.opt(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        String text = String.valueOf(value);
        if ("true".equalsIgnoreCase(text) || "1".equals(text))
            return true;
        if ("false".equalsIgnoreCase(text) || "0".equals(text))
            return false;
        return def;
    }

    public static long getLong(JSONObject json, String key, long def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optLong(key, def);
    }
}
