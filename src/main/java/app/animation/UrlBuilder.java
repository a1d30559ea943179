package app.animation;

import core.AppLog;
import model.Element;

/** Links to the app's objects on its server: "<base>page/<kind>/<type>:<id>". */
public class UrlBuilder {
    /** The app's server address (where every link starts). */
    public static String build() {
        return AppLog.getBaseUrl();
    }

    /** The link of the element's page of kind ("feed", "info", "dialog"); null without an element. */
    public static String build(Element element, String kind) {
        if (element == null || kind == null)
            return null;
        return build() + "page/" + kind + "/" + Element.formatElementId(element.getType(), element.getId());
    }

    /** Whether url is a link within the app: relative or on its server. */
    public static boolean isLocal(String url) {
        if (url == null)
            return false;
        return (!hasScheme(url) && !url.replace('\\', '/').startsWith("//")) || url.startsWith(build());
    }

    /** Whether url starts with a scheme ("<letter><letters, digits, + - .>:"). */
    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        if (colon <= 0 || !Character.isLetter(url.charAt(0)))
            return false;
        for (int i = 1; i < colon; i++) {
            char c = url.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
                return false;
        }
        return true;
    }
}
