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

    // ---- the contacts tab ----

    /** A public note of the user: its text and the time (unix seconds) it was written. */
    public static class Details {
        public String text;
        public long date;
    }

    /** The user's public note (the sync's "note" and "note_date"), null for none. */
    public Details details;

    public boolean hasDetails() {
        String text = get("note");
        if (details == null && text != null && text.length() > 0) {
            details = new Details();
            details.text = text;
            details.date = util.StringUtils.parseLong(get("note_date"), 0);
        }
        return details != null;
    }

    /** Whether the user is online now (the sync's "online"). */
    public boolean isStatusVisible() {
        return "true".equals(get("online"));
    }

    public int getUserId() {
        return id;
    }

    /** The resource name of the user's placeholder picture. */
    public String getPhotoName() {
        return "@drawable;vmg_empty";
    }

    /** The address of the user's photo, "" for none. */
    public String getPhotoUrl() {
        return util.StringUtils.orDefault(getAvatarUrl(), "");
    }

    /** The icon of an online user. */
    public static String getStatusIconName() {
        return "@drawable;vmg_status_online";
    }

    /** Whether user userId is among the signed-in user's contacts. */
    public static boolean isInContacts(int userId) {
        Element e = model.ChatFactory.find(USER, userId);
        return e instanceof Contact && ((Contact) e).isInContacts();
    }

    // ---- the element screen's header (shared tabs controller) ----

    /** The header's subtitle and the second of the minute it is to be redrawn at (0: never). */
    public static class StatusLine {
        public final String title;
        public final int minute;

        public StatusLine(String title, int minute) {
            this.title = title;
            this.minute = minute;
        }
    }

    /** Whether the user is online, as last reported; unknown until a report came. */
    public static class Presence {
        public final Boolean online;

        public Presence(Boolean online) {
            this.online = online;
        }

        public boolean isUnknown() {
            return online == null;
        }
    }

    /** The user's presence as last reported to this screen; null until then. */
    public Presence presence;

    /** The user's status text, else "в сети" / "не в сети" from the sync's "online"; redrawn at its time's second. */
    public StatusLine getStatusLine() {
        String text = getStatusText();
        if (text.length() == 0)
            text = "true".equals(get("online")) ? "в сети" : "не в сети";
        return new StatusLine(text, needsAutoRefresh() ? util.StringUtils.parseIntOr(get("status_time"), 0) : 0);
    }

    /** A status with a time is redrawn as the time passes. */
    public boolean needsAutoRefresh() {
        return util.StringUtils.parseIntOr(get("status_time"), 0) > 0;
    }

    /** A message to the user was begun and not sent (the chat's "draft"). */
    public boolean hasDraft() {
        return !util.StringUtils.isEmpty(get("draft"));
    }

    public boolean isTyping() {
        return "true".equals(get("typing"));
    }

    public boolean isLive() {
        return "true".equals(get("live"));
    }

    /** The user's picture as a drawable name ("@drawable;name"): its icon, else an empty square. */
    public String getAvatarSpec() {
        String icon = getIconPath();
        return icon.length() > 0 ? icon : "@drawable;vmg_empty";
    }
}
