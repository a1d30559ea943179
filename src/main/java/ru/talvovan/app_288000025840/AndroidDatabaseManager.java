/*
 * Shows the local database as selectable text in a scroll view, filled once when the screen is
 * created. contents() opens the database file read-only and lists its tables by name from
 * sqlite_master. For each table it writes a "[table] col | col" header, then at most MAX_ROWS rows
 * with their columns joined by " | ", then a blank line. A failure is logged and appended after
 * whatever text was already built, and the database is closed in every case.
 */
package ru.talvovan.app_288000025840;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import app.animation.Logger;
import app.animation.ViewUtils;
import storage.LocalDatabase;

/** The DB viewer (font tests): the local database's tables with their rows (50 at most each). */
public class AndroidDatabaseManager extends BaseActivity {
    /**
     * Passed to the query as its limit string "50".
     */
    private static final int MAX_ROWS = 50;
    public TextView contentsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        contentsView = new TextView(this);
        int pad = ViewUtils.dpToPx(8, this);
        contentsView.setPadding(pad, pad, pad, pad);
        contentsView.setTextIsSelectable(true);
        scroll.addView(contentsView);
        setContentView(scroll);
        // The text is not refreshed later; it changes only when the screen is created again.
        contentsView.setText(contents());
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // This runs after super, so this title replaces the one the base class put into the
        // header.
        setActionBarTitle("База данных");
    }

    private String contents() {
        File file = getDatabasePath(LocalDatabase.DB_NAME);
        // The file is checked first, so a read-only open is never attempted on a database that
        // does not exist.
        if (!file.exists())
            return "База данных не создана";
        StringBuilder text = new StringBuilder();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null);
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // The table name is quoted as an identifier with any inner double quote doubled,
                // so my"t becomes "my""t".
                Cursor rows = db.query("\"" + table.replace("\"", "\"\"") + "\"", null, null, null, null, null, null, String.valueOf(MAX_ROWS));
                text.append('[').append(table).append("] ").append(String.join(" | ", rows.getColumnNames())).append('\n');
                while (rows.moveToNext()) {
                    for (int i = 0; i < rows.getColumnCount(); i++) {
                        if (i > 0)
                            text.append(" | ");
                        // Blob columns get a placeholder instead of being read with getString.
                        text.append(rows.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : rows.getString(i));
                    }
                    text.append('\n');
                }
                rows.close();
                text.append('\n');
            }
            tables.close();
        } catch (Exception e) {
            Logger.logException(e);
            text.append("Ошибка чтения базы данных: ").append(e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
        // An empty builder means there were no tables, because an error always appends its
        // message.
        return text.length() == 0 ? "В базе данных нет таблиц" : text.toString();
    }
}
