/*
 * Edits one mark, kept as a FavoriteStore.MarkInfo, for MarkEditActivity. The constructor takes
 * the values passed to the screen; init replaces them with the stored record if one exists;
 * initViews binds every control and draws the state. Flag, reminder, star and search change only
 * fields in memory until save writes them. Prolonging or cancelling a reminder that went off is
 * written to the store at once. Pictures live as files in a per-mark folder whose name depends on
 * mark and incrementId, so save moves the folder when it changes. Results reach the host only
 * through the listener interfaces.
 */
package element;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.animation.ReminderHelper;
import app.animation.ResourceUtils;
import app.element.ElementMarksController;
import app.favorites.FavoriteStore;
import core.AppLog;
import functions.PointSupplier;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025840.utils.FlowLayout;

/**
 * The mark editor (MarkEditActivity): the mark's text, flag, reminder (prolonging or cancelling
 * one that went off), favourite star and pictures; a search in the text and a global search; going
 * to the marked message; saving to or deleting from FavoriteStore.
 */
public class MarkRepresentationController {

    /**
     * Receives the text of the search box when the global search button is pressed.
     */
    public interface GlobalSearchListener {
        void onGlobalSearch(String value);
    }

    /** A reminder's date and time were chosen. */
    public interface ElementClickListener {
        /**
         * hour and minute are those picked, second is always 0, and date is the full chosen moment
         * in milliseconds.
         */
        void onElementClick(int hour, int minute, int second, long date);
    }

    /**
     * Called after save, after delete, and for the close-without-saving option; the host is
     * expected to end the screen.
     */
    public interface CloseListener {
        void onClose();
    }

    /**
     * Called by the Cancel button, and by back when the search row is hidden.
     */
    public interface BackListener {
        void onBack();
    }

    /** The mark was saved or deleted: its increment id, the screen's result. */
    public interface IncrementIdListener {
        void onIncrementId(int incrementId);
    }

    /**
     * These request codes are matched in onActivityResult and onRequestPermissionsResult to tell
     * the gallery, the camera and the permission answer apart.
     */
    static final int REQUEST_PICK_IMAGE = 3201;
    static final int REQUEST_TAKE_PICTURE = 3202;
    static final int REQUEST_CAMERA_PERMISSION = 3203;
    /** The reminder choices; the last one asks for a date and a time. */
    static final String[] REMINDERS = {"Без напоминания", "Через 15 минут", "Через час", "Завтра в 9:00", "Выбрать дату и время…"};
    /**
     * A prolonged reminder rings again 900 seconds, that is 15 minutes, from the press.
     */
    static final int PROLONG_SECONDS = 15 * 60;

    private final BaseActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zero or less for a mark not yet in the store. init and save replace it with the stored id,
     * which drives Delete, storeReminder, the store message and the pictures folder.
     */
    private int incrementId;
    private final int serId;
    private final int numId;
    private final int elementId;
    private final int elementType;
    /**
     * An index into ElementMarksController.FLAG_NAMES; 0 or less means no flag.
     */
    private int flag;
    /**
     * The reminder moment in seconds since the epoch; 0 or less means no reminder.
     */
    private int reminder;
    /**
     * The repeat rule as ReminderHelper reads it; "" means the reminder does not repeat. Null is
     * never kept.
     */
    private String periodicReminder;
    private final int dateModify;
    private final String initialText;
    private final int folderId;
    private boolean favorite = false;
    /**
     * Nonzero once the store has marked the reminder as gone off; any newly set reminder resets it
     * to 0.
     */
    private int notify = 0;
    /**
     * The stored record being edited, or null for a new mark. save sets it to the saved record,
     * which changes attachmentsDir.
     */
    private FavoriteStore.MarkInfo mark;

    private final GlobalSearchListener globalSearchListener;
    private final ElementClickListener dateListener;
    private final CloseListener closeListener;
    private final BackListener backListener;
    private final IncrementIdListener incrementIdListener;
    private final PointSupplier screenSize;

