package counter;

import app.animation.AsyncTaskBase;
import app.animation.DelayedRunner;
import app.animation.ElementActions;
import model.Element;
import util.StringUtils;
import java.util.HashSet;
import app.animation.Prefs;

/** The unread counters of elements' forums, as the sync gave them ("unread"). */
public class CounterUtil {
    public static int getUnread(Element element) {
        return element == null ? 0 : StringUtils.parseIntOr(element.get("unread"), 0);
    }

    /** Marks the element's forum read on the server; on success the counter is 0 and message 64 redraws the lists. */
    public static void markRead(final Element element) {
        if (element == null)
            return;
        new AsyncTaskBase() {
            boolean done;

            @Override
            protected Void doInBackground(Void... params) {
                org.json.JSONObject answer = ElementActions.postForm("services_read",
                        "type", String.valueOf(element.getType()), "id", String.valueOf(element.getId()));
                done = answer != null && "true".equals(answer.optString("result"));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (done) {
                    element.fields.put("unread", "0");
                    DelayedRunner.sendMessage(64, 0, 0, element);
                }
            }
        }.execute();
    }

    /** Elements whose messages were opened in this run, kept in the forums list. */
    public static HashSet<Element> loadedElements = new HashSet<Element>();

    private static final String PINS = "forums_pins";

    /** The order key of an element: a higher rank is more recent activity. */
    public static class SortKey {
        public final int rank;

        SortKey(int rank) {
            this.rank = rank;
        }
    }

    public static boolean isPinned(Element e) {
        return e != null && Prefs.getBoolean(PINS, e.getMinitelId(), false, true);
    }

    public static void setPinned(Element e, boolean pinned) {
        if (e != null)
            Prefs.putBoolean(PINS, e.getMinitelId(), pinned, true);
    }

    public static int getUnreadCount(Element e) {
        return e == null ? 0 : Math.max(0, StringUtils.parseIntOr(e.get("unread"), 0));
    }

    public static int getImportantCount(Element e) {
        return e == null ? 0 : Math.max(0, StringUtils.parseIntOr(e.get("important_unread"), 0));
    }

    /** After the messages were read: the counters drop to 0. */
    public static void clearCounts(Element e) {
        if (e == null)
            return;
        e.fields.put("unread", "0");
        e.fields.put("important_unread", "0");
    }

    /** The rank is the time (s) of the element's last message. */
    public static SortKey getSortKey(Element e) {
        return new SortKey(e == null ? 0 : StringUtils.parseIntOr(e.get("last_time"), 0));
    }

    // ---- the other user's screen ----

    /** Unread forum items from each user, by the user's element (filled by the forum's counters). */
    public static java.util.HashMap<Element, Integer> forumCounters = new java.util.HashMap<Element, Integer>();
}
