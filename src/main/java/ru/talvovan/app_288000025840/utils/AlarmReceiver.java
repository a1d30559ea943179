/*
 * Turns a fired reminder alarm into a notification. The extras name the object (category 2 a user,
 * 3 a note). The key from ReminderController gives the stored message ("xmsg" + key) and also the
 * notification and PendingIntent id, so a repeat of the same reminder replaces its earlier
 * notification. Quiet hours pick the low-importance channel and drop the default sound and
 * vibration.
 */
package ru.talvovan.app_288000025840.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.animation.ReminderController;
import app.animation.SilentModeScheduler;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.OneNoteActivity;
import ru.talvovan.app_288000025840.OneReminderActivity;
import util.StringUtils;

/**
 * A reminder's alarm fired: its notification opens the reminder's screen (a note's opens the note).
 * Inside the quiet hours (SilentModeScheduler) it goes to the silent channel: shown, without sound
 * or vibration.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String CHANNEL = "reminders";
    public static final String CHANNEL_SILENT = "reminders_silent";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras read as 0, which matches neither category below and gives the plain
        // title.
        int catId = intent.getIntExtra("objectCatID", 0);
        int objectId = intent.getIntExtra("objectID", 0);
        String prop = ReminderController.propertyOf(catId, objectId);
        SilentModeScheduler.reschedule("alarm");
        boolean silent = SilentModeScheduler.isSilentNow();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating an existing channel id again does not reset
        // its importance, so repeating this on every alarm keeps any setting the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel quiet = new NotificationChannel(CHANNEL_SILENT, "Напоминания в тихие часы", NotificationManager.IMPORTANCE_LOW);
            quiet.setSound(null, null);
            quiet.enableVibration(false);
            manager.createNotificationChannel(quiet);
        }

        Element user = catId == 2 ? ReminderController.userOf(objectId)
                : catId == 3 ? ChatFactory.getElement(objectId, Element.NoteRecord.KIND) : null;
        String message = ReminderController.store().getProperty("xmsg" + prop, "");
        String title = user == null ? "Напоминание" : "Напоминание: " + user.name;
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver's
        // context, not from an activity.
        Intent open = (catId == 3 ? new Intent(context, OneNoteActivity.class).putExtra("note_id", objectId)
                : new Intent(context, OneReminderActivity.class))
                .putExtra("objectCatID", catId)
                .putExtra("objectID", objectId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required from Android 12; FLAG_UPDATE_CURRENT refreshes the extras of
        // a PendingIntent already made for the same key.
        PendingIntent content = PendingIntent.getActivity(context, prop.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The priority takes effect before Android O, where channels do not exist; from O the
        // channel's importance decides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, silent ? CHANNEL_SILENT : CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(StringUtils.isBlank(message) ? title : message)
                .setContentIntent(content)
                .setAutoCancel(true)
                .setPriority(silent ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH);
        // Outside quiet hours DEFAULT_ALL adds the default sound, vibration and lights.
        if (silent)
            builder.setOnlyAlertOnce(true);
        else
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        manager.notify(prop.hashCode(), builder.build());
    }
}
