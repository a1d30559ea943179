package app.adapter;

/** One change in a user's reminder and flag history: type 0 a reminder, 1 a flag. */
public class HistoryItem {
    public final int type;
    public final String date;
    public final String description;
    /** The flag's kind (1..3) for a flag set; -1 for none. */
    public final int flagColorNo;
    public final boolean deleted;

    public HistoryItem(int type, String date, String description, int flagColorNo, boolean deleted) {
        this.type = type;
        this.date = date;
        this.description = description;
        this.flagColorNo = flagColorNo;
        this.deleted = deleted;
    }
}
