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
    /** The home page of the session (sync mode): its kind and addresses as the server last gave them. */
    public static class SessionInfo {
        private final int state;
        private final String appUrl;
        private final String imageUrl;
        private final String linksState;

        SessionInfo(int state, String appUrl, String imageUrl, String linksState) {
            this.state = state;
            this.appUrl = appUrl;
            this.imageUrl = imageUrl;
            this.linksState = linksState;
        }

        /** 0: the links page, 1: a web page (getAppUrl). */
        public int getState() {
            return state;
        }

        public String getAppUrl() {
            return appUrl;
        }

        /** The links page's background image, null for none. */
        public String getImageUrl() {
            return imageUrl;
        }

        /** The links the page shows (their JSON), so a change of them is seen. */
        public String getLinksState() {
            return linksState;
        }
    }

    /** The session's home page; null when the app has none. */
    public static SessionInfo getSession() {
        if (!AppConfig.isHomepageEnabled())
            return null;
        String image = AppConfig.getImageUrl();
        return new SessionInfo(AppConfig.showLinks() ? 0 : 1, AppConfig.getAppUrl(),
                image.length() == 0 ? null : image, AppConfig.getLinks().toString());
    }
}
