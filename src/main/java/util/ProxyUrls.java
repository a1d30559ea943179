package util;

import app.animation.Prefs;

/** Outside addresses through the proxy the configuration names (Prefs app_config "proxy_prefix"), if any. */
public class ProxyUrls {
    public static String wrap(String url) {
        String prefix = Prefs.getString("app_config", "proxy_prefix", "", true);
        if (prefix.length() == 0 || url == null || !url.startsWith("http"))
            return url;
        try {
            return prefix + java.net.URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }
}
