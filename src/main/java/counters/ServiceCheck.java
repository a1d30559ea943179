package counters;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import model.ChatFactory;
import model.Element;

/** What the last sync told of the user's communities. */
public class ServiceCheck {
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
