package app.adapter;

import java.util.ArrayList;
import java.util.List;

import model.ChatFactory;
import model.Element;

/** A note as the notes screens read it: id, format (1 text, 2 link, others not shown) and its record. */
public class NoteContentSource {
    public static final int FORMAT_TEXT = 1;
    public static final int FORMAT_LINK = 2;

    public final int noteId;
    public final int format;
    public final int subformat;
    public final int changes;
    public final Element.NoteRecord record;

    public NoteContentSource(int noteId, int format, int subformat, int changes) {
        this.noteId = noteId;
        this.format = format;
        this.subformat = subformat;
        this.changes = changes;
        this.record = recordOf(noteId);
    }

    public static NoteContentSource of(Element.NoteRecord record) {
        return new NoteContentSource(record.id, record.format, record.subformat, record.changes);
    }

    private static Element.NoteRecord recordOf(int noteId) {
        Element e = ChatFactory.getElement(noteId, Element.NoteRecord.KIND);
        return e instanceof Element.NoteRecord ? (Element.NoteRecord) e : null;
    }

    /** The user's notes (not deleted), in the server's order. */
    public static List<NoteContentSource> all() {
        ArrayList<NoteContentSource> list = new ArrayList<NoteContentSource>();
        for (Element e : ChatFactory.getAll(Element.NoteRecord.KIND))
            if (e instanceof Element.NoteRecord && !((Element.NoteRecord) e).isDeleted())
                list.add(of((Element.NoteRecord) e));
        return list;
    }

    public static boolean isSupported(int format, int subformat) {
        return format == FORMAT_TEXT || format == FORMAT_LINK;
    }

    public static boolean isLinkFormat(int format, int subformat) {
        return format == FORMAT_LINK;
    }

    public static String formatName(int format) {
        switch (format) {
            case FORMAT_TEXT: return "\"текст\"";
            case FORMAT_LINK: return "\"ссылка\"";
            case 3: return "\"рисунок\"";
            case 4: return "\"таблица\"";
            default: return "#" + format;
        }
    }

    /** A link note's address (its text). */
    public static String linkFor(int noteId) {
        return getContent(noteId).trim();
    }

    /** The note's stored text, "" for an unknown note. */
    public static String getContent(int noteId) {
        Element.NoteRecord record = recordOf(noteId);
        return record == null || record.text == null ? "" : record.text;
    }

    public String getName() {
        return record == null ? "" : record.name;
    }

    public String getDesktop() {
        return record == null ? "" : record.getDesktop();
    }

    public String describe() {
        return "note=" + noteId + ",format=" + format + ",changes=" + changes;
    }
}
