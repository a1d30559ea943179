package app.animation;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import core.AppLog;
import core.Codes;
import events.Events;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.utils.Alarmer;
import util.StringUtils;

/**
 * One object's reminder on its screen: the time (a picker), the date and time (the reminder
 * dialog, whose Delete removes the reminder), or the default start time of the next day, and a
 * message. It is kept in the Events store of subtype 36: property objectId
 * (for a contact, category 2; "cat:id" for other categories) = the time in stored seconds,
 * "xmsg" + that property = the message.
 */
public class ReminderController {
    public static final int SUBTYPE = 36;

    private final BaseActivity activity;
    private TextView captionText;
    private TextView timeText;
    private TextView dateText;
    private TextView defaultText;
    private EditText messageText;
    private int objectId;
    private int objectCatId;
    private final Calendar chosen = Calendar.getInstance();

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    public static Events.Event store() {
        return Events.find(Codes.codeFor(3, SUBTYPE));
    }

    /** The store's property of an object. */
    public static String propertyOf(int objectCatId, int objectId) {
        return objectCatId == 2 ? String.valueOf(objectId) : objectCatId + ":" + objectId;
    }

    public void bindViews(TextView caption, TextView time, ImageButton setTime, TextView date, ImageButton setDate,
                          TextView defaultCaption, ImageButton setDefault, EditText message) {
        captionText = caption;
        timeText = time;
        dateText = date;
        defaultText = defaultCaption;
        messageText = message;
        if (setTime == null || setDate == null || setDefault == null)
            return;
        setTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        chosen.set(Calendar.HOUR_OF_DAY, hour);
                        chosen.set(Calendar.MINUTE, minute);
                        showChosen();
                    }
                }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
            }
        });
        setDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int stored = (int) StringUtils.parseLong(store().getProperty(propertyOf(objectCatId, objectId), ""), 0);
                ReminderDialog.showReminderDialogSimple(activity, stored, null, false, new ReminderDialog.ReminderCallback() {
                    @Override
                    public void onReminderResult(int result, int timestampSecs, String reminder) {
                        if (result == ReminderDialog.RESULT_SAVE && timestampSecs > 0) {
                            chosen.setTimeInMillis(AppLog.fromStoredTime(timestampSecs));
                            showChosen();
                        } else if (result == ReminderDialog.RESULT_DELETE) {
                            deleteReminder();
                        }
                    }
                });
            }
        });
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultTime();
                showChosen();
            }
        });
    }

    /** The default: the next day at the start time of the settings. */
    private void setDefaultTime() {
        chosen.setTimeInMillis(System.currentTimeMillis());
        chosen.add(Calendar.DAY_OF_YEAR, 1);
        chosen.set(Calendar.HOUR_OF_DAY, ReminderDialog.defaultStartHour());
        chosen.set(Calendar.MINUTE, ReminderDialog.defaultStartMinute());
    }

    private void showChosen() {
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(chosen.getTime()));
        dateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(chosen.getTime()));
    }

    /** Shows the object's stored reminder, or the default time and no message. */
    public void setObject(int objectId, int objectCatId) {
        this.objectId = objectId;
        this.objectCatId = objectCatId;
        Element element = objectCatId == 2 ? userOf(objectId) : null;
        if (captionText == null)
            return;
        captionText.setText(element == null ? "Напоминание" : "Напоминание: " + element.name);
        String prop = propertyOf(objectCatId, objectId);
        long stored = StringUtils.parseLong(store().getProperty(prop, ""), 0);
        if (stored > 0)
            chosen.setTimeInMillis(AppLog.fromStoredTime(stored));
        else
            setDefaultTime();
        String time = String.format(Locale.getDefault(), "%02d:%02d", ReminderDialog.defaultStartHour(), ReminderDialog.defaultStartMinute());
        defaultText.setText("по умолчанию (завтра в " + time + ")");
        messageText.setText(store().getProperty("xmsg" + prop, ""));
        showChosen();
    }

    /** The user (contact) id of the signed-in user's elements, or null. */
    public static Element userOf(int id) {
        for (Element e : ChatFactory.getAll(Element.USER)) {
            if (e.id == id)
                return e;
        }
        return null;
    }

    public boolean hasReminder() {
        return StringUtils.parseLong(store().getProperty(propertyOf(objectCatId, objectId), ""), 0) > 0;
    }

    /** The arg1 of message 66 when this store changes. */
    public int getRequestCode() {
        return SUBTYPE;
    }

    /** Stores the chosen time and message; a time not in the future is refused. */
    public boolean saveReminder() {
        long millis = chosen.getTimeInMillis();
        if (millis <= System.currentTimeMillis()) {
            Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
            return false;
        }
        String prop = propertyOf(objectCatId, objectId);
        store().setProperty(prop, String.valueOf(AppLog.toStoredTime(millis)));
        store().setProperty("xmsg" + prop, messageText.getText().toString().trim());
        Alarmer.schedule(objectCatId, objectId, millis);
        DelayedRunner.sendMessage(66, SUBTYPE, 0, null);
        return true;
    }

    public void deleteReminder() {
        String prop = propertyOf(objectCatId, objectId);
        store().removeProperty(prop);
        store().removeProperty("xmsg" + prop);
        Alarmer.cancel(objectCatId, objectId);
        DelayedRunner.sendMessage(66, SUBTYPE, 0, null);
    }

    /** The reminder shown for the object: its time (ms, 0: none) and message; kept for saveReminder. */
    public void setReminder(long millis, String message) {
        if (millis > 0)
            chosen.setTimeInMillis(millis);
        if (messageText != null)
            messageText.setText(message == null ? "" : message);
        if (timeText != null && dateText != null)
            showChosen();
    }
}
