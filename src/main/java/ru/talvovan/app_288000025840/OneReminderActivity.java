/*
 * Edits the reminder attached to one object, named by the "objectCatID" and "objectID" intent
 * extras, through a ReminderController. onCreate inflates the layout, styles the text views and
 * buttons, binds them to the controller, reads the ids and calls refreshReminder. refreshReminder
 * points the controller at the object and shows the delete button only when a reminder already
 * exists. Save closes the screen only when the controller accepts the reminder, delete always
 * closes it, and a message with what 66 that carries the controller's request code refreshes the
 * screen.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both default to 0 when the intent or an extra is missing, and they are passed to the
     * controller as objectId, then objectCatId.
     */
    private int objectCatId;
    private int objectId;

    private TextView reminderCaption;
    private TextView timeText;
    private TextView dateText;
    private EditText messageText;
    private TextView defaultText;
    private ImageButton setTimeButton;
    private ImageButton setDateButton;
    private ImageButton setDefaultButton;
    private Button saveButton;
    private Button deleteButton;

    private ReminderController reminderController;

    /**
     * Called from onCreate and from handleMessage. When there is no reminder, the delete button
     * becomes GONE rather than INVISIBLE, so it takes up no space.
     */
    private void refreshReminder() {
        reminderController.setObject(objectId, objectCatId);
        invalidateActionBar();
        deleteButton.setVisibility(reminderController.hasReminder() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        // The fixed title is set after the base class refresh, and then the bar is redrawn.
        setActionBarTitle("Напоминание");
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        // Only what 66 is handled, and only when arg1 equals the controller's request code; the
        // method still returns false, so the message is reported as not consumed.
        switch (msg.what) {
            case 66:
                if (msg.arg1 == reminderController.getRequestCode()) {
                    refreshReminder();
                }
                break;
            default:
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.oneReminderBtnSave:
                // When saveReminder returns false the screen stays open, while delete finishes the
                // screen whatever deleteReminder does.
                if (reminderController.saveReminder()) {
                    finish();
                }
                break;
            case R.id.oneReminderBtnDelete:
                reminderController.deleteReminder();
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);

        View activityLayoutView = inflater.inflate(R.layout.activity_one_reminder, null);

        reminderCaption = (TextView) activityLayoutView.findViewById(R.id.oneReminderCaption);
        timeText = (TextView) activityLayoutView.findViewById(R.id.oneReminderTimeText);
        dateText = (TextView) activityLayoutView.findViewById(R.id.oneReminderDateText);
        messageText = (EditText) activityLayoutView.findViewById(R.id.oneReminderText);
        ViewUtils.initTextView(messageText);
        saveButton = (Button) activityLayoutView.findViewById(R.id.oneReminderBtnSave);
        deleteButton = (Button) activityLayoutView.findViewById(R.id.oneReminderBtnDelete);

        // The cast expects msg_bg_in to resolve to a nine-patch; any other drawable type throws
        // ClassCastException here.
        NinePatchDrawable bg_in = (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        BackgroundUtils.setBackground(messageText, bg_in);

        setTimeButton = (ImageButton) activityLayoutView.findViewById(R.id.oneReminderSetTimeBtn);
        setTimeButton.setImageDrawable(ResourceUtils.getDrawable(this, android.R.drawable.ic_menu_recent_history));

        setDateButton = (ImageButton) activityLayoutView.findViewById(R.id.oneReminderSetDateBtn);
        setDateButton.setImageDrawable(ResourceUtils.getDrawable(this, android.R.drawable.ic_menu_today));

        setDefaultButton = (ImageButton) activityLayoutView.findViewById(R.id.oneReminderSetDefaultBtn);
        setDefaultButton.setImageDrawable(ResourceUtils.getDrawable(this, android.R.drawable.ic_menu_more));

        defaultText = (TextView) activityLayoutView.findViewById(R.id.oneReminderSetDefault);

        ViewUtils.initTextView(reminderCaption);
        ViewUtils.initTextView(defaultText);
        ViewUtils.initTextView(dateText);
        ViewUtils.initTextView(timeText);

        // The controller gets its views here, before refreshReminder calls setObject and
        // hasReminder on it.
        reminderController = new ReminderController(this);
        reminderController.bindViews(reminderCaption, timeText, setTimeButton, dateText, setDateButton, defaultText, setDefaultButton, messageText);

        objectCatId = 0;
        objectId = 0;

        Intent intent = getIntent();
        if (intent != null) {
            objectCatId = BundleUtils.getInt(intent, "objectCatID", 0);
            objectId = BundleUtils.getInt(intent, "objectID", 0);
        }

        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // This runs before setContentView, which works because every view used here was found on
        // the inflated layout rather than through the activity.
        refreshReminder();

        setContentView(activityLayoutView);
    }

    @Override
    public String getScreenName() {
        // For example, objectCatId 3 and objectId 12 give "OneReminderActivity>element=3:12".
        return String.format("OneReminderActivity>element=%d:%d", objectCatId, objectId);
    }

}
