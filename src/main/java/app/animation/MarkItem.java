package app.animation;

import java.util.HashMap;
import java.util.HashSet;

/** Marks that a screen holds open, by the screen's instance id; released when it pauses. */
public class MarkItem {
    private static final HashMap<String, HashSet<Object>> held = new HashMap<String, HashSet<Object>>();

    public static void release(String ownerId) {
        synchronized (held) {
            held.remove(ownerId);
        }
    }
}
