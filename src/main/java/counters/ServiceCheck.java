package counters;

import java.util.HashMap;

import model.ChatFactory;
import model.Element;

/** The channels the user subscribes to, as the last sync gave them. */
public class ServiceCheck {
    /** Subscribed channels -> whether the user is also a member. */
    public static HashMap<Element, Boolean> channelStates = new HashMap<Element, Boolean>();

    public static synchronized void refresh() {
        HashMap<Element, Boolean> states = new HashMap<Element, Boolean>();
        for (Element e : ChatFactory.getAll(Element.CHANNEL))
            if (isSubscribed(e))
                states.put(e, "true".equals(e.get("joined")));
        channelStates = states;
        java.util.HashSet<Element> defaults = new java.util.HashSet<Element>();
        for (Element e : ChatFactory.getAll(Element.CHANNEL))
            if ("true".equals(e.get("default")))
                defaults.add(e);
        account.AccountType.defaultChannels = defaults;
    }

    public static boolean isSubscribed(Element e) {
        return e != null && "true".equals(e.get("subscribed"));
    }

    /** Whether the element has a web application to open (the sync's "app_url"). */
    public static boolean canOpenApp(Element e) {
        return e != null && e.get("app_url") != null && e.get("app_url").length() > 0;
    }
}
