/*
 * Exercises the reminder dialog over a OneReminderActivity built for objectCatID 2 and objectID 5.
 * The dialog is reached either through the screen's set-date button, which writes the chosen date
 * and time back to the screen, or by calling ReminderDialog.showReminderDialog directly. In the
 * direct case, the callback appends "result:rule" strings to results, and then the periodic
 * caption is tapped. Saved rules are read back with ReminderHelper.parseReminder and passed in
 * again to check that the dialog restores them. Helpers idle the main looper before reading
 * ShadowDialog.getLatestDialog, because dialogs appear only after posted work runs. Exact-alarm
 * scheduling is allowed in setUp, and one test revokes it.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.animation.ReminderDialog;
import app.animation.ReminderHelper;

/** The reminder dialog, opened by a contact's reminder screen (its date button) or directly with the periodic tab. */
@RunWith(RobolectricTestRunner.class)
public class ReminderDialogTest {
  private ActivityController<OneReminderActivity> controller;
  private OneReminderActivity activity;
  /**
   * Entries look like "0:rule". Tests strip them with substring(2), which assumes a one-digit
   * result code and its colon.
   */
  private final List<String> results = new ArrayList<String>();

  @Before
  public void setUp() {
    // Without exact-alarm access the set-date button opens the system settings instead of the
    // dialog, as the last test shows.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // The quick-pick test reuses these same extras so the second screen loads the reminder the
    // first one saved.
    Intent intent = new Intent().putExtra("objectCatID", 2).putExtra("objectID", 5);
    controller = Robolectric.buildActivity(OneReminderActivity.class, intent).setup();
    activity = controller.get();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  private Dialog openFromScreen() {
    activity.findViewById(R.id.oneReminderSetDateBtn).performClick();
    // The dialog is shown through the looper, so it is not the latest dialog until the looper
    // idles.
    ShadowLooper.idleMainLooper();
    return ShadowDialog.getLatestDialog();
  }

  private Dialog openPeriodic(String rule) {
    ReminderDialog.showReminderDialog(activity, 0, rule, new ReminderDialog.ReminderCallback() {
      @Override
      public void onReminderResult(int result, int timestampSecs, String reminder) {
        results.add(result + ":" + reminder);
      }
    }, true, null, true, true);
    ShadowLooper.idleMainLooper();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The direct call opens the dialog on its one-time view; tapping this caption switches it to
    // the periodic view.
    dialog.findViewById(R.id.markSetReminderDialogPeriodicCaptionText).performClick();
    return dialog;
  }

  /** The periodic start date set to tomorrow in its picker and the time to 23:59, ahead at any time of day; tomorrow at 0:00. */
  static Calendar startTomorrow(Dialog dialog) {
    // The start-date field opens a DatePickerDialog, which then becomes the latest dialog.
    dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_YEAR, 1);
    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    // The positive button writes the picked date back into the periodic dialog.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("23:59");
    day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    return day;
  }

