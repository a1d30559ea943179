/*
 * Orders the forums list by a manual order saved on the device as comma-joined element keys
 * (getMinitelId). List entries may be Elements or ForumsAdapter.ItemEntry wrappers, and elementOf
 * unwraps both. sortList sorts by name and then by saved position; syncOrder writes a list's
 * current order back as the saved order; ManualComparator puts pinned entries first.
 */
package counters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import adapter.ForumsAdapter;
import app.animation.Prefs;
import counter.CounterUtil;
import model.Element;

/** The forums list's manual order, kept on the device (Prefs "forums_list" "forums_manual_order"). */
public class ForumOrder {
    private static final String FILE = "forums_list";
    private static final String KEY = "forums_manual_order";

    /**
     * Anything that is not an Element after unwrapping gives null, which sorts as an empty name
     * and as never placed.
     */
    static Element elementOf(Object o) {
        if (o instanceof ForumsAdapter.ItemEntry)
            o = ((ForumsAdapter.ItemEntry) o).entity;
        return o instanceof Element ? (Element) o : null;
    }

    private static ArrayList<String> savedKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        // Empty pieces are skipped, so an unset value "" gives an empty list, not one empty key.
        for (String key : Prefs.getString(FILE, KEY, "", true).split(","))
            if (key.length() > 0)
                keys.add(key);
        return keys;
    }

    /** The saved position of an element; entries never placed go after the placed ones. */
    static int positionOf(List<String> keys, Object o) {
        Element e = elementOf(o);
        int index = e == null ? -1 : keys.indexOf(e.getMinitelId());
        // With saved keys [a, b], entry b gives 1 and an unknown entry gives Integer.MAX_VALUE, so
        // it sorts after every placed entry.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /** The base order: by name, then by the saved manual order. */
    public static void sortList(List<Object> list) {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                Element x = elementOf(a);
                Element y = elementOf(b);
                String n1 = x == null || x.name == null ? "" : x.name;
                String n2 = y == null || y.name == null ? "" : y.name;
                return n1.compareToIgnoreCase(n2);
            }
        });
        final ArrayList<String> keys = savedKeys();
        // Collections.sort is stable, so entries with equal positions, such as all unplaced ones,
        // keep the name order from the first sort.
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Integer.compare(positionOf(keys, a), positionOf(keys, b));
            }
        });
    }

    /** Saves the list's order as the manual order. */
    public static void syncOrder(List<Object> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            Element e = elementOf(o);
            // Entries without an element are left out of the saved order.
            if (e == null)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(e.getMinitelId());
        }
        Prefs.putString(FILE, KEY, sb.toString(), true);
    }

    /** Pinned first, then the saved manual order. */
    public static class ManualComparator implements Comparator<Object> {
        /**
         * The keys are read once, when the comparator is created, so a later syncOrder does not
         * change an existing comparator's order.
         */
        private final ArrayList<String> keys = savedKeys();

        @Override
        public int compare(Object a, Object b) {
            boolean p1 = CounterUtil.isPinned(elementOf(a));
            boolean p2 = CounterUtil.isPinned(elementOf(b));
            if (p1 != p2)
                return p1 ? -1 : 1;
            return Integer.compare(positionOf(keys, a), positionOf(keys, b));
        }
    }
}
