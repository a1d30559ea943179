package app.animation;

import core.AppLog;

/** A link a message gives (an attachment's info page): encoded or relative to the app's server. */
public class LinkResolver {
    /** The link decoded and, when relative, joined to the server's base address; null for none. */
    public static String resolve(String link) {
        if (link == null || link.trim().length() == 0)
            return null;
        String url = UrlCodec.decode(link.trim());
        if (url.startsWith("http://") || url.startsWith("https://") || url.contains(":"))
            return url;
        return AppLog.getBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }
}
