package app.animation;

import java.util.ArrayList;

import model.ChatFactory;
import model.Element;
import model.WebService;

/** The user's channel services (channels mode): what the sync stored, and whether the list is on screen. */
public class ServiceSync {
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
