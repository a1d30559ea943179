package model;

import java.util.HashMap;

/** A user, contact group, channel or service as the app stores it after a sync. */
public class Element {
    public static final int USER = 0;
    public static final int GROUP = 1;
    public static final int CHANNEL = 2;
    public static final int SERVICE = 3;

    public final int kind;
    public final int id;
    public final String name;
    /** The other fields the server sent, as text. */
    public final HashMap<String, String> fields = new HashMap<String, String>();

    public Element(int kind, int id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    public String get(String field) {
        return fields.get(field);
    }
}
