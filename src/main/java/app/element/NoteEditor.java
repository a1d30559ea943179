/*
 * Drives a single note's screen. It loads the note record by id and shows its stored content as
 * read-only text with clickable links, then switches the same field into editing on a tap and back
 * out on the back key. Touch, click and key listeners share the selection fields and the touch
 * record, so the cursor lands where the user tapped. Flag and reminder choices are kept per note
 * in two preference events keyed by the note id, and are mirrored in spinners, a popup and an
 * alarm icon. Saving compares the stored content with the field's plain text and queues an update
 * only when they differ. The constructor must be followed by bindViews before any view-touching
 * method runs.
 */
package app.element;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.DateFormatter;
import app.adapter.FlagItem;
import app.adapter.ItemAdapter;
import app.adapter.NoteContentSource;

import app.animation.BadgeAnimator;
import app.animation.BackgroundUtils;
import app.animation.LinkMovement;
import app.animation.MessageSender;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import app.core.Accounts;
import core.AppLog;
import core.Codes;
import core.ResultMessage;

import listener.ElementClickListener;

import model.ChatFactory;
import model.Element;

import storage.LocalDatabase;
import storage.SaveRequests;

import events.Events;
import app.sync.SyncService;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;

import util.StringUtils;
import util.TextCodec;

public class NoteEditor implements View.OnClickListener {

    private BaseActivity activity;
    /**
     * Zero or negative means no note: ensureNote only loads for ids above zero, and refreshText
     * then shows a fixed message instead of content.
     */
    private int noteId = 0;
    /**
     * Loaded lazily by ensureNote and kept once set, so later calls do not fetch it again.
     */
    private Element.NoteRecord note = null;
    /**
     * Taken from the activity; handleNoteMessage compares a result's handler with it to pick out
     * results that belong to this screen.
     */
    private Handler handler = null;
    private boolean loaded = false;
    private boolean focusPending = false;
    private ElementClickListener listener = null;
    private EditTextWithKeyPrelistener textInput;
    private ScrollView scrollView;
    private LinearLayout backgroundLayout;
    private TextView placeholderText;
    // Filter/Mark related views
    private LinearLayout flagLayout;
    private ImageView flagImage;
    private TextView flagText;
    private ImageView flagArrow;
    private PopupWindow flagPopup = null;
    // Reminder related views
    private LinearLayout reminderLayout;
    private ImageView reminderImage;
    private TextView reminderText;
    private ImageView reminderArrow;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView cancelAlarmButton;
    private RelativeLayout paddingLayout = null;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;
    private ItemAdapter flagAdapter;
    private ItemAdapter reminderAdapter;
    private ArrayList<FlagItem> flagItems;
    private ArrayList<FlagItem> reminderItems;
    private Events.Event flagPrefs;
    private Events.Event reminderPrefs;
    /**
     * Counts touches on flagSpinner since the last accepted selection. onItemSelected only stores
     * a flag while this is above zero, which filters out selections made by setSelection in
     * setFlag.
     */
    private int spinnerTouchCount = 0;
    private int lastSavedState = 0;

    /**
     * Passed to StringUtils.toDisplayText on every build of the display text.
     */
    private HashSet<String> tagSet = new HashSet<>();
    /**
     * Set after the first scroll to the top, so scrollToTop acts at most once per instance.
     */
    private boolean scrolledToTop = false;
    /* edit mode data */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Text offset under the last ACTION_DOWN, or -1 once consumed. setEditable(false) moves the
     * saved cursor there, and entering edit mode clears it.
     */
    private int pendingOffset = -1;
    private float[] touchPosition = {-1, -1, 0, 0};// touch raw x, raw y, scrollY, offset
    /**
     * Edit-mode flag read by isEditing; setEditMode sets it before its posted view changes run.
     */
    private boolean selectable = false;

    /**
     * Loads the note at once, but the views come later through bindViews, whose setup ends with
     * reload(true). Methods that touch textInput without a null check need that call first.
     */
    public NoteEditor(BaseActivity activity, int id, ElementClickListener listener) {
        this.activity = activity;
        this.noteId = id;
        this.handler = activity.getHandler();
        this.listener = listener;
        ensureNote();
    }

