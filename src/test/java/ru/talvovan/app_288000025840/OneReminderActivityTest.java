/*
 * Drives OneReminderActivity in Robolectric for a contact id and checks three things: what a saved
 * reminder leaves in ReminderController.store(), the alarm it schedules, and the notification that
 * alarm raises. saveDefaultReminder is the shared setup. It saves tomorrow's 08:00 reminder for
 * contact 7 and returns the expected trigger time, which the tests compare with the shadow alarm
 * manager's next alarm. The third test cancels that alarm and rebuilds it through
 * Alarmer.scheduleAll, so the alarm comes only from the stored reminder. It fires the alarm twice,
 * once normally and once inside a silent-mode window, to check the channel chosen. Every screen
 * opened goes into `opened` and is closed after each test.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.animation.ReminderController;
import app.animation.SilentModeScheduler;
import ru.talvovan.app_288000025840.utils.Alarmer;
import ru.talvovan.app_288000025840.utils.AlarmReceiver;

/** A contact's reminder: set, kept, removed; its alarm and notification. */
@RunWith(RobolectricTestRunner.class)
public class OneReminderActivityTest {
  /**
   * Controllers of every screen open() started; tearDown hands them to
   * AttentionOnActivityTest.close so no activity outlives its test.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  private OneReminderActivity open(int contactId) {
    // The screen reads category extra 2 and the contact id from the intent; the contact id is also
    // the reminder's key in the store ("7", "8").
    Intent intent = new Intent().putExtra("objectCatID", 2).putExtra("objectID", contactId);
    return AttentionOnActivityTest.open(opened, OneReminderActivity.class, intent);
  }

  private static ShadowAlarmManager alarms() {
    Context context = RuntimeEnvironment.getApplication();
    // The Robolectric shadow of the application's AlarmManager lets a test read the next scheduled
    // alarm and fire it at once, without waiting for its time.
    return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
  }

  /** Saves tomorrow's default-time reminder "Позвонить" for contact 7. */
  private long saveDefaultReminder() {
    OneReminderActivity screen = open(7);
    // The delete button is hidden while contact 7 has no stored reminder, so this also checks that
    // no earlier test left one behind.
    assertEquals(View.GONE, screen.findViewById(R.id.oneReminderBtnDelete).getVisibility());
    screen.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
    // The default button sets the time field to 08:00; the expected trigger time computed below
    // depends on this.
    assertEquals("08:00", ((TextView) screen.findViewById(R.id.oneReminderTimeText)).getText().toString());
    ((EditText) screen.findViewById(R.id.oneReminderText)).setText("Позвонить");
    screen.findViewById(R.id.oneReminderBtnSave).performClick();
    assertTrue(screen.isFinishing());
    // The expected trigger is tomorrow at 08:00:00.000 local time. For example, run at 15:30 on
    // the 10th, it gives the 11th at 08:00, with seconds and milliseconds cleared to match the
    // alarm exactly.
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
    tomorrow.set(Calendar.HOUR_OF_DAY, 8);
    tomorrow.set(Calendar.MINUTE, 0);
    tomorrow.set(Calendar.SECOND, 0);
    tomorrow.set(Calendar.MILLISECOND, 0);
    return tomorrow.getTimeInMillis();
  }

  @Test
  public void saveKeepsTheReminderWithItsAlarmAndDeleteRemovesBoth() {
    long when = saveDefaultReminder();
    // The save scheduled exactly this moment, so the next alarm's trigger equals the value
    // saveDefaultReminder returned.
    assertEquals(when, alarms().peekNextScheduledAlarm().getTriggerAtMs());

    // Reopening contact 7 loads the saved text and shows the delete button, which proves the
    // reminder was kept.
    OneReminderActivity again = open(7);
    assertEquals(View.VISIBLE, again.findViewById(R.id.oneReminderBtnDelete).getVisibility());
    assertEquals("Позвонить", ((EditText) again.findViewById(R.id.oneReminderText)).getText().toString());
    again.findViewById(R.id.oneReminderBtnDelete).performClick();
    // After delete the key is gone or empty (the "" default covers both cases), and the alarm is
    // cancelled with it.
    assertEquals("", ReminderController.store().getProperty("7", ""));
    assertNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void aReminderWhoseTimeHasPassedIsNotSavedAgain() {
    // The store value is in seconds since the epoch; this one lies an hour in the past, so saving
    // it must be refused.
    ReminderController.store().setProperty("8", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
    OneReminderActivity screen = open(8);
    screen.findViewById(R.id.oneReminderBtnSave).performClick();
    assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
    // After the refusal the screen stays open so the time can be corrected.
    assertFalse(screen.isFinishing());
  }

  @Test
  public void theAlarmScheduledAtStartFiresANotificationMutedInQuietHours() {
    saveDefaultReminder();
    AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    // The alarm from the save is cancelled first, so whatever alarm exists next was scheduled by
    // scheduleAll from the stored reminder alone.
    manager.cancel(alarms().peekNextScheduledAlarm().operation);
    Alarmer.scheduleAll(); // what ApplicationCustom.onCreate calls at start
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    alarms().fireAlarm(alarm);
    // Idling the main looper runs the receiver the fired alarm delivered; without this no
    // notification would exist yet.
    ShadowLooper.idleMainLooper();
    Notification shown = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(AlarmReceiver.CHANNEL, shown.getChannelId());
    assertEquals("Позвонить", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The notification's tap intent reopens the reminder screen for the same contact, 7.
    Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(OneReminderActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals(7, opens.getIntExtra("objectID", 0));

    // Clearing the notifications makes get(0) below the one raised by the second firing.
    notifications.cancelAll();
    long now = System.currentTimeMillis();
    // The quiet window runs from an hour before now to an hour after, so the second firing falls
    // inside it.
    SilentModeScheduler.getInstance().schedule(true, now - 3600 * 1000L, now + 3600 * 1000L);
    // Scheduling again after the cancel-free first firing gives the next alarm to fire; its
    // notification must go to the silent channel.
    Alarmer.scheduleAll();
    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
    ShadowLooper.idleMainLooper();
    assertEquals(AlarmReceiver.CHANNEL_SILENT, shadowOf(notifications).getAllNotifications().get(0).getChannelId());
  }
}
