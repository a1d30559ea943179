package data;

/** The app's local queries: SQL with its values given as parameters. */
public class Tables {
    /** A query and the values of its '?' parameters. */
    public static class Query {
        public final String sql;
        public final String[] args;

        public Query(String sql, String... args) {
            this.sql = sql;
            this.args = args;
        }
    }

    /** The important notifications (tab "Важные") of the notifications table: column 0 id, 1 text. */
    public static class ImportantNotifications {
        public static final String TAB = "Важные";

        public static Query query() {
            return new Query("SELECT id, text FROM notifications WHERE tab = ? ORDER BY time DESC, id DESC", TAB);
        }
    }
}