    private TextView actionBarTitle;
    private TextView actionBarSubtitle;
    private boolean actionBarActive = false;

    private ImageView flagColor;
    private TextView flagText;
    private ImageView reminderImg;
    private TextView reminderText;
    private EditTextWithKeyPrelistener markText;
    private ScrollView scrollView;
    private LinearLayout alarmCancelLayout;
    private TextView alarmCaption;
    private FlowLayout attachmentsLayout;
    private Spinner alarmSpinner;
    private Spinner flagSpinner;
    private EditText searchText;
    private LinearLayout searchLayout;
    private LinearLayout navigationLayout;
    private TextView navigationText;
    private LinearLayout markSearchLayout;
    private ImageView favoriteImg;
    private LinearLayout goToMessageLayout;

    private String search = "";
    /**
     * The start offsets of the matches in the lowercased mark text; hitIndex points into it, or is
     * -1 when there are none.
     */
    private final ArrayList<Integer> hits = new ArrayList<Integer>();
    private int hitIndex = -1;
    /**
     * The file the camera app is asked to write. It stays set from takePicture until a successful
     * result copies it into the mark's pictures.
     */
    private File pendingPicture;

    public MarkRepresentationController(BaseActivity activity, int incrementId, int serId, int numId, int elementId,
                                        int elementType, int flag, int reminder, String periodicReminder,
                                        int dateModify, String text, int folderId,
                                        GlobalSearchListener globalSearchListener, ElementClickListener dateListener,
                                        CloseListener closeListener, BackListener backListener,
                                        IncrementIdListener incrementIdListener, PointSupplier screenSize) {
        this.activity = activity;
        this.incrementId = incrementId;
        this.serId = serId;
        this.numId = numId;
        this.elementId = elementId;
        this.elementType = elementType;
        this.flag = flag;
        this.reminder = reminder;
        // Null repeat rules and texts become "", so later code can call length() and compare
        // without null checks.
        this.periodicReminder = periodicReminder == null ? "" : periodicReminder;
        this.dateModify = dateModify;
        this.initialText = text == null ? "" : text;
        this.folderId = folderId;
        this.globalSearchListener = globalSearchListener;
        this.dateListener = dateListener;
        this.closeListener = closeListener;
        this.backListener = backListener;
        this.incrementIdListener = incrementIdListener;
        this.screenSize = screenSize;
    }

    /** Reads the mark from the store (by its increment id, else its key); the store's values win. */
    public void init() {
        // The record is looked up by increment id first, then by its ser/num key. Taking the found
        // increment id makes a later save update that record instead of adding a second one.
        mark = incrementId > 0 ? FavoriteStore.getMarkByIncrementId(incrementId) : null;
        if (mark == null && (serId > 0 || numId > 0))
            mark = FavoriteStore.findMark(serId, numId);
        if (mark != null) {
            incrementId = mark.incrementId;
            flag = mark.flag;
            reminder = mark.reminder;
            notify = mark.notify;
            periodicReminder = mark.periodicReminder == null ? "" : mark.periodicReminder;
            favorite = mark.favorite;
        }
    }

