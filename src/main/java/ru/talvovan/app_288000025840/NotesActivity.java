/*
 * Hosts the notes list. onCreate builds a NotesRepresentationController with callbacks back into
 * this screen, then binds it to the tab host, the tab strips, the list, the pager and the dots
 * layout. The controller owns the display and receives forwarded messages, configuration changes
 * and resumes. It reports opened notes back through openNote or openOneNote. openNote shows
 * unsupported formats as a toast, opens link notes in an outside viewer and sends all other notes
 * to OneNoteActivity with a note_id extra.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.NoteContentSource;
import controller.NotesRepresentationController;
import core.AppLog;
import model.Element;
import listener.ElementClickListener;
import listener.ScreenSizeProvider;
import app.animation.BundleUtils;
import app.animation.Logger;
import util.StringUtils;

import ru.talvovan.app_288000025840.utils.VerticalViewPager;

/**
 * Окно списка заметок.
 */
public class NotesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so the tag can be compared without an instance. getTag returns this same constant.
     */
    public static String getAllNotesTag() {
        return "all_notes";
    }

    /**
     * Тэг вкладки
     */
    private String tabName;

    /**
     * Визуализация списка заметок.
     */
    private NotesRepresentationController representationController;

    /**
     * Checks run in order: null is ignored, an unsupported format stops with a toast, a non-link
     * format opens inside the app, and only link notes reach the ACTION_VIEW intent.
     */
    private void openNote(NoteContentSource note) {
        if (note == null)
            return;
        if (!NoteContentSource.isSupported(note.format, note.subformat)) {
            Toast.makeText(this, "Формат " + NoteContentSource.formatName(note.format) + " не поддерживается", Toast.LENGTH_LONG).show();
            return;
        }
        if (!NoteContentSource.isLinkFormat(note.format, note.subformat)) {
            openOneNote(note.noteId);
            return;
        }
        try {
            // The link is encoded and then normalized before parsing. Any exception while building
            // or starting the intent is logged and reported in a toast.
            String feedLink = NoteContentSource.linkFor(note.noteId);
            feedLink = StringUtils.normalizeUrl(StringUtils.encode(feedLink));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(feedLink));
            BaseActivity.startActivityWithTag(this, intent, "na:note_url>" + feedLink);
        } catch (Exception ex) {
            Logger.logException(ex);
            // The toast calls linkFor again, so it shows the link as it was before encoding.
            Toast.makeText(this, "Не удалось открыть ссылку \"" + NoteContentSource.linkFor(note.noteId) + "\"", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Получить тэг текущей вкладки
     *
     * @return тэг окна
     */
    @Override
    public String getTag() {
        return getAllNotesTag();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
        refreshActionBar();
    }

    /**
     * Запускает окно отображения одной заметки
     *
     * @param noteId идентификатор заметки
     */
    public void openOneNote(int noteId) {
        // Negative ids are dropped silently, so callers need not check them.
        if (noteId < 0)
            return;
        Intent intent = new Intent(this, OneNoteActivity.class);
        // The id goes into the note_id extra and also into the start tag, for example
        // na:showOneNote>12 for id 12.
        BundleUtils.putInt(intent, "note_id", noteId);
        BaseActivity.startActivityWithTag(this, intent, "na:showOneNote>" + noteId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Base handling comes first. Only messages it does not consume reach the controller, and
        // the controller's answer is returned.
        if (super.handleMessage(msg))
            return true;
        if (representationController != null)
            return representationController.handleMessage(msg);
        // Reached only when the controller was not created, and the message is then left
        // unhandled.
        AppLog.warn("oldNotesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are forwarded because the controller owns the views bound in
        // onCreate.
        if (representationController != null)
            representationController.onConfigurationChanged(newConfig);
        else AppLog.warn("oldNotesRepresentationController", "onConfigurationChanged");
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
        View v = inflater.inflate(R.layout.activity_noteslist, null);

        setContentView(v);

        // tabName stays null when there are no parameters, and saveState allows for that.
        Bundle bundle = getParameters(savedInstanceState);
        if (bundle != null)
            tabName = BundleUtils.getString(bundle, "tab_name", "");

        // The size provider calls getDisplaySize on each request, so the controller gets the
        // current size rather than one fixed at creation.
        representationController = new NotesRepresentationController(NotesActivity.this, new ScreenSizeProvider() {
            @Override
            public Point getScreenSize() {
                return NotesActivity.this.getDisplaySize();
            }
        }, new NotesRepresentationController.OnNoteOpenListener() {
            @Override
            public void onNoteOpen(NoteContentSource note) {
                openNote(note);
            }
        }, new NotesRepresentationController.OnNoteIdOpenListener() {
            @Override
            public void onNoteIdOpen(int noteId) {
                openOneNote(noteId);
            }
        }, new ElementClickListener() {
            @Override
            public void onElementClick(Element element, int num) {
                // Element clicks go to handleElementClick with the element and its number
                // unchanged.
                handleElementClick(element, num);
            }
        });

        final HorizontalScrollView horizontalScrollViewForNoteDesktopTabs = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
        final TabHost tabHost = (TabHost) v.findViewById(R.id.notesTabHost);
        final LinearLayout noteDesktopsTabsLayout = (LinearLayout) v.findViewById(R.id.noteDesktopsTabsLayout);
        final HorizontalScrollView noteDesktopsTabsScrollView = (HorizontalScrollView) v.findViewById(R.id.noteDesktopsTabsScrollView);
        final ListView notesDesktopListView = (ListView) v.findViewById(R.id.notesDesktopListView);
        final LinearLayout notesDesktopLayout = (LinearLayout) v.findViewById(R.id.notesDesktopLayout);
        final LinearLayout notesDesctopDotsLayout = (LinearLayout) v.findViewById(R.id.notesDesktopDotsLayout);
        final ViewPager2 sectorsViewPager = (ViewPager2) v.findViewById(R.id.sectorsViewPager);

        // The pager is configured before bind, so the controller receives it already set up.
        VerticalViewPager.setup(sectorsViewPager);

        // All views are looked up before binding. A missing id gives the controller a null for
        // that view.
        representationController.bind(tabHost,
                noteDesktopsTabsLayout,
                noteDesktopsTabsScrollView,
                notesDesktopListView,
                horizontalScrollViewForNoteDesktopTabs,
                sectorsViewPager,
                notesDesktopLayout,
                notesDesctopDotsLayout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Вызывается при возврате в окно.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lets the controller refresh each time the screen comes back.
        if (representationController != null)
            representationController.onResume();
        else AppLog.warn("oldNotesRepresentationController", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Вызывается при остановке окна.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Сохранение состояния при пересоздании текущего объекта
     *
     * @param output данные для сохранения
     */
    @Override
    public void saveState(Bundle output) {
        if (output == null)
            return;
        try {
            // Passes the empty string as the fallback, so a null tabName is still stored. Write
            // failures are ignored.
            BundleUtils.putString(output, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void closeActivity() {
        // Closing simply finishes this activity.
        finish();
    }

    /**
     * Получить тэг для записи в логах
     *
     * @return "NotesActivity"
     */
    @Override
    public String getLogTag() {
        return "NotesActivity";
    }
}
