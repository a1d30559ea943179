package adapter;

import app.adapter.DateFormatter;

/** One past version of a note: its date (seconds since 2010-01-01 UTC), name and text. */
public class NoteArchiveItem {
    public final int date;
    public final String caption;
    public final String text;

    public NoteArchiveItem(int date, String caption, String text) {
        this.date = date;
        this.caption = caption;
        this.text = text;
    }

    /** The version's date and time as the user reads it. */
    public String getDate() {
        return DateFormatter.format(date + 1262304000, true);
    }
}
