/*
 * Shows the change history of one note. onCreate reads note_id from the parameters, builds the
 * note's header through buildNote, attaches an adapter to a shared list and then fills that list
 * with loadNotes. loadNotes queries LocalDatabase with a key made from noteId and swaps the list
 * contents on the UI thread. A message of kind 3 about the same note refreshes both the title and
 * the list, and the image in each row opens or closes that row's detail section.
 */
package ru.talvovan.app_288000025840;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.adapter.NoteArchiveAdapter;
import adapter.NoteArchiveItem;
import app.adapter.NoteContentSource;
import storage.LocalDatabase;
import storage.SaveRequests;
import model.ChatFactory;
import model.Element;
import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Идентификатор заметки, хранится в сохранении состояния
     */
    private int noteId;
    /**
     * Null when noteId is negative, and the title and log tag then fall back to their defaults.
     */
    private NoteContentSource note = null;
    private NoteArchiveAdapter notesAdapter = null;
    /**
     * This same list object is handed to the adapter in onCreate, so it is only ever cleared and
     * refilled, never replaced.
     */
    private List<NoteArchiveItem> notes = new ArrayList<NoteArchiveItem>();

    private void loadNotes() {
        // Rows are collected into a local list first, so the shared list is changed only inside
        // the UI-thread runnable below.
        final ArrayList<NoteArchiveItem> loaded = new ArrayList<NoteArchiveItem>();
        // The query key is derived from this screen's noteId, so loadNotes must run after onCreate
        // has set it.
        final String prop = SaveRequests.keys.keyFor(noteId);
        Cursor cursor = null;
        try {
            cursor = LocalDatabase.query(prop);
            // A null or empty cursor leaves loaded empty, which still clears the visible list
            // below. Each row fills an item from columns 1, 6 and 8.
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst())
                do
                    loaded.add(new NoteArchiveItem(cursor.getInt(1), cursor.getString(6), cursor.getString(8)));
                while (cursor.moveToNext());
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            if (cursor != null)
                cursor.close();
        }

        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                notes.clear();
                notes.addAll(loaded);
                // When no adapter exists yet, the data is stored and nothing is redrawn.
                if (notesAdapter != null)
                    notesAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // With no note, the title set by super stays. Otherwise the change count goes through
        // StringUtils.wrap before it is shown.
        if (note != null)
            setActionBarTitle(StringUtils.wrap("История изменений " + note.changes, "<~>", 20));
        refreshActionBar();
    }

    public NoteContentSource buildNote(int id) {
        NoteContentSource result = null;
        // A negative id, such as the -1 left when note_id is absent, yields null without calling
        // ChatFactory.
        if (id >= 0) {
            Element.NoteRecord record = (Element.NoteRecord) ChatFactory.create(-10, id);
            // The noteId field is passed, not the id parameter. Both are equal only when called
            // from onCreate.
            result = new NoteContentSource(noteId, record.format, record.subformat, record.changes);
        }
        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        switch (msg.what) {
            case 3:
                // Only updates whose arg1 is -10, the same kind passed to ChatFactory in
                // buildNote, and whose object matches this note's record trigger a refresh. Every
                // message that reaches the switch gets false as the result.
                if ((msg.arg1 == -10) && (note != null) && (note.record != null) && (msg.obj != null) && Element.isSameElement(msg.obj, note.record)) {
                    invalidateActionBar();
                    loadNotes();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Вызывается при создании окна.
     *
     * @param savedInstanceState сохранение состояния при пересоздании
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.inflaterFor(this);
        View v = inflater.inflate(R.layout.activity_note_archive, null);

        setContentView(v);

        // -1 is the value kept when there are no parameters, and it makes buildNote return null.
        noteId = -1;

        Bundle bundle = getParameters(savedInstanceState);
        if (bundle != null)
            noteId = BundleUtils.getInt(bundle, "note_id", -1);

        note = buildNote(noteId);
        // The adapter is created before loadNotes so that the notify call in loadNotes finds it
        // and redraws the list.
        notesAdapter = new NoteArchiveAdapter(this, notes, noteDetailsExpander);
        ((android.widget.ListView) v.findViewById(R.id.noteArchiveList)).setAdapter(notesAdapter);

        loadNotes();
    }

    /**
     * Обработчик клика
     */
    private View.OnClickListener noteDetailsExpander = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // контейнер элемента - родитель родителя нажатой картинки
            if (!(v instanceof ImageView))
                return;
            View parent = (View) v.getParent();
            if (parent != null)
                parent = (View) parent.getParent();
            if (parent != null) {
                LinearLayout layout = (LinearLayout) parent.findViewById(R.id.noteArchiveItemContentLayout);
                if (layout != null) {
                    // Example: an open section is hidden and gets the _right icon, while a hidden
                    // one is shown and gets the _down icon.
                    boolean visible = (layout.getVisibility() == View.VISIBLE);
                    String imgName = "@drawable;vmg_contact_group" + (visible ? "_right" : "_down");
                    // The icon keeps its current size when the drawable is swapped.
                    int w = v.getWidth();
                    int h = v.getHeight();
                    ResourceUtils.setSize((ImageView) v, w, h);
                    ((ImageView) v).setImageDrawable(ResourceUtils.getDrawable(imgName));
                    layout.setVisibility(visible ? View.GONE : View.VISIBLE);
                }
            }
        }
    };

    /**
     * Сохранение состояния
     *
     * @param output данные для сохранения
     *
     */
    @Override
    public void saveState(Bundle output) {
        if (output == null)
            return;
        try {
            // Writes -1 when no note was given, and any failure while writing is ignored.
            BundleUtils.putInt(output, "note_id", noteId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Возвращает тег для логов
     */
    @Override
    public String getLogTag() {
        // Falls back to no_info when the note could not be built.
        return String.format("NoteArchiveActivity>%s", (note != null) ? note.describe() : "no_info");
    }
}
