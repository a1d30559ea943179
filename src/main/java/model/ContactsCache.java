package model;

import java.util.ArrayList;

import app.animation.Logger;

/**
 * The contacts tab's groups as the last sync gave them: first the service group (id -1000: the
 * signed-in user and the contacts in no group), then the user's contact groups in the server's
 * order. Each group's users come from membersOf.
 */
public class ContactsCache {
    public static final int SERVICE_GROUP_ID = -1000;

    private final ArrayList<Element> groups = new ArrayList<Element>();
    private boolean valid;

    /** The next getGroups reads the store again. */
    public void invalidate(String reason) {
        Logger.debug("CONTACTS", "invalidate " + reason);
        valid = false;
    }

    public ArrayList<Element> getGroups() {
        if (!valid) {
            groups.clear();
            if (ChatFactory.getUser() != null) {
                groups.add(new Element(Element.GROUP, SERVICE_GROUP_ID, "Мои контакты"));
                for (Element group : ChatFactory.getAll(Element.GROUP)) {
                    if (group instanceof Element.ElementTarget)
                        ((Element.ElementTarget) group).target = ownerOf(group);
                    groups.add(group);
                }
            }
            valid = true;
        }
        return new ArrayList<Element>(groups);
    }

    /** The user a group stands for (the sync's "owner_id" and "owner_name"), null for none. */
    private static Element ownerOf(Element group) {
        int ownerId = util.StringUtils.parseIntOr(group.get("owner_id"), 0);
        if (ownerId <= 0)
            return null;
        Element owner = ChatFactory.getElement(ownerId, Element.USER);
        return owner != null ? owner : new Element(Element.USER, ownerId, util.StringUtils.orDefault(group.get("owner_name"), ""));
    }

    /**
     * The users of a group: for the service group the signed-in user and the contacts in no group.
     * A user with no "group_id" is no contact (the search made it known).
     */
    public static ArrayList<Element> membersOf(Element group) {
        ArrayList<Element> users = new ArrayList<Element>();
        if (group == null)
            return users;
        boolean service = group.getId() == SERVICE_GROUP_ID;
        if (service && ChatFactory.getUser() != null)
            users.add(ChatFactory.getUser());
        for (Element user : ChatFactory.getAll(Element.USER)) {
            int groupId = util.StringUtils.parseIntOr(user.get("group_id"), 0);
            if (user.get("group_id") != null && (service ? groupId <= 0 : groupId == group.getId()))
                users.add(user);
        }
        return users;
    }
}
