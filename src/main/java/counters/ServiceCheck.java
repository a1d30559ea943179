package counters;

import model.Element;

/** What a service element offers. */
public class ServiceCheck {
    /** A service that can be opened: it has a start URL. */
    public static boolean isRunning(Element element) {
        if (element == null || element.getType() != Element.SERVICE)
            return false;
        String url = element.get("start_url");
        return url != null && url.length() > 0;
    }
}
