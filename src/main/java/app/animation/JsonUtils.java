package app.animation;

import org.json.JSONObject;

/** Reads JSON fields with a default when a field is missing or of another type. */
public class JsonUtils {
    public static String getString(JSONObject json, String key, String def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optString(key, def);
    }

    /**
     * The field's value as the caller takes it (an Object, or a JSONObject where the field holds
     * one), else def.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(JSONObject json, String key, T def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return (T) json.opt(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key, JSONObject def) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? def : value;
    }

    /** The text parsed as a JSON object; null when it is not one. */
    public static JSONObject parseObject(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optBoolean(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optInt(key, def);
    }

    public static org.json.JSONArray getArray(JSONObject json, String key, org.json.JSONArray def) {
        org.json.JSONArray value = json == null ? null : json.optJSONArray(key);
        return value == null ? def : value;
    }


    public static long getLong(JSONObject json, String key, long def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optLong(key, def);
    }
}
