package app.animation;

import org.json.JSONObject;

/** Reads JSON fields with a default when a field is missing or of another type. */
public class JsonUtils {
    public static String getString(JSONObject json, String key, String def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.optString(key, def);
    }

    public static Object getObject(JSONObject json, String key, Object def) {
        if (json == null || !json.has(key) || json.isNull(key))
            return def;
        return json.opt(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key, JSONObject def) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? def : value;
    }
}
