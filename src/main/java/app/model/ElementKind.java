package app.model;

import model.Element;

/** What kind of element a type and id name. */
public class ElementKind {
    public static boolean isGroup(int type, int id) {
        return type == Element.GROUP && id >= 0;
    }

    /** An element the organisation puts first (the sync's "featured"). */
    public static boolean isFeatured(Element e) {
        return e != null && "true".equals(e.get("featured"));
    }

    /** Type 3 is a department (a group of the organisation). */
    public static boolean isDepartment(int type, int id) {
        return type == 3 && id > 0;
    }
    /** The account's own organization or community (the sync's "organization_id"), null for none. */
    public static Element getCurrent() {
        int id = app.core.Accounts.getOrganizationId();
        return id > 0 ? model.ChatFactory.find(Element.COMMUNITY, id) : null;
    }

    /** The account's own organization or community (getCurrent). */
    public static boolean isRoot(int type, int id) {
        return type == Element.COMMUNITY && id > 0 && id == app.core.Accounts.getOrganizationId();
    }
}
