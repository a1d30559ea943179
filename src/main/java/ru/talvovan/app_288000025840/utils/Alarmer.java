/*
 * Keeps one AlarmManager alarm for each future reminder. scheduleAll reads ReminderController's
 * store and scheduleNotes reads the notes' store, and both go through schedule. The PendingIntent
 * of each alarm is told apart by a data Uri of category and object id, so scheduling an object
 * again replaces its alarm and cancel can find it.
 */
package ru.talvovan.app_288000025840.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.animation.Logger;
import app.animation.ReminderController;
import core.AppLog;
import ru.talvovan.app_288000025840.ApplicationCustom;
import util.StringUtils;

/**
 * Schedules the reminders' alarms: one exact alarm (AlarmManager) per stored reminder that lies
 * ahead; AlarmReceiver shows its notification when it fires.
 */
public class Alarmer {
    /** Schedules every stored reminder still ahead (at start, and after a change). */
    public static void scheduleAll() {
        int count = 0;
        long now = System.currentTimeMillis();
        for (String prop : ReminderController.store().getProperties()) {
            // Keys that start with "xmsg" hold reminder messages, not times; AlarmReceiver reads
            // them.
            if (prop.startsWith("xmsg"))
                continue;
            // A key without ":" is a user id of category 2, while "3:15" gives category 3 and id
            // 15. Parts that do not parse become 0.
            int catId = 2;
            String idText = prop;
            if (prop.contains(":")) {
                catId = StringUtils.parseIntOr(prop.substring(0, prop.indexOf(':')), 0);
                idText = prop.substring(prop.indexOf(':') + 1);
            }
            long millis = AppLog.fromStoredTime(StringUtils.parseLong(ReminderController.store().getProperty(prop, ""), 0));
            // Times already past are skipped here, and their alarms are left as they are.
            if (millis > now) {
                schedule(catId, StringUtils.parseIntOr(idText, 0), millis);
                count++;
            }
        }
        Logger.info("ALARMER", "scheduleAll: " + count);
    }

    private static PendingIntent alarmIntent(Context context, int catId, int objectId, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setData(Uri.parse("talvovan-reminder://" + catId + "/" + objectId))
                .putExtra("objectCatID", catId)
                .putExtra("objectID", objectId);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** An exact alarm at millis for the object's reminder (an inexact one without the access). */
    public static void schedule(int catId, int objectId, long millis) {
        Context context = ApplicationCustom.getAppContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = alarmIntent(context, catId, objectId, PendingIntent.FLAG_UPDATE_CURRENT);
        // Before Android 12 exact alarms need no permission check. Without that permission later,
        // setAndAllowWhileIdle lets the system deliver the alarm late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms())
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending);
        else
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pending);
    }

    public static void cancel(int catId, int objectId) {
        Context context = ApplicationCustom.getAppContext();
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so an object that was
        // never scheduled is skipped.
        PendingIntent pending = alarmIntent(context, catId, objectId, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            // Cancelling the PendingIntent as well makes a later NO_CREATE lookup find nothing.
            pending.cancel();
        }
    }

    /** Schedules the notes' reminders still ahead (store 3,67: note id -> stored time). */
    public static void scheduleNotes() {
        events.Events.Event store = events.Events.find(core.Codes.codeFor(3, 67));
        long now = System.currentTimeMillis();
        for (String prop : store.getProperties()) {
            long millis = AppLog.fromStoredTime(StringUtils.parseLong(store.getProperty(prop, ""), 0));
            int noteId = StringUtils.parseIntOr(prop, 0);
            // Unlike scheduleAll, a note time already past cancels any alarm still set for that
            // note.
            if (millis > now)
                schedule(3, noteId, millis);
            else
                cancel(3, noteId);
        }
    }
}
