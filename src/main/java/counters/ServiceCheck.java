package counters;

import model.Element;
import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import model.ChatFactory;
import java.util.HashMap;

/** What a service element offers. */
public class ServiceCheck {
    /** A service that can be opened: it has a start URL. */
    public static boolean isRunning(Element element) {
        if (element == null || element.getType() != Element.SERVICE)
            return false;
        String url = element.get("start_url");
        return url != null && url.length() > 0;
    }

    /** The communities (type 4) the user knows -> their ids; read from the store each time. */
    public static final Map<Element, Integer> communities = new AbstractMap<Element, Integer>() {
        @Override
        public Set<Entry<Element, Integer>> entrySet() {
            Set<Entry<Element, Integer>> set = new LinkedHashSet<Entry<Element, Integer>>();
            for (Element e : ChatFactory.getAll(Element.CHANNEL))
                if (e.getType() == 4)
                    set.add(new SimpleImmutableEntry<Element, Integer>(e, e.getId()));
            return set;
        }
    };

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

    /** A group the user added as a service (the element info's "service_added"). */
    public static boolean isAdded(Element e) {
        return e != null && "true".equals(e.get("service_added"));
    }
}
