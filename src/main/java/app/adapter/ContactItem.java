package app.adapter;

/**
 * A row of ContactListAdapter: a user (userId, type), or the "more" row that loads further rows.
 * A local row (not in the app's store, e.g. a catalogue search result) carries its own name,
 * company, online flag and icon.
 */
public class ContactItem {
    public int userId;
    public int type = 2;
    public String name = "";
    public String company = "";
    public boolean more;
    public boolean local;
    public boolean statusFlag;
    /** The key the row's picture is cached under ("" for none). */
    public String photoKey = "";
    public String fallbackIcon = "@drawable;vmg_empty";
}
