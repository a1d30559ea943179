package app.animation;

import java.util.ArrayList;

import account.AccountType;
import model.ChatFactory;
import model.Element;
import model.WebService;
import ru.talvovan.app_288000025840.ApplicationCustom;

/**
 * The service session's state (the token it was given when no account is signed in) and the
 * user's services as the server lists them (sync mode): the service elements of the last sync.
 */
public class ServiceSync {
    private static final String FILE = "service_sync";
    private static long lastStart = 0;

    /** The service session's token, null when there is none. */
    public static String getSyncToken() {
        String token = Prefs.getString(FILE, "token", "", true);
        return token.length() == 0 ? null : token;
    }

    public static ArrayList<WebService> getServices() {
        ArrayList<WebService> list = new ArrayList<WebService>();
        for (Element e : ChatFactory.getAll(Element.SERVICE))
            list.add(new WebService(e.getId(), e.getType(), e.name, e.get("description"), e.get("start_url")));
        return list;
    }

    /** Asks the server for the list again (a sync), at most once a minute unless force. */
    public static void start(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastStart < 60000)
            return;
        lastStart = now;
        AccountType.sync(ApplicationCustom.getAppContext(), "services");
    }

    private static boolean active = false;

    public static ArrayList<WebService> getPendingItems() {
        ArrayList<WebService> list = new ArrayList<WebService>();
        for (Element e : ChatFactory.getAll(Element.SERVICE))
            list.add(new WebService(e));
        return list;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static boolean isActive() {
        return active;
    }
}
