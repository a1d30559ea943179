package app.animation;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import app.core.Accounts;
import core.AppLog;
import model.Element;

/** The settings pages' addresses: where an element's settings are edited, and their answers. */
public class UrlUtils {
    /** The address that answers with the edit link (settings_href) of element's settings. */
    public static String getEditInfoUrl(Element element) {
        if (element == null)
            return null;
        try {
            return AppLog.buildUrl("edit_info").replace("__KIND__", String.valueOf(element.kind))
                    .replace("__ID__", String.valueOf(element.id))
                    .replace("__TOKEN__", URLEncoder.encode(Accounts.getToken(), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            Logger.logException(e);
            return null;
        }
    }

    /** A JSON object's fields as text, empty for text that is not a JSON object. */
    public static HashMap<String, String> parseJson(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (text == null)
            return map;
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.isNull(key) ? null : json.optString(key));
            }
        } catch (Exception e) {
            Logger.warn("URL", "not a JSON object: " + e.getMessage());
        }
        return map;
    }

    /** A link as the web screen opens it: a relative one is taken from the server's address. */
    public static String prepareUrl(String url) {
        if (url == null)
            return null;
        url = url.trim();
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        return AppLog.getBaseUrl() + url.replaceFirst("^/+", "");
    }
}