  private static void pickDay(Dialog dialog, Calendar day) {
    // The one-time view's calendar holds a DatePicker as its first child; updating it sets the day
    // without opening another dialog.
    LinearLayout calendar = dialog.findViewById(R.id.markSetReminderDialogCalendarLayout);
    ((DatePicker) calendar.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  @Test
  public void oneTimeReminderHandsBackItsTimeAndRefusesThePast() {
    Dialog dialog = openFromScreen();
    // A new reminder has nothing to delete, so the delete button is hidden.
    assertEquals(View.GONE, dialog.findViewById(R.id.markSetReminderDialogBtnDelete).getVisibility());
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_YEAR, -1);
    pickDay(dialog, day);
    ((EditText) dialog.findViewById(R.id.markSetReminderDialogTimeEdit)).setText("10:30");
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    // Yesterday at 10:30 is in the past, so OK shows a toast and the dialog stays open.
    assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());

    // Yesterday plus two days is tomorrow; the 10:30 typed earlier is kept.
    day.add(Calendar.DAY_OF_YEAR, 2);
    pickDay(dialog, day);
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    assertFalse(dialog.isShowing());
    assertEquals("10:30", text(activity.findViewById(R.id.oneReminderTimeText)));
    // Calendar months start at 0, hence the +1; day 5 of month index 2 reads "05.03." followed by
    // the year.
    assertEquals(String.format("%02d.%02d.%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)),
        text(activity.findViewById(R.id.oneReminderDateText)));
  }

  /**
   * Formats the hour and minute, in the default time zone, of a moment one hour after time.
   */
  private static String hourLater(long time) {
    Calendar hour = Calendar.getInstance();
    hour.setTimeInMillis(time + 3600 * 1000L);
    return String.format("%02d:%02d", hour.get(Calendar.HOUR_OF_DAY), hour.get(Calendar.MINUTE));
  }

  @Test
  public void quickPickSavesAtOnceAndDeleteShowsForAnExistingReminder() {
    // before and after bracket the pick, so the saved time must match one of the two minutes.
    long before = System.currentTimeMillis();
    Dialog dialog = openFromScreen();
    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(4); // "Через час"
    ShadowLooper.idleMainLooper();
    long after = System.currentTimeMillis();
    // A quick pick saves and closes the dialog without the OK button.
    assertFalse(dialog.isShowing());
    // Saving finishes the screen; the second screen built below with the same extras loads what
    // was saved.
    activity.findViewById(R.id.oneReminderBtnSave).performClick();
    assertTrue(activity.isFinishing());

    Intent intent = new Intent().putExtra("objectCatID", 2).putExtra("objectID", 5);
    ActivityController<OneReminderActivity> second = Robolectric.buildActivity(OneReminderActivity.class, intent).setup();
    OneReminderActivity again = second.get();
    again.findViewById(R.id.oneReminderSetDateBtn).performClick();
    ShadowLooper.idleMainLooper();
    dialog = ShadowDialog.getLatestDialog();
    // An existing reminder makes the delete button visible.
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.markSetReminderDialogBtnDelete).getVisibility());
    // in an hour from the pick, which may have fallen in the next minute
    String shown = text(dialog.findViewById(R.id.markSetReminderDialogTimeEdit));
    assertTrue(shown, shown.equals(hourLater(before)) || shown.equals(hourLater(after)));
    second.pause().stop().destroy();
  }

  @Test
  public void monthlyRuleIsSavedAndReopensAsSaved() {
    Dialog dialog = openPeriodic(null);
    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(2);
    ShadowLooper.idleMainLooper();
    ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit)).setText("15");
    ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit)).setText("2");
    startTomorrow(dialog);
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    // Strips the "result:" prefix to leave the rule string.
    String rule = results.get(0).substring(2);
    HashMap<String, String> map = ReminderHelper.parseReminder(rule);
    assertEquals("2", map.get("type"));
    assertEquals("15", map.get("month_day_index"));
    assertEquals("2", map.get("month_index"));

    // Feeding the saved rule back in checks that the dialog restores the monthly view, its numbers
    // and the time.
    dialog = openPeriodic(rule);
    ShadowLooper.idleMainLooper();
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.markSetReminderDialogPeriodicLayout).getVisibility());
    assertEquals(2, ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).getSelectedItemPosition());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout).getVisibility());
    assertEquals("15", text(dialog.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit)));
    assertEquals("23:59", text(dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)));
  }

  @Test
  public void yearlyRuleAcceptsTheThirtyFirstAndRefusesTheThirtieth() {
    Dialog dialog = openPeriodic(null);
    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(3);
    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner)).setSelection(1);
    ShadowLooper.idleMainLooper();
    dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn).performClick();
    ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit)).setText("30");
    startTomorrow(dialog);
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    // The refused save calls no callback, so results stays empty until the accepted save.
    assertEquals("В выбранном месяце не бывает больше 29 дней", ShadowToast.getTextOfLatestToast());

    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner)).setSelection(0);
    ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit)).setText("31");
    // Month position 0 accepts day 31, and this accepted save is results' first entry.
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    HashMap<String, String> map = ReminderHelper.parseReminder(results.get(0).substring(2));
    assertEquals("3", map.get("type"));
    assertEquals("31", map.get("month_day"));
    assertEquals("0", map.get("month_index"));
  }

  /** A stored end date reopens enabled; saved again ticked (after untick and tick), then unticked. */
  @Test
  public void aStoredEndDateShowsEnabledAndIsSavedOnlyWhileTicked() {
    // Integer division floors now to whole days since the epoch in UTC, so begin is the start of
    // the UTC day two days ahead. The end date is ten days after begin.
    long day = 24 * 3600 * 1000L, begin = (System.currentTimeMillis() / day + 2) * day;
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("day", "1");
    map.put("date_begin", String.valueOf(begin));
    map.put("date_end", String.valueOf(begin + 10 * day));
    map.put("hours_start", "23");
    map.put("minutes_start", "59");
    // Two clicks untick and tick the end-date box again, so the end date is kept; one click
    // unticks it, so it is dropped. Each pass appends one result, in that order.
    for (int clicks : new int[]{2, 1}) {
      // Each pass opens a new dialog from the same stored rule, so both start with the end date
      // enabled.
      Dialog dialog = openPeriodic(ReminderHelper.buildReminder(0, map));
      assertTrue(dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue).isEnabled());
      for (int i = 0; i < clicks; i++)
        dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB).performClick();
      dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    }
    assertEquals(map.get("date_end"), ReminderHelper.parseReminder(results.get(0).substring(2)).get("date_end"));
    assertNull(ReminderHelper.parseReminder(results.get(1).substring(2)).get("date_end"));
  }

  @Test
  public void withoutExactAlarmAccessTheAlarmSettingsOpen() {
    // Revoking exact-alarm access makes the set-date button send the user to the matching system
    // settings screen instead of showing the dialog.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    activity.findViewById(R.id.oneReminderSetDateBtn).performClick();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertNotNull(next);
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, next.getAction());
  }
}
