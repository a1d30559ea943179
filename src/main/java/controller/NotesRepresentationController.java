/*
 * Lists the user's notes one desktop at a time. reload runs from bind, from handleMessage on
 * messages 3, 95, 67 and 68, on a configuration change and on resume. It groups
 * NoteContentSource.all() by getDesktop() in order of first appearance, keeps the chosen desktop
 * if it still exists or else picks the first, and rebuilds one tab and one dot per desktop. It
 * then fills the list with the chosen desktop's note names. shown holds the notes behind the list
 * rows so a row tap maps back to its note; until bind has run, reload does nothing.
 */
package controller;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.adapter.NoteContentSource;
import app.animation.ViewUtils;
import listener.ElementClickListener;
import listener.ScreenSizeProvider;
import ru.talvovan.app_288000025840.BaseActivity;

/**
 * The notes screen: the user's notes grouped by desktop; a row of desktop tabs with a dot for each
 * (the chosen one filled) above the chosen desktop's notes. A tap on a note opens it.
 */
public class NotesRepresentationController {
    public interface OnNoteOpenListener {
        void onNoteOpen(NoteContentSource note);
    }

    public interface OnNoteIdOpenListener {
        void onNoteIdOpen(int noteId);
    }

    private final BaseActivity activity;
    private final ScreenSizeProvider screenSize;
    private final OnNoteOpenListener noteOpen;
    private LinearLayout tabsLayout;
    private ListView list;
    private LinearLayout dotsLayout;
    /**
     * Name of the chosen desktop, null when there are no notes; an empty name is a desktop too,
     * and its tab shows a default label.
     */
    private String desktop = null;
    /**
     * Same order as the list's rows; rebuilt by each reload.
     */
    private final List<NoteContentSource> shown = new ArrayList<NoteContentSource>();

    public NotesRepresentationController(BaseActivity activity, ScreenSizeProvider screenSize, OnNoteOpenListener noteOpen,
                                         OnNoteIdOpenListener noteIdOpen, ElementClickListener elementClick) {
        this.activity = activity;
        this.screenSize = screenSize;
        this.noteOpen = noteOpen;
    }

    public void bind(TabHost tabHost, LinearLayout tabsLayout, HorizontalScrollView tabsScroll, ListView list,
                     HorizontalScrollView desktopTabsScroll, ViewPager2 pager, LinearLayout desktopLayout, LinearLayout dotsLayout) {
        this.tabsLayout = tabsLayout;
        this.list = list;
        this.dotsLayout = dotsLayout;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position check drops taps that fall outside shown.
                if (position >= 0 && position < shown.size())
                    noteOpen.onNoteOpen(shown.get(position));
            }
        });
        reload();
    }

    /** Reloads on a sync (3), a note change (3 with arg1 -10) and the notes' reload messages. */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
            case 95:
            case 67:
            case 68:
                reload();
                break;
            default:
        }
        // Always false, so other handlers still see these messages after the reload.
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        reload();
    }

    public void onResume() {
        reload();
    }

    /** The notes by desktop, in the server's order. */
    private LinkedHashMap<String, List<NoteContentSource>> desktops() {
        LinkedHashMap<String, List<NoteContentSource>> map = new LinkedHashMap<String, List<NoteContentSource>>();
        for (NoteContentSource note : NoteContentSource.all()) {
            // Notes are keyed by desktop name; a desktop takes the position of its first note, and
            // its notes keep their order from all().
            List<NoteContentSource> notes = map.get(note.getDesktop());
            if (notes == null) {
                notes = new ArrayList<NoteContentSource>();
                map.put(note.getDesktop(), notes);
            }
            notes.add(note);
        }
        return map;
    }

    private void reload() {
        // Calls before bind find no views and are ignored.
        if (list == null)
            return;
        LinkedHashMap<String, List<NoteContentSource>> map = desktops();
        // A desktop that vanished after a sync falls back to the first one.
        if (desktop == null || !map.containsKey(desktop))
            desktop = map.isEmpty() ? null : map.keySet().iterator().next();
        tabsLayout.removeAllViews();
        dotsLayout.removeAllViews();
        Point screen = screenSize.getScreenSize();
        // Tabs share the screen width, at most three at a time: 1080 px with five desktops gives
        // 360 px each, with two desktops 540 px. With no desktops the divisor stays 1; without a
        // screen size the minimum width is 0.
        int tabWidth = screen == null ? 0 : screen.x / Math.max(1, Math.min(map.size(), 3));
        // Dots are 8 dp squares with a margin of half that on every side.
        int dot = ViewUtils.dpToPx(8, activity);
        for (final String name : map.keySet()) {
            TextView tab = new TextView(activity);
            tab.setText(name.length() == 0 ? "Рабочий стол" : name);
            tab.setMinWidth(tabWidth);
            int pad = ViewUtils.dpToPx(8, activity);
            tab.setPadding(pad, pad, pad, pad);
            tab.setTextColor(name.equals(desktop) ? Color.BLACK : Color.GRAY);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a tab rebuilds the whole screen, so the tab colours, the dots and
                    // the list all follow the new desktop.
                    desktop = name;
                    reload();
                }
            });
            tabsLayout.addView(tab);
            View mark = new View(activity);
            mark.setBackgroundColor(name.equals(desktop) ? Color.DKGRAY : Color.LTGRAY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dot, dot);
            params.setMargins(dot / 2, dot / 2, dot / 2, dot / 2);
            dotsLayout.addView(mark, params);
        }
        shown.clear();
        // map.get returns a list here because desktop is either null or a key of map.
        if (desktop != null)
            shown.addAll(map.get(desktop));
        ArrayList<String> names = new ArrayList<String>();
        for (NoteContentSource note : shown)
            names.add(note.getName());
        // A new adapter is built each time, and the rows show only note names.
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
    }
}
