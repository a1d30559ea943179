package model;

import java.util.HashMap;

/** The app's in-memory store of elements. */
public class ChatFactory {
    private static final HashMap<Long, Element> elements = new HashMap<Long, Element>();

    public static String getStatusLine() {
        synchronized (elements) {
            return "chat factory: " + elements.size() + " elements";
        }
    }
}
