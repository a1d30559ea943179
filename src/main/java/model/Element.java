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

    // ---- the element's type code, id and title ----

    /** The element's type code: 1 channel, 2 user, 3 department (contact group), 4 community, 5 service. */
    public int getType() {
        int type = util.StringUtils.parseIntOr(fields.get("type"), -1);
        if (type >= 0)
            return type;
        switch (kind) {
            case USER: return 2;
            case GROUP: return 3;
            case CHANNEL: return 1;
            default: return 5;
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }
}
