/*
 * Robolectric tests for the marks list, driven against the test server held by ServerRule.
 * openGroupMarks signs Anna in, syncs until her one group is stored locally, and opens the group's
 * marks screen through the launcher. The helpers then act as the user would: write a mark, tap a
 * popup-menu entry by caption, or name a folder, each followed by settle so background work
 * finishes before assertions. Every activity a test opens goes into opened, and tearDown closes
 * them all. saveWeekly is package-visible and returns the reminder time it expects the app to
 * compute.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import account.AccountType;
import app.animation.PopupMenus;
import app.animation.ReminderHelper;
import app.element.ElementMarksController;
import app.favorites.FavoriteStore;
import model.ChatFactory;
import model.Element;

/** An element's marks tab (OneElementActivity, opened as BaseActivity.openMarks opens it) and the user's marks tab. */
@RunWith(RobolectricTestRunner.class)
public class ElementMarksTest {
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Controllers of every activity opened through AttentionOnActivityTest.open, kept so that
   * tearDown can close them.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
  /**
   * Server ids set by openGroupMarks or by a test that signs Anna in itself. Tests compare mark
   * owners and intent extras against them.
   */
  private int anna;
  private int group;

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  /** Anna signs in; the launcher opens her group's marks tab. */
  private Activity openGroupMarks() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    group = rule.server.addGroup(anna, "Отдел продаж");
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // Opening the marks screen before the group has synced would leave it nothing to show, so this
    // waits until exactly one group is stored.
    ServerRule.waitFor(() -> ChatFactory.getAll(Element.GROUP).size() == 1);
    ContactsMainMenuActivity launcher = AttentionOnActivityTest.open(opened, ContactsMainMenuActivity.class, null);
    BaseActivity.openMarks(launcher, group, Element.GROUP, false);
    // openMarks only starts an intent. The test takes that intent from the launcher's shadow and
    // opens the screen with it itself.
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    Activity screen = AttentionOnActivityTest.open(opened, OneElementActivity.class, intent);
    ServerRule.settle();
    return screen;
  }

  /**
   * Taps the flag button flagTaps times before sending. Two taps give a mark with flag 2 and five
   * give mark_flag 5, so each tap raises the flag by one from zero. The mark text is cleared after
   * sending.
   */
  private static void write(Activity screen, String text, int flagTaps) {
    for (int i = 0; i < flagTaps; i++)
      screen.findViewById(R.id.otherUserMarksBtnFlag).performClick();
    ((EditText) screen.findViewById(R.id.otherUserMarksMarkText)).setText(text);
    screen.findViewById(R.id.otherUserMarksBtnSendLayout).performClick();
    ServerRule.settle();
  }

  /**
   * Rows are FavoriteStore.MarkInfo items. A folder row yields its name here too, as the folder
   * test shows.
   */
  private static String row(ListView list, int position) {
    return ((FavoriteStore.MarkInfo) list.getItemAtPosition(position)).text;
  }

  /** Taps the entry captioned caption of the popup menu that is open. */
  private static void tapMenu(String caption) {
    // Depends on a popup menu being open. PopupMenus.getCurrent returns that menu, and the entry
    // is searched for in its content view.
    View content = PopupMenus.getCurrent().getContentView();
    View item = find(content, caption);
    assertNotNull(caption, item);
    item.performClick();
    ServerRule.settle();
  }

  /**
   * Depth-first search for a TextView with the given text. When its parent has a click listener,
   * the parent is returned, so a caption inside a clickable row yields the row. Returns null if
   * nothing matches, which tapMenu turns into a failed assertion.
   */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
      return view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners() ? (View) view.getParent() : view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null)
          return found;
      }
    return null;
  }

  private static void nameFolder(String name) {
    // Uses the latest dialog, which is the create-folder dialog opened by the menu entry just
    // tapped.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.createFolderNameText)).setText(name);
    dialog.findViewById(R.id.createFolderBtnOk).performClick();
    ServerRule.settle();
  }

  @Test
  public void aMarkWrittenWithFlagAndStarGoesToTheServerAndServerMarksCome() throws Exception {
    Activity screen = openGroupMarks();
    // The server mark is added after the screen has opened, so the empty-list view is still
    // showing. The mark only arrives with the later sync.
    int fromServer = rule.server.marks().addMark(anna, Element.GROUP, group, "с другого устройства", 4);
    assertTrue(fromServer > 0);
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.otherUserMarksNoMarksScrollView).getVisibility());

    // An empty text is refused with a toast and no mark is created. The list still holds one row
    // after the next write.
    write(screen, "", 0);
    assertEquals("Введите текст пометки", ShadowToast.getTextOfLatestToast());
    // Set before writing, so the new mark is saved as a favourite.
    screen.findViewById(R.id.otherUserMarksFavoriteLayout).performClick();
    write(screen, "Позвонить клиенту", 2);
    assertEquals(1, list.getCount());
    FavoriteStore.MarkInfo mark = (FavoriteStore.MarkInfo) list.getItemAtPosition(0);
    assertEquals(2, mark.flag);
    assertTrue(mark.favorite);
    assertEquals("", ((EditText) screen.findViewById(R.id.otherUserMarksMarkText)).getText().toString());

    AccountType.sync(screen, "test");
    // Waits for both directions: the local mark reaching the server, and the server's mark
    // reaching the list. Their order in the list is not fixed, so either row may hold it.
    ServerRule.waitFor(() -> rule.server.marks().texts(anna).contains("Позвонить клиенту") && list.getCount() == 2);
    assertTrue(row(list, 0).equals("с другого устройства") || row(list, 1).equals("с другого устройства"));
  }

  @Test
  public void foldersHoldMarksCutIntoThemAndBackGoesUp() {
    Activity screen = openGroupMarks();
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    write(screen, "Договор", 0);
    screen.findViewById(R.id.otherUserMarksMenuImg).performClick();
    tapMenu("Создать папку");
    // An empty name is refused with a toast. The dialog is read again for the second try.
    nameFolder("");
    assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
    nameFolder("Архив");
    // The new folder is listed first, so the mark moves to position 1.
    assertEquals(2, list.getCount());
    assertEquals("Архив", row(list, 0));

    // Calls the long-click listener directly on the mark at position 1 to bring up its menu.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
    tapMenu("Вырезать");
    // Entering the folder shows the up-folder row. The paste bar then puts the cut mark inside the
    // folder.
    shadowOf(list).performItemClick(0);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.otherUserMarksListViewUpFolderLayout).getVisibility());
    screen.findViewById(R.id.otherUserMarksListViewCopyCutLayout).performClick();
    assertEquals(1, list.getCount());
    assertEquals("Договор", row(list, 0));

    // Back leaves the folder rather than the screen. Since the mark was cut, the parent level
    // holds only the folder.
    screen.onBackPressed();
    ServerRule.settle();
    assertEquals(1, list.getCount());
    assertEquals("Архив", row(list, 0));
  }

  @Test
  public void aCopiedMarkIsPastedAsASecondMark() {
    Activity screen = openGroupMarks();
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    write(screen, "Договор", 0);
    // Copying leaves the original in place. Pasting at the same level adds the copy after it, at
    // position 1.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
    tapMenu("Копировать");
    screen.findViewById(R.id.otherUserMarksListViewCopyCutLayout).performClick();
    assertEquals(2, list.getCount());
    assertEquals("Договор", row(list, 1));
  }

  @Test
  public void colourAndReminderFiltersAndSearchWithNextAndPrevious() {
    Activity screen = openGroupMarks();
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    // Flags 1, 1 and 3. Colour filter entry 1 keeps the two flag-1 marks, and the drop-filters
    // button appears once a filter is set.
    write(screen, "договор с поставщиком", 1);
    write(screen, "счёт", 1);
    write(screen, "договор аренды", 3);

    Spinner colours = screen.findViewById(R.id.otherUserMarksColorFilter);
    colours.setSelection(1);
    ServerRule.settle();
    assertEquals(2, list.getCount());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.otherUserMarksDropFiltersImgLayout).getVisibility());
    ((Spinner) screen.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(1);
    ServerRule.settle();
    assertEquals(0, list.getCount());
    screen.findViewById(R.id.otherUserMarksDropFiltersImgLayout).performClick();
    assertEquals(3, list.getCount());

    screen.findViewById(R.id.otherUserMarksSearchBtnDefault).performClick();
    ((EditText) screen.findViewById(R.id.otherUserMarksSearchText)).setText("ДОГОВОР");
    TextView position = screen.findViewById(R.id.otherUserMarksSearchNavigationText);
    assertEquals("1/2", position.getText().toString());
    screen.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
    assertEquals("2/2", position.getText().toString());
    // Next at the last match, then previous, still ends at 2/2.
    screen.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
    screen.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn).performClick();
    assertEquals("2/2", position.getText().toString());
    // With the search open, back closes the search bar.
    screen.onBackPressed();
    assertEquals(View.GONE, screen.findViewById(R.id.otherUserMarksSearchLayout).getVisibility());
  }

  @Test
  public void aMarkOpensForEditingAndTheListGoesBackToIt() {
    Activity screen = openGroupMarks();
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    write(screen, "Встреча в среду", 5);
    FavoriteStore.MarkInfo mark = (FavoriteStore.MarkInfo) list.getItemAtPosition(0);
    ((Spinner) screen.findViewById(R.id.otherUserMarksColorFilter)).setSelection(2);
    ServerRule.settle();
    assertEquals(0, list.getCount());
    ((Spinner) screen.findViewById(R.id.otherUserMarksColorFilter)).setSelection(0);
    ServerRule.settle();

    shadowOf(list).performItemClick(0);
    Intent edit = shadowOf(screen).getNextStartedActivity();
    assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
    // The editor gets the mark's increment id, its flag, and an element string of "3:" followed by
    // the group id.
    assertEquals(mark.incrementId, edit.getIntExtra("mark_increment_id", -1));
    assertEquals(5, edit.getIntExtra("mark_flag", -1));
    assertEquals("3:" + group, edit.getStringExtra("bundle_param_element"));

    ((Spinner) screen.findViewById(R.id.otherUserMarksColorFilter)).setSelection(2);
    ServerRule.settle();
    // Stands in for the editor's save by writing the new text straight to the store. The result
    // then carries only the increment id back.
    mark.text = "Встреча в четверг";
    FavoriteStore.saveMark(mark);
    shadowOf(screen).receiveResult(edit, Activity.RESULT_OK,
        new Intent().putExtra("mark_edit_increment_id_param", mark.incrementId));
    ServerRule.settle();
    assertEquals(0, ((Spinner) screen.findViewById(R.id.otherUserMarksColorFilter)).getSelectedItemPosition());
    assertEquals("Встреча в четверг", row(list, 0));
    assertFalse(list.getCount() == 0);
  }
  @Test
  public void aUsersMarksTabKeepsMarksAboutHimAndLeadsToHisInfo() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int vera = rule.server.addUser("vera@example.ru", "secret3", "Вера", "Зайцева");
    rule.server.addContact(anna, vera, 0);
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getAll(Element.USER).size() == 1);
    ContactsMainMenuActivity launcher = AttentionOnActivityTest.open(opened, ContactsMainMenuActivity.class, null);
    // Opens Vera's own screen instead of a group screen. Its marks fragment holds the list, and
    // write works on it through the same view ids.
    launcher.openUserMarks(vera, false);
    OtherUserActivity screen = AttentionOnActivityTest.open(opened, OtherUserActivity.class, shadowOf(launcher).getNextStartedActivity());
    ServerRule.settle();
    assertNotNull(screen.getMarksFragment());

    write(screen, "Вернуть книгу", 4);
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    assertEquals(1, list.getCount());
    FavoriteStore.MarkInfo mark = (FavoriteStore.MarkInfo) list.getItemAtPosition(0);
    // A mark written here belongs to the user element with Vera's id.
    assertEquals(Element.USER, mark.elementId.type);
    assertEquals(vera, mark.elementId.id);

    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
    // The mark's element entry leaves the marks tab, so the fragment is gone afterwards.
    tapMenu("Элемент пометки");
    assertEquals(null, screen.getMarksFragment());
  }
  @Test
  public void aDeletedMarkDoesNotComeBackWithTheNextSync() {
    Activity screen = openGroupMarks();
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    write(screen, "Устаревшая пометка", 0);
    AccountType.sync(screen, "test");
    // The mark has to be on the server first; otherwise the second sync would not show that the
    // delete is sent and the mark does not come back.
    ServerRule.waitFor(() -> rule.server.marks().texts(anna).contains("Устаревшая пометка"));

    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
    tapMenu("Удалить");
    assertEquals(0, list.getCount());
    AccountType.sync(screen, "test");
    ServerRule.waitFor(() -> rule.server.marks().texts(anna).isEmpty());
    // After the server list is empty, settle lets the sync finish locally before the list is
    // checked again.
    ServerRule.settle();
    assertEquals(0, list.getCount());
  }

  /** In the reminder dialog that is open: weekly on today's weekday at 23:59 from tomorrow on, saved; its next time (seconds). */
  static int saveWeekly() {
    // Expects the reminder dialog to be the latest dialog. It turns on the periodic section and
    // picks spinner entry 1, which the calling test reads back as weekly.
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.markSetReminderDialogPeriodicCaptionText).performClick();
    ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(1);
    ShadowLooper.idleMainLooper();
    // startTomorrow sets the start date to tomorrow and returns that day. Adding six days gives
    // today's weekday a week from now. For example, on a Wednesday the start is Thursday and the
    // result is next Wednesday at 23:59.
    Calendar next = ReminderDialogTest.startTomorrow(dialog);
    dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
    next.add(Calendar.DAY_OF_YEAR, 6);
    next.set(Calendar.HOUR_OF_DAY, 23);
    next.set(Calendar.MINUTE, 59);
    // Milliseconds divided by 1000 and narrowed to int, matching the seconds the marks store.
    return (int) (next.getTimeInMillis() / 1000);
  }

  @Test
  public void aWeeklyReminderIsKeptShownSyncedAndGoesOnAfterItWentOff() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    Activity screen = openGroupMarks();
    screen.findViewById(R.id.otherUserMarksBtnReminder).performClick();
    ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogRemindSpinner)).setSelection(4); // "Через час"
    ShadowLooper.idleMainLooper();
    screen.findViewById(R.id.otherUserMarksBtnReminder).performClick();
    // Formats the expected time the same way the app does, so the shown text can be compared in
    // full.
    String when = ElementMarksController.formatDate(saveWeekly(), true);
    write(screen, "Планёрка", 0);

    AccountType.sync(screen, "test");
    ServerRule.waitFor(() -> rule.server.marks().texts(anna).contains("Планёрка"));
    ServerRule.settle();
    FavoriteStore.MarkInfo mark = FavoriteStore.getAllMarks().get(0);
    // After the round trip through the server, the stored periodic reminder still parses with type
    // "1".
    assertEquals("1", ReminderHelper.parseReminder(mark.periodicReminder).get("type"));
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    shadowOf(list).performItemClick(0);
    Activity editor = AttentionOnActivityTest.open(opened, MarkEditActivity.class, shadowOf(screen).getNextStartedActivity());
    TextView shown = editor.findViewById(R.id.activityMarkEditMarkReminderText);
    assertEquals(when + " (напоминать еженедельно)", shown.getText().toString());

    // Moves the one-off reminder a minute into the past and saves it, so the editor opens with a
    // reminder that has already gone off.
    mark.reminder = (int) (System.currentTimeMillis() / 1000) - 60; // it went off
    FavoriteStore.saveMark(mark);
    shadowOf(list).performItemClick(0);
    editor = AttentionOnActivityTest.open(opened, MarkEditActivity.class, shadowOf(screen).getNextStartedActivity());
    editor.findViewById(R.id.activityMarkEditMarkAlarmCancelBtn).performClick();
    // Cancelling the alarm leaves the weekly text in place, still showing the next weekly time
    // computed by saveWeekly.
    assertEquals(when + " (напоминать еженедельно)",
        ((TextView) editor.findViewById(R.id.activityMarkEditMarkReminderText)).getText().toString());
  }
}