    public void bindViews(EditTextWithKeyPrelistener textInput, ScrollView scrollView, LinearLayout backgroundLayout,
                          TextView placeholderText, LinearLayout flagLayout, ImageView flagImage, TextView flagText, ImageView flagArrow,
                          LinearLayout reminderLayout, ImageView reminderImage, TextView reminderText, ImageView reminderArrow,
                          LinearLayout alarmLayout, ImageView alarmIcon, TextView cancelAlarmButton, RelativeLayout paddingLayout,
                          Spinner reminderSpinner, Spinner flagSpinner) {
        this.textInput = textInput;
        this.scrollView = scrollView;
        this.backgroundLayout = backgroundLayout;
        this.placeholderText = placeholderText;
        this.flagLayout = flagLayout;
        this.flagImage = flagImage;
        this.flagText = flagText;
        this.flagArrow = flagArrow;
        this.reminderLayout = reminderLayout;
        this.reminderImage = reminderImage;
        this.reminderText = reminderText;
        this.reminderArrow = reminderArrow;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.cancelAlarmButton = cancelAlarmButton;
        this.paddingLayout = paddingLayout;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        setupViews();
    }

    /**
     * Does nothing when noteId is not positive or a note is already held. The cast expects
     * ChatFactory to return a NoteRecord for that kind.
     */
    public void ensureNote() {
        if (note == null && noteId > 0) {
            note = (Element.NoteRecord) ChatFactory.getElement(noteId, Element.NoteRecord.KIND);
        }
    }

    /**
     * A deleted note finishes the activity, yet the spinners and text are still refreshed in the
     * same call. Spinners are restored before the text, so flag and reminder state are in place
     * when the content appears.
     */
    public void reload(boolean moveCursor) {
        ensureNote();
        if (note != null && note.isDeleted() && activity != null) activity.finish();
        restoreSpinners();
        refreshText(moveCursor);
    }

    /**
     * Keeps a cursor offset within the current text so setSelection never gets an out-of-range
     * index. For example, with 10 characters, -3 gives 0 and 14 gives 10.
     */
    public int clampPosition(int position) {
        if (position < 0) return 0;
        int len = textInput.getText().toString().length();
        if (position > len) return len;
        return position;
    }

    public boolean isEditing() {
        return selectable;
    }

    /**
     * Turning on posts the selection so it applies after the view becomes focusable. It collapses
     * to a clamped selectionStart, e.g. 3..7 becomes 3..3. Turning off with a pending touch offset
     * moves the saved cursor there instead.
     */
    public void setEditable(final EditText txt, boolean on) {
        if (txt == null) return;
        txt.setCursorVisible(on);
        txt.setFocusable(on);
        txt.setFocusableInTouchMode(on);
        txt.setClickable(on);
        if (on) {
            txt.post(new Runnable() {
                public void run() {
                    if (txt != null) {
                        selectionStart = clampPosition(selectionStart);
                        selectionEnd = selectionStart;
                        txt.setSelection(selectionStart, selectionEnd);
                    }
                }
            });
        } else if (pendingOffset >= 0) {
            selectionEnd = selectionStart = clampPosition(pendingOffset);
            pendingOffset = -1;
        }
    }

    /**
     * Sync is requested only when saveNote found a difference and queued an update.
     */
    public void saveIfChanged() {
        if (saveNote()) SyncService.requestSync();
    }

