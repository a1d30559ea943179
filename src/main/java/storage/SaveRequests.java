package storage;

import java.net.URLEncoder;
import java.util.Map;

import model.ChatFactory;
import model.Element;

/** The stored records of elements as the app keeps them. */
public class SaveRequests {
    /** A channel's record: its settings as a query string under "EL_CONTENT". */
    public static class ChannelRequest {
        private final Element element;

        private ChannelRequest(Element element) {
            this.element = element;
        }

        public static ChannelRequest create(int id, int type) {
            return new ChannelRequest(ChatFactory.getElement(id, type));
        }

        /** "EL_CONTENT": the element's fields as "name=value&..."; null without the element. */
        public String getParam(String name) {
            if (element == null || !"EL_CONTENT".equals(name))
                return null;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> field : element.fields.entrySet()) {
                try {
                    if (sb.length() > 0)
                        sb.append('&');
                    sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                } catch (Exception e) {
                    return null;
                }
            }
            return sb.toString();
        }
    }

    /** A note's key in the table requests: "note:<id>". */
    public static class Keys {
        public String keyFor(int noteId) {
            return "note:" + noteId;
        }
    }

    public static final Keys keys = new Keys();

    /** A save of a note's text, queued by LocalDatabase.enqueue; its answer goes to the handler of the screen in front when it was made. */
    public static class NoteUpdate {
        /** The handlers of the queued saves by row id (the screen that made them still gets the answer). */
        static final java.util.HashMap<Long, android.os.Handler> handlers = new java.util.HashMap<Long, android.os.Handler>();

        public long rowId = -1;
        public final int elementId;
        public final int date;
        public final int type;
        public final int flag;
        public final int length;
        public final String text;
        public final String plainText;
        public final String name;
        public final android.os.Handler handler;

        private NoteUpdate(long rowId, int elementId, int date, int type, int flag, int length, String text, String plainText,
                           String name, android.os.Handler handler) {
            this.rowId = rowId;
            this.elementId = elementId;
            this.date = date;
            this.type = type;
            this.flag = flag;
            this.length = length;
            this.text = text;
            this.plainText = plainText;
            this.name = name;
            this.handler = handler;
        }

        /** date: seconds since 2010-01-01 UTC; type 1 a note of its own, 3 another element's. */
        public static NoteUpdate create(int elementId, int date, int type, int flag, int length, String text, String plainText) {
            Element note = ChatFactory.getElement(elementId, Element.NoteRecord.KIND);
            return new NoteUpdate(-1, elementId, date, type, flag, length, text, plainText,
                    note == null ? "" : note.name, ru.talvovan.app_288000025840.BaseActivity.getLastFrontHandler());
        }

        static NoteUpdate fromRow(android.database.Cursor c) {
            long rowId = c.getLong(0);
            return new NoteUpdate(rowId, c.getInt(3), c.getInt(1), c.getInt(4), c.getInt(5), c.getInt(7),
                    c.getString(8), c.getString(9), c.getString(6), handlers.remove(rowId));
        }
    }
    // ---- marks: the selections of the marks table (LocalDatabase.queryMarks) ----

    /** A selection of rows of the table "marks" (columns in LocalDatabase.getMarksDatabase). */
    public static class MarkKeys {
        public final String where;
        public final String[] args;

        private MarkKeys(String where, String... args) {
            this.where = where;
            this.args = args;
        }

        /** The mark with the server key (ser_id, num_id). */
        public static MarkKeys whereElement(int serId, int numId) {
            return new MarkKeys("deleted = 0 AND ser_id = ? AND num_id = ?", String.valueOf(serId), String.valueOf(numId));
        }

        /** The mark or folder with the local id. */
        public static MarkKeys whereIncrement(int incrementId) {
            return new MarkKeys("deleted = 0 AND id = ?", String.valueOf(incrementId));
        }

        /** An element's marks and folders in one folder (-1: the top); type -1: of every element. */
        public static MarkKeys whereFolder(int type, int elementId, int folderId) {
            if (type < 0)
                return new MarkKeys("deleted = 0 AND folder_id = ?", String.valueOf(folderId));
            return new MarkKeys("deleted = 0 AND type = ? AND element_id = ? AND folder_id = ?",
                    String.valueOf(type), String.valueOf(elementId), String.valueOf(folderId));
        }

        /** Every mark and folder that is not deleted. */
        public static MarkKeys all() {
            return new MarkKeys("deleted = 0");
        }
    }

    /** A selection of rows of the table "history" (LocalDatabase.query): the changes of an element's stores. */
    public static class HistoryRequests {
        public final String where;
        public final String[] args;

        private HistoryRequests(String where, String... args) {
            this.where = where;
            this.args = args;
        }

        /** The changes of the two stores' properties of elementId (a reminder's and a flag's). */
        public static HistoryRequests select(int elementId, int reminderType, int flagType) {
            return new HistoryRequests("type IN (?, ?) AND props LIKE ?", String.valueOf(reminderType),
                    String.valueOf(flagType), "%<" + elementId + ">%");
        }
    }
}
