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
        return !url.contains("://") || url.startsWith(build());
    }
}
