/*
 * Checks the one-note screen: editing, saving, the flag, reminders, a deleted note and a missing
 * id. `openNote` puts the note "План" on the server, signs anna in, and opens it from the notes
 * screen as a user does. `edit` taps the text field before typing. Pausing the screen sends the
 * edit to the server, and the toasts report the outcome. Reminders are read from the `Events`
 * stores keyed by the note id, and from the shadow alarm and notification managers.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.adapter.NoteContentSource;
import app.animation.ReminderController;
import core.Codes;
import events.Events;
import ru.talvovan.app_288000025840.utils.Alarmer;

/** One note, opened from the notes screen: edit, flag, reminder, and a note that is gone. */
@RunWith(RobolectricTestRunner.class)
public class OneNoteActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
  /**
   * The server id of the note made by `openNote`, also the key for its flag and reminder.
   */
  private int note;

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  /** Launcher -> "Заметки" -> the note "План". */
  private OneNoteActivity openNote() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    // The angle brackets in the text check that it is shown as typed, not read as markup.
    note = rule.server.notes().addNote(anna, "Работа", "План", "Купить <хлеб>", 1);
    NotesActivityTest.signIn(rule, 1);
    NotesActivity notes = AttentionOnActivityTest.open(opened, NotesActivity.class,
        AttentionOnActivityTest.openFromMainMenu(opened, "Заметки"));
    shadowOf((android.widget.ListView) notes.findViewById(R.id.notesDesktopListView)).performItemClick(0);
    return AttentionOnActivityTest.open(opened, OneNoteActivity.class, shadowOf(notes).getNextStartedActivity());
  }

  private static String edit(OneNoteActivity screen, String text) {
    EditText input = screen.findViewById(R.id.oneNoteViewText);
    // The field is tapped and the looper idled before typing, so any tap handling has run before
    // the text changes.
    input.performClick();
    ShadowLooper.idleMainLooper();
    input.setText(text);
    return text;
  }

  @Test
  public void anEditedNoteIsSavedLocallyAndOnTheServer() {
    OneNoteActivity screen = openNote();
    assertEquals("Купить <хлеб>", ((EditText) screen.findViewById(R.id.oneNoteViewText)).getText().toString());
    edit(screen, "Купить молоко");
    // Pausing and stopping sends the edit; the controller is then removed from `opened`, leaving
    // it out of `tearDown`'s close.
    opened.get(opened.size() - 1).pause().stop();
    opened.remove(opened.size() - 1);
    ServerRule.waitFor(() -> "заметка сохранена на сервере".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Купить молоко", rule.server.notes().texts(note).get(0));
    // The edit is kept both on the server and in the local note content.
    assertEquals("Купить молоко", NoteContentSource.getContent(note));
  }

  @Test
  public void aBackspaceIntoAPictureDeletesTheWholePicture() {
    OneNoteActivity screen = openNote();
    EditText input = screen.findViewById(R.id.oneNoteViewText);
    edit(screen, "ab[img]cd");
    // "ab[img]cd" gets a picture span over positions 2 to 7, which covers "[img]".
    input.getText().setSpan(new ImageSpan(input.getContext(), android.R.drawable.star_on), 2, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Deleting only position 6, the span's last character, must remove the whole span range,
    // leaving "abcd".
    input.getText().delete(6, 7);
    assertEquals("abcd", input.getText().toString());
  }

  @Test
  public void theServerRefusingASaveShowsItsError() {
    OneNoteActivity screen = openNote();
    // The note is deleted on the server before the edit, so the save is refused.
    rule.server.notes().deleteNote(note);
    edit(screen, "Купить молоко");
    opened.get(opened.size() - 1).pause();
    ServerRule.waitFor(() -> "ошибка. заметка удалена".equals(ShadowToast.getTextOfLatestToast()));
    // The refused save leaves the server's text as it was.
    assertEquals("Купить <хлеб>", rule.server.notes().texts(note).get(0));
  }

  @Test
  public void aFlagAndAReminderAreKeptForTheNote() {
    // Allows exact alarms, which the reminder needs to schedule its alarm.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    OneNoteActivity screen = openNote();
    Spinner flags = screen.findViewById(R.id.activityOneNoteFlagSpinner);
    // The spinner is touched before the selection changes, as in a user's tap.
    flags.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    flags.setSelection(2);
    ShadowLooper.idleMainLooper();
    // Flag position 2 is stored as "2" under the note id.
    assertEquals("2", Events.find(Codes.codeFor(3, 65)).getProperty(String.valueOf(note), ""));

    Spinner alarm = screen.findViewById(R.id.activityOneNoteAlarmSpinner);
    alarm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    ShadowLooper.idleMainLooper();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(4); // "Через час"
    ShadowLooper.idleMainLooper();
    // The reminder is stored in seconds; multiplied by 1000 it is compared with the clock in
    // milliseconds, and must lie ahead of it.
    long stored = Long.parseLong(Events.find(Codes.codeFor(3, 67)).getProperty(String.valueOf(note), "0"));
    assertTrue(stored * 1000 > System.currentTimeMillis());
    AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
    assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    // The cancel row stays hidden while the reminder is still ahead.
    assertEquals(View.GONE, screen.findViewById(R.id.oneNoteActivityCancelAlarmLay).getVisibility());

    // A reminder that has passed shows the clock; its cancel clears it.
    Events.find(Codes.codeFor(3, 67)).setProperty(String.valueOf(note), String.valueOf(System.currentTimeMillis() / 1000 - 60));
    opened.get(opened.size() - 1).pause().resume();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.oneNoteActivityCancelAlarmLay).getVisibility());
    screen.findViewById(R.id.oneNoteActivityCancelAlarmBtn).performClick();
    // The default "x" shows that the key now holds an empty string and has not merely gone
    // missing.
    assertEquals("", Events.find(Codes.codeFor(3, 67)).getProperty(String.valueOf(note), "x"));
    assertEquals(View.GONE, screen.findViewById(R.id.oneNoteActivityCancelAlarmLay).getVisibility());
  }

  @Test
  public void aDeletedNoteClosesItsScreenAndNoIdSaysSo() {
    OneNoteActivity screen = openNote();
    rule.server.notes().deleteNote(note);
    // After the deletion, the sync closes the open screen.
    account.AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(screen::isFinishing);

    // With no "note_id" extra, the screen stays open and shows the message in the text field.
    OneNoteActivity empty = AttentionOnActivityTest.open(opened, OneNoteActivity.class, new Intent());
    assertEquals("Не задан id заметки", ((EditText) empty.findViewById(R.id.oneNoteViewText)).getText().toString());
    assertFalse(empty.isFinishing());
  }

  @Test
  public void aNotesAlarmShowsItsNameAndOpensItBesideAContactsAlarmOfTheSameId() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    OneNoteActivity screen = openNote();
    ((Spinner) screen.findViewById(R.id.activityOneNoteAlarmSpinner)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    ShadowLooper.idleMainLooper();
    ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(4); // "Через час"
    ShadowLooper.idleMainLooper();
    // A contact reminder under the same id, 60 seconds ahead, is stored beside the note's reminder
    // so both are scheduled.
    ReminderController.store().setProperty(String.valueOf(note), String.valueOf(System.currentTimeMillis() / 1000 + 60));
    Alarmer.scheduleAll();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
      alarms.fireAlarm(alarm);
    ShadowLooper.idleMainLooper();
    List<String> shown = new ArrayList<String>();
    Intent opensNote = null;
    for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      Intent opens = shadowOf(n.contentIntent).getSavedIntent();
      // Each notification is recorded as its title and the short class name of the screen it
      // opens.
      shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " > " + opens.getComponent().getShortClassName());
      opensNote = opens.getComponent().getClassName().equals(OneNoteActivity.class.getName()) ? opens : opensNote;
    }
    // Sorting makes the comparison independent of the order notifications were posted.
    java.util.Collections.sort(shown);
    // The two reminders stay apart: the contact's opens `OneReminderActivity`, and the note's
    // shows the note's name and opens the note.
    assertEquals(List.of("Напоминание > .OneReminderActivity", "Напоминание: План > .OneNoteActivity"), shown);
    // The note's notification opens the note itself, showing its text.
    OneNoteActivity fromAlarm = AttentionOnActivityTest.open(opened, OneNoteActivity.class, opensNote);
    assertEquals("Купить <хлеб>", ((EditText) fromAlarm.findViewById(R.id.oneNoteViewText)).getText().toString());
  }
}