    /**
     * The flag changes at once while the view changes are posted to the text field, so isEditing
     * already reports the new mode before the field reacts.
     */
    public void setEditMode(final boolean inEdit) {
        if (textInput != null) {
            Runnable saveText = new Runnable() {
                public void run() {
                    if (textInput != null) {
                        // Clearing the touch offset means a later setEditable(false) leaves the
                        // cursor alone unless a new touch records one.
                        pendingOffset = -1;
                        textInput.setLinksClickable(false);
                        textInput.setMovementMethod(null);
                        textInput.setLinkTextColor(Color.parseColor("#002880"));
                        textInput.setTextIsSelectable(true);
                        setEditable(textInput, true);
                        textInput.requestFocus();
                        BaseActivity.showKeyboard(activity, textInput);
                    }
                }
            };
            Runnable loadText = new Runnable() {
                public void run() {
                    if (textInput != null) {
                        // Leaving edit mode puts back the link movement so links are clickable
                        // again, and hides the keyboard.
                        textInput.setLinksClickable(true);
                        textInput.setMovementMethod(LinkMovement.getInstance(activity));
                        textInput.setLinkTextColor(Color.parseColor("#002880"));
                        setEditable(textInput, false);
                        textInput.setTextIsSelectable(false);
                        BaseActivity.hideKeyboard(activity, textInput);
                    }
                }
            };
            textInput.post(inEdit ? saveText : loadText);
        }
        selectable = inEdit;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.oneNoteActivityFlagLayout:
            case R.id.oneNoteActivityFlagImage:
            case R.id.oneNoteActivityFlagText:
            case R.id.oneNoteActivityFlagDropdown:
                showFlagPopup(true);
                break;
            case R.id.oneNoteActivityReminderImage:
            case R.id.oneNoteActivityReminderLayout:
            case R.id.oneNoteActivityReminderText:
            case R.id.oneNoteActivityReminderDropdown:
                ReminderDialog.showReminderDialogSimple(activity, getReminderSelection(), null, false, new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onReminderResult(int which, int calendarItem, String tag) {
                        switch (which) {
                            case ReminderDialog.RESULT_SAVE:
                                setReminder(calendarItem);
                                break;
                            case ReminderDialog.RESULT_DELETE:
                                setReminder(-1);
                                break;
                        }
                    }
                });
                break;
            case R.id.oneNoteActivityCancelAlarmBtn:
                setReminder(-1);
                break;
            default:
        }
    }

    /**
     * Reports the note with index -1 to the listener, if one was given.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onElementClick(note, -1);
        }
    }

    /**
     * Returns true only when a save result for this screen's handler was shown as a toast. Every
     * other branch returns false so the caller keeps handling the message, including the branches
     * that reload or forward a notice to NoteChangeReceiver.
     */
    public boolean handleNoteMessage(Message msg) {
        switch (msg.what) {
            case 3:
                if (msg.arg1 == -10) {
                    MessageSender.send(NoteChangeReceiver.receiver, 400);
                    return false;
                }
                break;
            case 95:
            case 67:
            case 68:
                reload(false);
                break;
            case 66:
                if (msg.arg1 == 66 || msg.arg1 == 67 || msg.arg1 == 65) {
                    MessageSender.send(NoteChangeReceiver.receiver, 400);
                    return false;
                }
                break;
            case 15:
                // The toast is only shown when the result's handler matches this screen's; other
                // results fall through to the arg1 check below.
                if (msg.obj instanceof ResultMessage) {
                    if (((ResultMessage) msg.obj).getHandler() == handler) {
                        ResultMessage result = (ResultMessage) msg.obj;
                        // Status 0 shows the success text; any other status shows the error text
                        // taken from the result.
                        Toast toast = result.status == 0 ? Toast.makeText(activity, "заметка сохранена на сервере", Toast.LENGTH_SHORT) :
                                Toast.makeText(activity, "ошибка. " + result.getErrorText(), Toast.LENGTH_SHORT);
                        toast.show();
                        return true;
                    }
                }
                if (msg.arg1 == -10) {
                    MessageSender.send(NoteChangeReceiver.receiver, 400);
                }
                break;
            default:
        }
        return false;
    }

    public void showTitle() {
        if (activity != null && note != null) {
            activity.setActionBarTitle("Заметка");
            activity.refreshActionBar();
        }
    }

    public void saveOnPause() {
        saveIfChanged();
    }

    /**
     * Clearing the touch count first keeps the spinner selections made during reload from being
     * taken as user picks.
     */
    public void resetAndReload() {
        spinnerTouchCount = 0;
        reload(true);
    }

    /**
     * Runs on the UI thread and then posts again through the text field, so the scroll happens
     * after work already queued on the field, such as layout of new text.
     */
    public void scrollToTop(boolean needScroll) {
        if (needScroll && !scrolledToTop) {
            BaseActivity.runOnUi(activity, new Runnable() {
                public void run() {
                    if (textInput != null && scrollView != null) {
                        textInput.post(new Runnable() {
                            public void run() {
                                if (scrollView != null) {
                                    scrollView.scrollTo(0, 0);
                                    scrolledToTop = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Converts the field's text to stored form using the note's formatting; it needs a loaded
     * note.
     */
    private String getEditedText() {
        return StringUtils.toStoredText(textInput.getText().toString(), note.getFormatting());
    }

    /**
     * Reduces the field's spanned text to plain text, the form saveNote compares against stored
     * content.
     */
    private String getPlainText() {
        return StringUtils.toPlainText(textInput.getText());
    }

    /**
     * Looks up the two per-note preference events, styles the text field, wires every listener and
     * builds both spinners. It ends with reload(true) so content and saved choices show at once.
     */
    private void setupViews() {
        flagPrefs = Events.find(Codes.codeFor(3, 65));
        reminderPrefs = Events.find(Codes.codeFor(3, 67));

        // margin
        int margin = ViewUtils.dpToPx(5, activity);
        paddingLayout.setPadding(margin, 0, margin - 5, margin);
        ensureNote();
        // textInput
        ViewUtils.prepare(textInput);
        // The field starts read-only; a tap switches it into editing.
        setEditable(textInput, false);
        BackgroundUtils.setBackground(textInput, null);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        textInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View addLink) {
                // Only a tap outside edit mode enters editing; taps while editing are plain cursor
                // moves. A non-negative offset from the touch listener puts the cursor where the
                // user tapped.
                if (!isEditing()) {
                    int startSelection = (int) touchPosition[3];
                    if (startSelection >= 0) {
                        selectionStart = startSelection;
                        selectionEnd = startSelection;
                    }
                    setEditMode(true);
                    textInput.requestFocus();
                    BaseActivity.showKeyboard(activity, textInput);
                }
            }
        });
        textInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the raw position, scroll and text offset of each press. Returning false
                // leaves the event to the field, so its click listener still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPosition[0] = event.getRawX();
                    touchPosition[1] = event.getRawY();
                    touchPosition[2] = textInput.getScrollY();
                    pendingOffset = textInput.getOffsetForPosition(event.getX(), event.getY());
                    touchPosition[3] = pendingOffset;
                }
                return false;
            }
        });
        textInput.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
            @Override
            public boolean onKeyPre(EditText v, int keyCode, KeyEvent event) {
                if (v != null && v == textInput) {
                    // Back while editing leaves edit mode and consumes the key, so it does not
                    // reach the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        setEditMode(false);
                        return true;
                    }
                }
                return false;
            }
        });
        textInput.addTextChangedListener(new TextWatcher() {
            private ArrayList<ImageSpan> mRemove = new ArrayList<ImageSpan>();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any ImageSpan touched by a replacement is noted here so it can be removed as a
                // whole afterwards.
                if (count > 0) {
                    int end = start + count;
                    Spanned spanned = textInput.getEditableText();
                    ImageSpan[] spans = spanned.getSpans(start, end, ImageSpan.class);
                    for (ImageSpan span : spans) {
                        int spanStart = spanned.getSpanStart(span), spanEnd = spanned.getSpanEnd(span);
                        // Example: with an image over 5..8 and one character replaced at 6, end is
                        // 7; 5 < 7 and 8 > 6, so the span is collected.
                        if (spanStart < end && spanEnd > start) {
                            // spans overlapping the replaced range are removed after the change
                            mRemove.add(span);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
                // For each noted image, removes the span and deletes whatever of its text remains,
                // so erasing part of an image erases all of it. It iterates a copy and clears
                // mRemove first, since the delete below changes the text again and runs this
                // watcher re-entrantly.
                Editable editable = textInput.getEditableText();
                ArrayList<ImageSpan> remove = new ArrayList<ImageSpan>(mRemove);
                mRemove.clear();
                for (ImageSpan span : remove) {
                    int start = editable.getSpanStart(span), end = editable.getSpanEnd(span);
                    editable.removeSpan(span);
                    if (start != end) {
                        // drop the rest of the span's text
                        editable.delete(start, end);
                    }
                }
                mRemove.clear();
            }
        });

        // flag
        ViewUtils.setTextSize(flagText, activity, ViewUtils.baseTextSize * 1.5f);
        flagArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        // reminder
        ViewUtils.setTextSize(reminderText, activity, ViewUtils.baseTextSize * 1.5f);
        reminderArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        // set filter/alarm filters to hidden
        flagLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        alarmLayout.setVisibility(View.GONE);
        flagLayout.setOnClickListener(this);
        flagImage.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagArrow.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
        reminderImage.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderArrow.setOnClickListener(this);
        cancelAlarmButton.setOnClickListener(this);
        ViewUtils.applyStyle(cancelAlarmButton);
        // flagSpinner
        flagItems = new ArrayList<FlagItem>();
        // Five flag entries with indices 0 to 4, matching the indices setFlag selects and the rows
        // of the flag popup.
        for (int i = 0; i < 5; i++)
            flagItems.add(new FlagItem(ResourceText.getFlagName(i), ResourceText.getFlagIcon(i, false), false, ResourceText.getFlagIcon(i, false), false));
        flagAdapter = new ItemAdapter(activity, flagItems, activity);
        flagSpinner.setAdapter(flagAdapter);
        // Returning false lets the spinner still open after the touch is counted.
        flagSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                spinnerTouchCount++;
                return false;
            }
        });
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // only selections made by touch are stored
                if (spinnerTouchCount > 0) {
                    spinnerTouchCount = 0;
                    setFlag(position);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        flagSpinner.setVisibility(View.VISIBLE);

        // Three starting entries; setReminder replaces them with one entry describing the current
        // reminder.
        reminderItems = new ArrayList<FlagItem>();
        reminderItems.add(new FlagItem("Не установлен", ResourceText.getReminderIcon(false, true), false, ResourceText.getReminderIcon(false, true), false));
        reminderItems.add(new FlagItem("Установлен", ResourceText.getReminderIcon(true, true), false, ResourceText.getReminderIcon(true, true), false));
        reminderItems.add(new FlagItem("Активен", ResourceText.getReminderIcon(true, true), true, ResourceText.getReminderIcon(true, true), true));
        reminderAdapter = new ItemAdapter(activity, reminderItems, activity);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);// init view
        // Its own touch listener consumes every event and opens the reminder dialog on release, so
        // the dropdown itself never opens.
        reminderSpinner.setClickable(false);
        reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    ReminderDialog.showReminderDialogSimple(activity, getReminderSelection(), null, false, new ReminderDialog.ReminderCallback() {
                        @Override
                        public void onReminderResult(int which, int calendarItem, String tag) {
                            switch (which) {
                                case ReminderDialog.RESULT_SAVE:
                                    setReminder(calendarItem);
                                    break;
                                case ReminderDialog.RESULT_DELETE:
                                    setReminder(-1);
                                    break;
                                default:
                            }
                        }
                    });
                }
                return true;
            }
        });

        // Both spinners get the taller measured item height so the two rows line up.
        Point p1 = ItemAdapter.measureItems(flagItems, activity, true, activity);
        Point p2 = ItemAdapter.measureItems(reminderItems, activity, true, activity);
        int maxMeasured = Math.max(p1.y, p2.y);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flagSpinner.getLayoutParams();
        params.height = maxMeasured;
        flagSpinner.setLayoutParams(params);
        params = (LinearLayout.LayoutParams) reminderSpinner.getLayoutParams();
        params.height = maxMeasured;
        reminderSpinner.setLayoutParams(params);
        reload(true);
    }

    /**
     * Re-reads content from NoteContentSource each time, so text in the field is replaced. An
     * empty color leaves the current background, and Color.parseColor throws on a malformed color
     * string.
     */
    private void refreshText(boolean moveCursor) {
        if (placeholderText != null) placeholderText.setVisibility(View.GONE);
        ensureNote();
        if (backgroundLayout != null && note != null) {
            String bgColor = note.getBackgroundColor();
            if (bgColor.length() > 0) backgroundLayout.setBackgroundColor(Color.parseColor(bgColor));
        }
        if (note != null) {
            textInput.setText(buildDisplayText(textInput));
            if (!this.isEditing()) {
                textInput.setLinksClickable(true);
                textInput.setMovementMethod(LinkMovement.getInstance(activity));
            } else {
                textInput.setLinksClickable(false);
                textInput.setMovementMethod(null);
            }
            textInput.setLinkTextColor(Color.parseColor("#002880"));
            // Puts the cursor after the last character; text of 42 characters gives 42..42.
            if (moveCursor) selectionStart = selectionEnd = textInput.getText().length();
        } else {
            textInput.setText("Не задан id заметки");
        }
    }

    /**
     * The reminder preference is parsed as an int (0 when empty or unparsable) and, if positive,
     * converted with AppLog.toUnixTime. setReminder saves it back through AppLog.fromUnixTime.
     * Without the event the time stays -1, and both -1 and 0 mean no reminder. The flag preference
     * is read up to its first semicolon, with -1 when missing. Both setters write the values back
     * to the preferences.
     */
    private void restoreSpinners() {
        int reminderTime = -1;
        if (reminderPrefs != null) {
            String prefValue = reminderPrefs.getProperty(String.valueOf(noteId), "");
            reminderTime = StringUtils.parseIntOr(prefValue, 0);
            if (reminderTime > 0) reminderTime = (int) AppLog.toUnixTime(reminderTime);
        }
        setReminder(reminderTime);
        int filterId = -1;
        if (flagPrefs != null) {
            String prefValue = flagPrefs.getProperty(String.valueOf(noteId), "");
            filterId = StringUtils.parseIntOr(new StringUtils.SplitIterator(prefValue).nextPart(";"), -1);
        }
        setFlag(filterId);
    }

    /**
     * Compares the stored content with the field's plain text. On a difference it marks the note
     * as rich text, stores the converted text on the record and queues an update carrying the
     * stored-form text, the plain text and its length. Returns whether anything was queued.
     */
    private boolean saveNote() {
        boolean modified = false;
        if (note != null) {
            String savedContent = getNoteContent();
            String editedContent = getPlainText();
            modified = !savedContent.equals(editedContent);
            if (modified) {
                String oldContent = getEditedText();
                int id = note.getElementId();
                // seconds since 2010-01-01 UTC
                int date = Accounts.getServerTime() - 1262304000;
                // Element type 13 is sent as 1; any other type is sent as 3.
                int type = note.getElementType() == 13 ? 1 : 3;
                // Once set, getNoteContent stops passing this note's content through TextCodec.
                note.richText = 1;
                note.text = oldContent;
                LocalDatabase.enqueue(SaveRequests.NoteUpdate.create(id, date, type, 1,
                        editedContent.length(), oldContent, editedContent));
            }
        }
        return modified;
    }

    /**
     * A negative id selects row 0 and saves an empty string: -1 gives selection 0, tag "-1" and
     * value "". An id of 2 gives selection 2, tag "2" and value "2". Nothing happens while
     * flagSpinner is not bound.
     */
    private void setFlag(int filterId) {
        int base = 0;
        String value = "";
        if (flagSpinner != null) {
            if (filterId < 0) {
                base = 0;
            } else {
                base = filterId;
                value = String.valueOf(filterId);
            }
            flagSpinner.setTag(String.valueOf(filterId));
            flagSpinner.setSelection(base);
            if (flagPrefs != null) {
                flagPrefs.beginEdit();
                flagPrefs.setProperty(String.valueOf(noteId), value);
                flagPrefs.endEdit();
            }
        }
    }

    /**
     * A positive value is a time in seconds; zero or negative clears the reminder and saves an
     * empty string. The single spinner entry shows the formatted time or the unset label, and the
     * tag holds the time, or 0, for getReminderSelection. The alarm row shows once the time is not
     * later than now: a time 100 seconds ago shows it, a future time hides it.
     */
    private void setReminder(int calendarItem) {
        if (reminderSpinner != null) {
            boolean v = calendarItem > 0;
            String saveValue = v ? String.valueOf(AppLog.fromUnixTime(calendarItem)) : "";
            reminderItems.clear();
            reminderItems.add(v ?
                    new FlagItem(DateFormatter.format(calendarItem, true), ResourceText.getReminderIcon(true, true), false, ResourceText.getReminderIcon(true, true), false) :
                    new FlagItem("Не установлен", ResourceText.getReminderIcon(false, false), false, ResourceText.getReminderIcon(false, false), false)
            );
            if (reminderAdapter != null) reminderAdapter.notifyDataSetChanged();
            reminderSpinner.setTag(String.valueOf(v ? calendarItem : 0));
            if (reminderPrefs != null) {
                reminderPrefs.beginEdit();
                reminderPrefs.setProperty(String.valueOf(noteId), saveValue);
                reminderPrefs.endEdit();
            }
            updateAlarmIcon(v && calendarItem <= (int) (System.currentTimeMillis() / 1000L));
        }
    }

    /**
     * When turning on, a negative result from the animator skips showing the icon, while a
     * positive one also swaps in the clock drawable before the alarm starts. When turning off, a
     * zero result resets the icon's pivot and rotation, and the icon is hidden. The row's
     * visibility follows on in every case.
     */
    private void updateAlarmIcon(boolean on) {
        if (alarmLayout != null && alarmIcon != null) {
            if (on) {
                int vectorIll = BadgeAnimator.updateTarget(111, alarmIcon, true, "oneNoteAlarm", activity);
                if (vectorIll >= 0) {
                    if (vectorIll > 0) alarmIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                    BaseActivity.startAlarm(alarmIcon);
                    alarmIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (BadgeAnimator.updateTarget(111, alarmIcon, false, "oneNoteAlarm", activity) == 0) {
                    alarmIcon.setPivotX(0.0f);
                    alarmIcon.setPivotY(0.0f);
                    alarmIcon.setRotation(0.0f);
                }
                alarmIcon.setVisibility(View.GONE);
            }
            alarmLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any open popup is dismissed first, so false just closes it. Otherwise it builds one row per
     * flag index 0 to 4 and shows them in a dropdown under the flag image; touches outside close
     * it.
     */
    private void showFlagPopup(boolean showFlagPopup) {
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if (!showFlagPopup) return;
        if (flagImage == null) return;
        // pop-up context
        final Context context = activity;
        LinearLayout menuLLayout = new LinearLayout(context);
        menuLLayout.setOrientation(LinearLayout.VERTICAL);
        menuLLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        addFlagItem(context, menuLLayout, 0);
        addFlagItem(context, menuLLayout, 1);
        addFlagItem(context, menuLLayout, 2);
        addFlagItem(context, menuLLayout, 3);
        addFlagItem(context, menuLLayout, 4);
        int[] location = new int[2];
        flagImage.getLocationOnScreen(location);
        flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flagPopup = new PopupWindow(context);
        flagPopup.setContentView(menuLLayout);
        flagPopup.setBackgroundDrawable(ResourceUtils.getColorDrawable(android.R.color.white));
        flagPopup.setWidth(LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        flagPopup.setHeight(LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        flagPopup.setOutsideTouchable(true);
        flagPopup.showAsDropDown(flagImage);
    }

    /**
     * Each row carries its index as a string tag. The click parses it back, with 0 if it is
     * missing or unparsable, then stores the flag and closes the popup.
     */
    private void addFlagItem(final Context context, LinearLayout menuLly, int i) {
        if (menuLly != null && context != null) {
            LayoutInflater inflater = BaseActivity.getInflater(context);
            View markFilterLayout = inflater.inflate(R.layout.mark_filter_item_layout, null, false);

            ImageView markFilterImg = markFilterLayout.findViewById(R.id.markFilterImg);
            ImageView markFilterAnimatedImg = markFilterLayout.findViewById(R.id.markFilterAnimatedImg);
            TextView markFilterText = markFilterLayout.findViewById(R.id.markFilterText);
            LinearLayout markFilterTotalLayout = markFilterLayout.findViewById(R.id.markFilterTotalLayout);

            markFilterImg.setImageDrawable(ResourceUtils.getDrawable(ResourceText.getFlagIcon(i, false)));
            markFilterAnimatedImg.setVisibility(View.GONE);
            ViewUtils.setTextSize(markFilterText, context, ViewUtils.baseTextSize * 1.5f);
            markFilterText.setText(ResourceText.getFlagName(i));
            int rightPadding = ViewUtils.dpToPx(5, context);
            markFilterText.setPadding(0, 0, rightPadding, 0);
            markFilterTotalLayout.setTag(String.valueOf(i));
            markFilterTotalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newFilterInStringPresentation = (String) v.getTag();
                    int newFilterId = newFilterInStringPresentation != null ? StringUtils.parseIntOr(newFilterInStringPresentation, 0) : 0;
                    setFlag(newFilterId);
                    showFlagPopup(false);
                }
            });
            menuLly.addView(markFilterTotalLayout);
        }
    }

    /**
     * Reads the time that setReminder put in the spinner tag. A missing tag gives 0 and negatives
     * are raised to 0, so the dialog never gets a negative time.
     */
    private int getReminderSelection() {
        int ret = reminderSpinner != null ? StringUtils.getIntTag(reminderSpinner, 0) : 0;
        return ret >= 0 ? ret : 0;
    }

    /**
     * Fetched from NoteContentSource on every call rather than read from the record.
     */
    public String getNoteContent() {
        String content = NoteContentSource.getContent(noteId);
        // notes without rich text are decoded before use
        if (note != null && note.richText == 0) return TextCodec.decode(content);
        return content;
    }

    /**
     * Builds the display form from freshly read content, using the target view's text size and
     * passing tagSet along.
     */
    public CharSequence buildDisplayText(TextView targetView) {
        return StringUtils.toDisplayText(getNoteContent(), targetView.getTextSize(), tagSet);
    }
}
