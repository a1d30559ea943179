package counters;

import model.Element;
import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import model.ChatFactory;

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
}
