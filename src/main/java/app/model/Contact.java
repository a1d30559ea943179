package app.model;

import model.Element;

/** A user among the stored elements: the kind the web page's options mark. */
public class Contact extends Element {
    public Contact(int id, String name) {
        super(USER, id, name);
    }

    // ---- the other user's screen ----

    /** Unread messages from each user, by the user's element (filled by the chat's counters). */
    public static java.util.HashMap<Element, Integer> unreadCounters = new java.util.HashMap<Element, Integer>();

    /** The group the contact dialogs offer first for this user (its department), null for none. */
    public Element section;

    /** Whether the user is among the signed-in user's contacts (the sync gave it a "group_id"). */
    public boolean isInContacts() {
        return get("group_id") != null;
    }

    /** The contact group the user is in; null when none (group 0) or not a contact. */
    public Element.ElementTarget getGroup() {
        int groupId = util.StringUtils.parseIntOr(get("group_id"), 0);
        Element group = groupId > 0 ? model.ChatFactory.find(GROUP, groupId) : null;
        return group instanceof Element.ElementTarget ? (Element.ElementTarget) group : null;
    }
}