    public void initViews(LinearLayout flagLayout, ImageView flagColor, TextView flagText, ImageView flagDropDownImg,
                          LinearLayout reminderLayout, ImageView reminderImg, TextView reminderText, ImageView reminderDropDownImg,
                          EditTextWithKeyPrelistener markText, ScrollView scrollView,
                          Button btnSave, Button btnDelete, Button btnCancel,
                          LinearLayout alarmCancelLayout, ImageView alarmImg, TextView alarmCaption, TextView alarmProlongBtn,
                          TextView alarmCancelBtn,
                          ScrollView attachmentsScrollView, FlowLayout attachmentsLayout, LinearLayout addImgLayout,
                          Spinner alarmSpinner, Spinner flagSpinner, RelativeLayout textLayout,
                          EditText searchText, LinearLayout searchLayout, ImageView searchBtnDefault,
                          LinearLayout navigationLayout, ImageView prevBtn, ImageView nextBtn, TextView navigationText,
                          LinearLayout searchCloseLayout, ImageView searchClose,
                          LinearLayout markSearchLayout, ImageView markSearchImg, ImageView globalSearchBtn,
                          TextView addImgBtn, LinearLayout btnLayout, LinearLayout favoriteLayout, ImageView favoriteImg,
                          LinearLayout goToMessageLayout, TextView goToMessageBtn) {
        this.flagColor = flagColor;
        this.flagText = flagText;
        this.reminderImg = reminderImg;
        this.reminderText = reminderText;
        this.markText = markText;
        this.scrollView = scrollView;
        this.alarmCancelLayout = alarmCancelLayout;
        this.alarmCaption = alarmCaption;
        this.attachmentsLayout = attachmentsLayout;
        this.alarmSpinner = alarmSpinner;
        this.flagSpinner = flagSpinner;
        this.searchText = searchText;
        this.searchLayout = searchLayout;
        this.navigationLayout = navigationLayout;
        this.navigationText = navigationText;
        this.markSearchLayout = markSearchLayout;
        this.favoriteImg = favoriteImg;
        this.goToMessageLayout = goToMessageLayout;

        // A stored mark's text wins over the text handed to the screen.
        markText.setText(mark != null ? mark.text : initialText);
        markText.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
            @Override
            public boolean onKeyPre(EditText v, int keyCode, KeyEvent event) {
                // Back with the keyboard up only hides it; the screen stays
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    BaseActivity.hideKeyboard(MarkRepresentationController.this.activity, v);
                    return true;
                }
                return false;
            }
        });

        // flag
        String[] flags = ElementMarksController.FLAG_NAMES.clone();
        // flags is a clone, so putting the no-flag caption in entry 0 leaves the shared FLAG_NAMES
        // array unchanged.
        flags[0] = "Без флажка";
        flagSpinner.setAdapter(spinnerAdapter(flags));
        // The stored flag is clamped into the spinner's range; with 6 names, a flag of 9 selects 5
        // and a negative flag selects 0.
        flagSpinner.setSelection(Math.max(0, Math.min(flag, flags.length - 1)), false);
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                flag = position;
                showFlag();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View.OnClickListener openFlags = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag row itself works as the button: a tap anywhere on it opens the
                // spinner's drop-down list.
                MarkRepresentationController.this.flagSpinner.performClick();
            }
        };
        flagLayout.setOnClickListener(openFlags);
        flagColor.setOnClickListener(openFlags);
        flagText.setOnClickListener(openFlags);
        flagDropDownImg.setOnClickListener(openFlags);

        // reminder
        alarmSpinner.setAdapter(spinnerAdapter(REMINDERS));
        // The reminder spinner works as a menu. It rests on entry 0, and after each choice it is
        // set back to 0, so choosing the same entry again still triggers onItemSelected.
        alarmSpinner.setSelection(0, false);
        alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    chooseReminder(position);
                    MarkRepresentationController.this.alarmSpinner.setSelection(0, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View.OnClickListener openReminders = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarkRepresentationController.this.alarmSpinner.performClick();
            }
        };
        reminderLayout.setOnClickListener(openReminders);
        reminderImg.setOnClickListener(openReminders);
        reminderText.setOnClickListener(openReminders);
        reminderDropDownImg.setOnClickListener(openReminders);
        // Both buttons sit in alarmCancelLayout, which showReminder makes visible only for a
        // reminder that went off.
        alarmProlongBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prolongReminder();
            }
        });
        alarmCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelReminder();
            }
        });

        // favourite
        View.OnClickListener star = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star only flips the field and its image; the store learns of it on save.
                favorite = !favorite;
                showFavorite();
            }
        };
        favoriteLayout.setOnClickListener(star);
        favoriteImg.setOnClickListener(star);

        // the marked message
        View.OnClickListener goTo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMessage();
            }
        };
        goToMessageLayout.setOnClickListener(goTo);
        goToMessageBtn.setOnClickListener(goTo);
        // Going to the message is offered only for a stored mark that has a message id.
        goToMessageLayout.setVisibility(mark != null && mark.msgId > 0 ? View.VISIBLE : View.GONE);

        // pictures
        View.OnClickListener addImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        };
        addImgLayout.setOnClickListener(addImage);
        addImgBtn.setOnClickListener(addImage);

        // search in the text; the search row's leading button searches everywhere
        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(true);
            }
        };
        markSearchLayout.setOnClickListener(openSearch);
        markSearchImg.setOnClickListener(openSearch);
        // This button searches within this mark's text; the search everywhere is globalSearchBtn
        // below.
        searchBtnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchText(MarkRepresentationController.this.searchText.getText().toString());
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For editor actions the KeyEvent can be null, so Enter is checked only when an
                // event is given.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    setSearchText(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        globalSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (globalSearchListener != null)
                    globalSearchListener.onGlobalSearch(MarkRepresentationController.this.searchText.getText().toString());
            }
        });
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHit(-1);
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHit(1);
            }
        });
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(false);
            }
        };
        searchCloseLayout.setOnClickListener(close);
        searchClose.setOnClickListener(close);

        // buttons
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        // Delete is offered only when init found a stored record, or incrementId came in positive.
        btnDelete.setVisibility(incrementId > 0 ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null)
                    backListener.onBack();
            }
        });

        // The controls are drawn only after every field is bound, since these methods return early
        // while their views are still null.
        showFlag();
        showReminder();
        showFavorite();
        showAttachments();
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // ---- flag, reminder, favourite ----

    private void showFlag() {
        if (flagText == null)
            return;
        // A flag above the names' range shows the last name; 0 or less shows the no-flag caption.
        flagText.setText(flag <= 0 ? "Без флажка" : ElementMarksController.FLAG_NAMES[Math.min(flag, ElementMarksController.FLAG_NAMES.length - 1)]);
        flagColor.setImageDrawable(ResourceUtils.getDrawable(ElementMarksController.getFlagDrawableName(flag, true)));
    }

    /** -1 no reminder, 0 still ahead, 1 went off. */
    int reminderState() {
        // Example: with now at 2000, a reminder at 1000 gives 1, and one at 3000 gives 0 unless
        // notify is set, in which case it also gives 1.
        if (reminder <= 0)
            return -1;
        return (notify != 0 || reminder <= now()) ? 1 : 0;
    }

    private static int now() {
        // Seconds since the epoch, cut to int, in the same unit as reminder.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private void showReminder() {
        if (reminderText == null)
            return;
        int state = reminderState();
        // A periodic reminder adds its repeat name in parentheses after the date; with no reminder
        // only the no-reminder caption shows.
        reminderText.setText(state < 0 ? "Без напоминания" : ElementMarksController.formatDate(reminder, true)
                + (periodicReminder.length() > 0 ? " (" + ReminderHelper.repeatName(periodicReminder) + ")" : ""));
        reminderImg.setImageDrawable(ResourceUtils.getDrawable(state < 0 ? "vmg_alarm_inactive" : "vmg_alarm"));
        alarmCancelLayout.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        alarmCaption.setText(state == 1 ? "Сработало напоминание " + ElementMarksController.formatDate(reminder, true) : "");
    }

    /** One of REMINDERS (1..): the reminder's time is set; the last asks for a date and a time. */
    void chooseReminder(int choice) {
        // choice is the spinner position in REMINDERS: 1 is now + 900 s, 2 is now + 3600 s, 3 is
        // tomorrow at 09:00:00 local time, and 4 or anything else opens the pickers.
        Calendar c = Calendar.getInstance();
        switch (choice) {
            case 1:
                setReminder(now() + 15 * 60);
                break;
            case 2:
                setReminder(now() + 60 * 60);
                break;
            case 3:
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 9);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                setReminder((int) (c.getTimeInMillis() / 1000L));
                break;
            default:
                pickDateAndTime();
                break;
        }
    }

    private void pickDateAndTime() {
        final Calendar c = Calendar.getInstance();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The date picker gives a 0-based month as Calendar expects. The time of day set
                // here is replaced in the time picker's callback.
                c.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        if (dateListener != null)
                            dateListener.onElementClick(hour, minute, 0, c.getTimeInMillis());
                        setReminder((int) (c.getTimeInMillis() / 1000L));
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setReminder(int seconds) {
        // The new time is kept only in memory until save; notify is cleared so the reminder counts
        // as still ahead.
        reminder = seconds;
        notify = 0;
        showReminder();
    }

    /** A reminder that went off rings again in 15 minutes; kept in the store at once. */
    void prolongReminder() {
        // The reminder moves to 15 minutes from the press, and notify is cleared so the went-off
        // row hides again.
        reminder = now() + PROLONG_SECONDS;
        notify = 0;
        storeReminder();
    }

    /** A reminder that went off is switched off (a periodic one goes on to its next time); kept in the store at once. */
    void cancelReminder() {
        // A periodic reminder moves to its next time. A result of 0 means no reminder is left, and
        // the repeat rule is then cleared as well.
        reminder = ReminderHelper.nextOccurrence(periodicReminder);
        notify = 0;
        if (reminder == 0)
            periodicReminder = "";
        storeReminder();
    }

    private void storeReminder() {
        // Only the reminder fields of an already stored record are written; its text, flag and
        // star stay as stored. For a mark not yet saved, the change waits in memory for save.
        FavoriteStore.MarkInfo stored = incrementId > 0 ? FavoriteStore.getMarkByIncrementId(incrementId) : null;
        if (stored != null) {
            stored.reminder = reminder;
            stored.notify = notify;
            stored.periodicReminder = periodicReminder;
            FavoriteStore.saveMark(stored);
            if (incrementIdListener != null)
                incrementIdListener.onIncrementId(incrementId);
        }
        showReminder();
    }

    private void showFavorite() {
        if (favoriteImg != null)
            favoriteImg.setImageDrawable(ResourceUtils.getDrawable(favorite ? "vmg_favorites_star" : "vmg_favorites_star_standard"));
    }

    // ---- save, delete ----

    /** The text, flag, reminder and star go to the store; the screen closes with the mark's id. */
    void save() {
        // The old folder is taken before saving because its name comes from mark and incrementId.
        // For example, a new mark with no ser/num moves from "i0" to "i57" once saveMark returns
        // 57, while ser 3, num 8 gives "3_8".
        File oldDir = attachmentsDir();
        FavoriteStore.MarkInfo target = incrementId > 0 ? FavoriteStore.getMarkByIncrementId(incrementId) : null;
        if (target == null) {
            target = new FavoriteStore.MarkInfo();
            // Negative ids passed to the screen are stored as 0.
            target.markId = new AppLog.ElementId(Math.max(serId, 0), Math.max(numId, 0));
            target.elementId = new AppLog.ElementId(Math.max(elementType, 0), Math.max(elementId, 0));
            target.folderId = folderId;
        }
        target.text = markText.getText().toString();
        target.flag = flag;
        target.reminder = reminder;
        target.notify = notify;
        target.periodicReminder = periodicReminder;
        target.favorite = favorite;
        // The id saveMark returns is kept, so the listener and any later save use the stored
        // record.
        incrementId = FavoriteStore.saveMark(target);
        mark = target;
        File newDir = attachmentsDir();
        // The folder is renamed only when its name changed and pictures were already added.
        if (!newDir.equals(oldDir) && oldDir.exists())
            oldDir.renameTo(newDir);
        if (incrementIdListener != null)
            incrementIdListener.onIncrementId(incrementId);
        if (closeListener != null)
            closeListener.onClose();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(activity)
                .setTitle("Удаление пометки")
                .setMessage("Удалить пометку?")
                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    void delete() {
        // A mark that was never stored has nothing to delete; the screen just closes.
        if (incrementId > 0) {
            FavoriteStore.deleteMark(incrementId);
            deleteDir(attachmentsDir());
            if (incrementIdListener != null)
                incrementIdListener.onIncrementId(incrementId);
        }
        if (closeListener != null)
            closeListener.onClose();
    }

    // ---- the marked message ----

    private void goToMessage() {
        // Channel marks open through the repost intent with the chat and message ids. Any other
        // type opens its element's "messages" screen.
        if (mark == null || mark.msgId <= 0)
            return;
        int type = mark.elementId.type;
        if (type == Element.CHANNEL) {
            Intent intent = BaseActivity.buildRepostIntent(activity, mark.elementId.id, type, false,
                    ChatFactory.create(type, mark.elementId.id, "").name, mark.chatId, mark.msgId);
            if (intent != null)
                BaseActivity.startActivitySafe(activity, intent, "mark:goto message");
        } else {
            BaseActivity.openElementScreen(activity, type, mark.elementId.id, "messages");
        }
    }

    // ---- pictures ----

    /** The mark's pictures: files in files/mark_attachments/<ser>_<num> (or its increment id). */
    File attachmentsDir() {
        // A stored mark with a ser or num above 0 uses "<type>_<id>" of its markId; otherwise the
        // folder is "i" plus incrementId.
        String name = (mark != null && (mark.markId.type > 0 || mark.markId.id > 0))
                ? mark.markId.type + "_" + mark.markId.id : "i" + incrementId;
        return new File(new File(activity.getFilesDir(), "mark_attachments"), name);
    }

    private static void deleteDir(File dir) {
        // Only files directly in the folder are deleted, then the folder itself; every result is
        // ignored.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
        dir.delete();
    }

    private File[] attachments() {
        File[] files = attachmentsDir().listFiles();
        if (files == null)
            return new File[0];
        // File order is path order; names start with "img_" and the time in milliseconds, so
        // pictures mostly come out in the order they were added.
        Arrays.sort(files);
        return files;
    }

    private void showAttachments() {
        if (attachmentsLayout == null)
            return;
        attachmentsLayout.removeAllViews();
        Point size = screenSize != null ? screenSize.getPoint() : null;
        // Each thumbnail is a square a quarter of the shorter screen side, at least 1; on 1080 x
        // 1920 that is 270 px. Without a screen size it is 120 px.
        int side = size != null ? Math.max(Math.min(size.x, size.y) / 4, 1) : 120;
        for (final File file : attachments()) {
            ImageView image = new ImageView(activity);
            image.setLayoutParams(new ViewGroup.LayoutParams(side, side));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height, a sixteenth of the
            // pixels, which is enough for thumbnails.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap != null)
                image.setImageBitmap(bitmap);
            image.setContentDescription(file.getName());
            // A long press deletes the picture's file at once, without asking, and redraws the
            // row.
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    file.delete();
                    showAttachments();
                    return true;
                }
            });
            attachmentsLayout.addView(image);
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        BaseActivity.startForResult(activity, intent, REQUEST_PICK_IMAGE, "mark:pick image");
    }

    private void takePicture() {
        // Without camera permission the method asks for it and stops; onRequestPermissionsResult
        // calls it again once granted.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        File dir = new File(activity.getFilesDir(), "camera");
        dir.mkdirs();
        // The camera app writes into files/camera through a content URI with a write grant.
        // onActivityResult later copies the file into the mark's folder.
        pendingPicture = new File(dir, "mark_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, "ru.talvovan.app_288000025840.fileprovider", pendingPicture);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        BaseActivity.startForResult(activity, intent, REQUEST_TAKE_PICTURE, "mark:take picture");
    }

    /** Copies a picture into the mark's pictures; false when it cannot be read. */
    boolean addAttachment(InputStream in) {
        if (in == null)
            return false;
        File dir = attachmentsDir();
        dir.mkdirs();
        // The time in milliseconds plus the current number of entries keeps two pictures added
        // within the same millisecond from getting the same name.
        File target = new File(dir, "img_" + System.currentTimeMillis() + "_" + dir.list().length + ".jpg");
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The copy stops when read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                // Both streams are closed even when the copy fails; the half-written file is then
                // deleted and false is returned.
                out.close();
                in.close();
            }
        } catch (Exception e) {
            app.animation.Logger.logException(e);
            target.delete();
            return false;
        }
        showAttachments();
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or camera leaves everything as it was, including pendingPicture.
        if (resultCode != android.app.Activity.RESULT_OK)
            return;
        try {
            if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
                addAttachment(activity.getContentResolver().openInputStream(data.getData()));
            } else if (requestCode == REQUEST_TAKE_PICTURE && pendingPicture != null && pendingPicture.exists()) {
                // The camera's file is copied into the mark's folder and then removed from
                // files/camera.
                addAttachment(new java.io.FileInputStream(pendingPicture));
                pendingPicture.delete();
                pendingPicture = null;
            }
        } catch (Exception e) {
            app.animation.Logger.logException(e);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePicture();
    }

    /** The pictures as image tags: "<img_url_0>file</img_url_0>...<img_count>n</img_count>". */
    public String getInfoForId(AppLog.ElementId elementId) {
        File[] files = attachments();
        // Files are numbered in attachments() order; with no pictures the result is just
        // "<img_count>0</img_count>".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.length; i++)
            sb.append("<img_url_").append(i).append(">").append(Uri.fromFile(files[i])).append("</img_url_").append(i).append(">");
        sb.append("<img_count>").append(files.length).append("</img_count>");
        return sb.toString();
    }

    // ---- search ----

    private void showSearch(boolean show) {
        searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        markSearchLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            searchText.requestFocus();
        } else {
            // Closing the search empties the box and, through setSearchText(""), drops the matches
            // and hides the navigation.
            searchText.setText("");
            setSearchText("");
        }
    }

    /** Finds value in the mark's text and selects the first place. */
    public void setSearchText(String value) {
        search = value == null ? "" : value;
        // The box is rewritten only when its text differs, so a call from the box's own action
        // does not reset the cursor. A non-empty value from outside also opens the search row.
        if (searchText != null && !searchText.getText().toString().equals(search))
            searchText.setText(search);
        if (search.length() > 0 && searchLayout != null) {
            searchLayout.setVisibility(View.VISIBLE);
            markSearchLayout.setVisibility(View.GONE);
        }
        hits.clear();
        if (markText != null && search.length() > 0) {
            // Both texts are lowercased with the default locale, so the match ignores case.
            String text = markText.getText().toString().toLowerCase(Locale.getDefault());
            String what = search.toLowerCase(Locale.getDefault());
            // The next search starts after the whole match, so matches never overlap: "aa" in
            // "aaaa" is found at 0 and 2.
            for (int i = text.indexOf(what); i >= 0; i = text.indexOf(what, i + what.length()))
                hits.add(i);
        }
        hitIndex = hits.isEmpty() ? -1 : 0;
        showHit();
    }

    public String getSearchText() {
        return search;
    }

    private void moveHit(int step) {
        if (hits.isEmpty())
            return;
        // The index wraps around both ends; with 3 matches, stepping back from 0 gives (0 - 1 + 3)
        // % 3 = 2.
        hitIndex = (hitIndex + step + hits.size()) % hits.size();
        showHit();
    }

    private void showHit() {
        if (navigationLayout == null)
            return;
        navigationLayout.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
        // With no match the counter reads "0 / 0" and nothing is selected.
        navigationText.setText((hitIndex + 1) + " / " + hits.size());
        if (hitIndex >= 0) {
            int start = hits.get(hitIndex);
            markText.requestFocus();
            // The match is selected in the mark text, which takes focus so the selection shows.
            markText.setSelection(start, start + search.length());
        }
    }

    // ---- action bar and options ----

    public void setActionBarTextViews(TextView title, TextView subtitle) {
        this.actionBarTitle = title;
        this.actionBarSubtitle = subtitle;
    }

    public void setActionBarActive(boolean active) {
        this.actionBarActive = active;
    }

    /** The title "Пометка" and, under it, the element the mark is on. */
    public void refreshActionBar() {
        activity.setActionBarTitle("Пометка");
        // The subtitle is the title of the element the mark is on, and empty when the screen has
        // no element.
        Element element = elementType > 0 && elementId > 0 ? ChatFactory.create(elementType, elementId) : null;
        String subtitle = element == null ? "" : element.getTitle();
        if (actionBarActive && actionBarTitle != null) {
            actionBarTitle.setText("Пометка");
            // The custom title views are written only while the host has set them active.
            actionBarSubtitle.setText(subtitle == null ? "" : subtitle);
        }
    }

    /** 10022: the mark among its element's marks; 10023: all marks; 10024: take a picture; 10025: close. */
    public boolean isOptionVisible(int id) {
        switch (id) {
            case 10022:
                // Exactly one of 10022 and 10023 is shown, depending on whether the mark has an
                // element.
                return elementType > 0 && elementId > 0;
            case 10023:
                return !(elementType > 0 && elementId > 0);
            case 10024:
            case 10025:
                return true;
        }
        return false;
    }

    public String getOptionCaption(int id) {
        switch (id) {
            case 10022:
                return "Пометки собеседника";
            case 10023:
                return "Все пометки";
            case 10024:
                return "Сфотографировать";
            case 10025:
                return "Закрыть без сохранения";
        }
        return null;
    }

    public boolean onOptionSelected(int id) {
        switch (id) {
            case 10022:
                BaseActivity.openMarks(activity, elementId, elementType, false);
                return true;
            case 10023:
                // CLEAR_TOP brings back a ContactsMainMenuActivity already in the task, and the
                // extra asks it to open the all-marks tab.
                Intent intent = new Intent(activity, ru.talvovan.app_288000025840.ContactsMainMenuActivity.class);
                intent.putExtra("start_tab_activity", app.contacts.AllMarksFragment.getAllMarksKey());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BaseActivity.startActivitySafe(activity, intent, "mark:all marks");
                return true;
            case 10024:
                takePicture();
                return true;
            case 10025:
                // Closing this way calls no save, so changes held in memory are dropped. Reminders
                // already prolonged or cancelled were written at the time.
                if (closeListener != null)
                    closeListener.onClose();
                return true;
        }
        return false;
    }

    // ---- lifecycle and messages ----

    public boolean postRunnable(Runnable runnable) {
        // The runnable is posted to the main thread; false for null or when the post fails.
        return runnable != null && handler.post(runnable);
    }

    /** The store changed: a reminder of this mark may have gone off. */
    public boolean handleMessage(Message msg) {
        // Only a change to this very mark is taken, matched by arg1. Only notify is copied from
        // it, so a reminder that goes off while the screen is open brings up the prolong/cancel
        // row without losing the text being edited.
        if (msg.what == FavoriteStore.MSG_CHANGED && incrementId > 0 && msg.arg1 == incrementId) {
            FavoriteStore.MarkInfo stored = FavoriteStore.getMarkByIncrementId(incrementId);
            if (stored != null) {
                notify = stored.notify;
                showReminder();
            }
        }
        return false;
    }

    public void onKeyboardShow(int keyboardHeight) {
        // When the keyboard opens over the text being edited, the scroll view moves to the text's
        // bottom edge.
        if (scrollView != null && markText != null && markText.hasFocus())
            scrollView.smoothScrollTo(0, markText.getBottom());
    }

    public void onKeyboardHide(int keyboardHeight) {
        if (markText != null)
            markText.clearFocus();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        showAttachments();
    }

    public void onBackPressed() {
        // With the search row open, back only closes the search; only a second back reaches the
        // host.
        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            showSearch(false);
            return;
        }
        if (backListener != null)
            backListener.onBack();
    }

    public void onBackIconClick() {
        onBackPressed();
    }

    public void onResume() {
        showReminder();
    }

    public void onStart() {
        refreshActionBar();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // When the window gets focus back with the search row open, the focus returns to the
        // search box.
        if (hasFocus && searchLayout != null && searchLayout.getVisibility() == View.VISIBLE)
            searchText.requestFocus();
    }
}
