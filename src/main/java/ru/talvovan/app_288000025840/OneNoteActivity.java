/*
 * Shows a single note, identified by the "note_id" intent extra, and hands almost all of the work
 * to a NoteEditor built in onCreate. onCreate inflates the layout, collects the text, flag,
 * reminder and alarm views and passes them to the editor, then makes sure the note exists and
 * loads it. Later lifecycle callbacks, action-bar refreshes, handler messages and focus changes go
 * to that editor, and each one logs a warning instead while the editor is still null. The archive
 * menu item opens NoteArchiveActivity for the same note id.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import model.Element;

import listener.ElementClickListener;

import core.AppLog;

import app.element.NoteEditor;

import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Builds the tag returned as log parameters; for example, noteId 5 gives "note=5".
     */
    public static String formatNoteTag(int noteId) {
        return String.format("note=%d", noteId);
    }

    /**
     * onCreate always overwrites this 0, with -1 when the intent or its "note_id" extra is
     * missing.
     */
    private int noteId = 0;

    /**
     * Stays null until onCreate builds it, which is why every callback below checks it before use.
     */
    private NoteEditor noteController;

    @Override
    public String getLogParams() {
        return formatNoteTag(noteId);
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        // The base class refreshes the bar first, and then the editor puts the note title on it.
        if (noteController != null) {
            noteController.showTitle();
        } else {
            AppLog.logWarning("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }

    @Override
    public void onTabSelected(int pageId) {
        super.onTabSelected(pageId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that the base class consumes never reach the editor; the editor handles the
        // rest and its answer is returned.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (noteController != null) {
            return noteController.handleNoteMessage(msg);
        }

        AppLog.logWarning("noteRepresentationController", "handleMessage");

        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);

        View activityLayoutView = inflater.inflate(R.layout.activity_one_note_view, null);

        // The content view is set before the lookups below because the flag, reminder and
        // cancel-alarm views are found through the activity's findViewById, which only searches
        // the content view.
        setContentView(activityLayoutView);

        Intent intent = getIntent();
        // -1 marks that no id was given, and it stays -1 when the intent is null or lacks the
        // extra.
        noteId = -1;
        if (intent != null) {
            noteId = BundleUtils.getInt(intent, "note_id", -1);
        }

        RelativeLayout noteTextLayout = (RelativeLayout) activityLayoutView.findViewById(R.id.oneNoteViewTextLayout);
        LinearLayout oneNoteActivityMainLayout = (LinearLayout) activityLayoutView.findViewById(R.id.oneNoteActivityMainLayout);
        EditTextWithKeyPrelistener noteTextEdit = (EditTextWithKeyPrelistener) activityLayoutView.findViewById(R.id.oneNoteViewText);
        ScrollView noteTextScroll = (ScrollView) activityLayoutView.findViewById(R.id.oneNoteViewTextScroll);
        TextView noteContentTypeView = (TextView) activityLayoutView.findViewById(R.id.oneNoteContentTypeText);

        LinearLayout layout_flag = (LinearLayout) findViewById(R.id.oneNoteActivityFlagLayout);
        ImageView img_flag_pan = (ImageView) findViewById(R.id.oneNoteActivityFlagImage);
        TextView flag_name = (TextView) findViewById(R.id.oneNoteActivityFlagText);
        ImageView flag_arrow = (ImageView) findViewById(R.id.oneNoteActivityFlagDropdown);

        LinearLayout layout_reminder = (LinearLayout) findViewById(R.id.oneNoteActivityReminderLayout);
        ImageView remind_button = (ImageView) findViewById(R.id.oneNoteActivityReminderImage);
        TextView remind_text = (TextView) findViewById(R.id.oneNoteActivityReminderText);
        ImageView reminder_arrow = (ImageView) findViewById(R.id.oneNoteActivityReminderDropdown);

        LinearLayout layout_cancelAlarm = (LinearLayout) findViewById(R.id.oneNoteActivityCancelAlarmLay);
        ImageView cancelAlarm_button = (ImageView) findViewById(R.id.oneNoteActivityCancelAlarmImg);
        TextView cancelAlarm_text = (TextView) findViewById(R.id.oneNoteActivityCancelAlarmBtn);

        Spinner flagSpinner = (Spinner) activityLayoutView.findViewById(R.id.activityOneNoteFlagSpinner);
        Spinner alarmSpinner = (Spinner) activityLayoutView.findViewById(R.id.activityOneNoteAlarmSpinner);
        View dateCreated = activityLayoutView.findViewById(R.id.oneNoteDateCreatedText);
        View dateModified = activityLayoutView.findViewById(R.id.oneNoteDateModifiedText);

        ViewUtils.applyFont(dateCreated);
        ViewUtils.applyFont(dateModified);

        // Clicking an element inside the note opens it through the base class, with 7 passed
        // through unchanged; null elements are ignored.
        noteController = new NoteEditor(this, noteId, new ElementClickListener() {
            @Override
            public void onElementClick(Element el, int repId) {
                if (el != null) {
                    openElement(el, 7);
                }
            }
        });

        // Views are bound before ensureNote and reload(true), so the editor already holds them
        // when the note is loaded.
        noteController.bindViews(noteTextEdit, noteTextScroll, oneNoteActivityMainLayout,
                noteContentTypeView, layout_flag, img_flag_pan, flag_name, flag_arrow, layout_reminder, remind_button, remind_text, reminder_arrow, layout_cancelAlarm, cancelAlarm_button, cancelAlarm_text, noteTextLayout,
                alarmSpinner, flagSpinner);
        noteController.ensureNote();

        noteController.reload(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than archive goes to the base class; archive opens NoteArchiveActivity
        // with the same "note_id" extra and a tag such as "ona:note_archive>5", then reports the
        // item as handled.
        if (id != R.id.action_one_note_archive) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent(this, NoteArchiveActivity.class);
        BundleUtils.putInt(intent, "note_id", noteId);
        BaseActivity.startActivityTagged(this, intent, "ona:note_archive>" + noteId);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (noteController != null) {
            // onPause and onStop both call saveOnPause, so a normal move to the background saves
            // twice.
            noteController.saveOnPause();
        } else {
            AppLog.logWarning("noteRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (noteController != null) {
            // This also runs right after onCreate's reload(true), so the first time the screen is
            // shown the note is loaded in both places.
            noteController.resetAndReload();
        } else {
            AppLog.logWarning("noteRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (noteController != null) {
            noteController.saveOnPause();
        } else {
            AppLog.logWarning("noteRepresentationController", "onStop");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (noteController != null) {
            // hasFocus is passed on unchanged, and the editor decides how to scroll.
            noteController.scrollToTop(hasFocus);
        } else {
            AppLog.logWarning("noteRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public String getScreenName() {
        // For example, this gives "OneNoteActivity>noteId=-1" when no id arrived.
        return String.format("OneNoteActivity>noteId=%d", noteId);
    }

}
