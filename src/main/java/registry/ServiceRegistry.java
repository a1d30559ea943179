package registry;

import java.util.HashSet;
import java.util.List;

import app.animation.Prefs;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

/**
 * The user's services as the services tab lists them: one entry per service element of the last
 * sync, with the order the user gave them (Prefs "services_order", key "type:id").
 */
public class ServiceRegistry {
    static final String ORDER_FILE = "services_order";

    /** What a service entry does on a tap instead of opening its start URL. */
    public interface ClickAction {
        void execute(BaseActivity activity);
    }

    public static class ServiceInfo {
        /** The service element's id. */
        public int localId;
        /** The service element's type. */
        public int serviceId;
        public String title;
        public int priority;
        public int orderNo;
        public String startUrl;
        public String ownUrls;
        public Element app;
        public ClickAction clickAction;

        public String getName() {
            return title == null ? "" : title;
        }

        String key() {
            return serviceId + ":" + localId;
        }

        @Override
        public String toString() {
            return String.format("ServiceInfo[%d:%d %s prio=%d order=%d url=%s]", serviceId, localId, title, priority, orderNo, startUrl);
        }
    }

    /** A new entry for each service element the store holds. */
    public static HashSet<Object> getAll() {
        HashSet<Object> set = new HashSet<Object>();
        for (Element e : ChatFactory.getAll(Element.SERVICE)) {
            ServiceInfo info = new ServiceInfo();
            info.localId = e.getId();
            info.serviceId = e.getType();
            info.title = e.name;
            info.priority = StringUtils.parseIntOr(e.get("priority"), 0);
            info.orderNo = StringUtils.parseIntOr(e.get("order"), 0);
            info.startUrl = e.get("start_url");
            info.ownUrls = e.get("own_urls");
            info.app = e;
            set.add(info);
        }
        return set;
    }

    /** Gives each entry the order number the user saved for it (entries never moved keep theirs). */
    public static void prepare(List<Object> list) {
        for (Object o : list) {
            if (o instanceof ServiceInfo) {
                ServiceInfo info = (ServiceInfo) o;
                int saved = Prefs.getInt(ORDER_FILE, info.key(), -1, true);
                if (saved >= 0)
                    info.orderNo = saved;
            }
        }
    }

    /** Numbers the entries in the list's order and saves the numbers. */
    public static void saveOrder(List<Object> list) {
        int n = 0;
        for (Object o : list) {
            if (o instanceof ServiceInfo) {
                ServiceInfo info = (ServiceInfo) o;
                info.orderNo = n++;
                Prefs.putInt(ORDER_FILE, info.key(), info.orderNo, true);
            }
        }
    }

    /** Drops the entry's service from the store and forgets its order. */
    public static void remove(ServiceInfo info) {
        if (info == null)
            return;
        ChatFactory.remove(info.serviceId, info.localId);
        Prefs.putInt(ORDER_FILE, info.key(), -1, true);
    }
}
