/*
 * Robolectric tests of the launcher's marks tab, with marks seeded on the server or saved straight
 * into the local FavoriteStore. openTab adds Anna, one group and her marks, syncs, and waits until
 * every mark and the group are stored locally before launcher opens the tab. Every controller
 * opened goes into opened, which tearDown closes after each test. The tests cover page-by-page
 * loading, the color, reminder and favourite filters, search navigation, the last-marks list
 * grouped by element, and the notice for a reminder that has gone off.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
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

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import app.adapter.MarkItem;
import app.favorites.FavoriteStore;
import core.AppLog;
import model.ChatFactory;
import model.Element;

/** The launcher's marks tab ("main:all_marks"): every mark of the user, filters, search, reminders. */
@RunWith(RobolectricTestRunner.class)
public class AllMarksTest {
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Controllers the test opened, destroyed by tearDown so no screen outlives its test.
   */
  final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
  int anna;

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  /** Anna's marks (flags 1, 2, 3, 1, ...) come from the server with the sync; the launcher opens the marks tab. */
  static ContactsMainMenuActivity openTab(AllMarksTest test, String... texts) throws Exception {
    test.anna = test.rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int group = test.rule.server.addGroup(test.anna, "Отдел продаж");
    for (int i = 0; i < texts.length; i++)
      test.rule.server.marks().addMark(test.anna, Element.GROUP, group, texts[i], i % 3 + 1);
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // Rows show the group a mark belongs to, so the group must be stored as well as all the marks.
    ServerRule.waitFor(() -> FavoriteStore.getAllMarks().size() == texts.length && ChatFactory.getAll(Element.GROUP).size() == 1);
    return launcher(test);
  }

  static ContactsMainMenuActivity launcher(AllMarksTest test) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", "main:all_marks");
    ContactsMainMenuActivity launcher = AttentionOnActivityTest.open(test.opened, ContactsMainMenuActivity.class, intent);
    // Settling lets the tab's first load finish before callers read the list.
    ServerRule.settle();
    return launcher;
  }

  static ListView list(ContactsMainMenuActivity launcher) {
    return launcher.findViewById(R.id.allMarksFragmentTotalMarksListView);
  }

  static View row(ListView list, int position) {
    // Passing no convertView makes the adapter build and bind a new row for the position.
    return list.getAdapter().getView(position, null, list);
  }

  @Test
  public void marksComePageByPageAndTheFiltersNarrowThem() throws Exception {
    String[] texts = new String[23];
    for (int i = 0; i < texts.length; i++)
      texts[i] = "пометка " + (i + 1);
    ContactsMainMenuActivity launcher = openTab(this, texts);
    ListView list = list(launcher);
    // 23 marks first show as 21 items; the action on the item at position 20 brings the list to
    // all 23.
    assertEquals(21, list.getCount());
    assertTrue(((MarkItem) list.getItemAtPosition(20)).visible);
    row(list, 20).findViewById(R.id.oneMarkActionTextView).performClick();
    assertEquals(23, list.getCount());

    ((Spinner) launcher.findViewById(R.id.allMarksFragmentColorFilter)).setSelection(1);
    ServerRule.settle();
    // Color filter position 1 leaves 8 of the 23 marks, matching the count of flag 1 or flag 2 in
    // the cycle.
    assertEquals(8, list.getCount());
    ((Spinner) launcher.findViewById(R.id.allMarksFragmentReminderFilter)).setSelection(1);
    ServerRule.settle();
    // None of the synced marks has a reminder, so adding the reminder filter leaves nothing and
    // the empty layout shows.
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.allMarksFragmentNoMarksTotalLayout).getVisibility());
    launcher.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
    ServerRule.settle();
    // Dropping the filters reloads from the first page, so the count is 21 again, not 23.
    assertEquals(21, list.getCount());

    FavoriteStore.MarkInfo first = FavoriteStore.getAllMarks().get(0);
    // Only this mark is made a favourite, so the favourite filter must leave exactly one item,
    // holding its text.
    FavoriteStore.setFavorite(first.markId.type, first.markId.id, true);
    launcher.findViewById(R.id.allMarksFragmentFavoriteLayout).performClick();
    assertEquals(1, list.getCount());
    assertEquals(first.text, ((MarkItem) list.getItemAtPosition(0)).text);
  }

  @Test
  public void searchWalksItsHitsAndLastMarksGroupThemByElement() throws Exception {
    // Two of the three texts contain "договор", giving two search hits.
    ContactsMainMenuActivity launcher = openTab(this, "договор поставки", "счёт", "договор аренды");
    launcher.findViewById(R.id.allMarksFragmentSearchBtnLay).performClick();
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.allMarksFragmentSearchLayout).getVisibility());
    ((EditText) launcher.findViewById(R.id.allMarksFragmentSearchText)).setText("ДОГОВОР");
    launcher.findViewById(R.id.allMarksFragmentSearchBtnDefault).performClick();
    TextView position = launcher.findViewById(R.id.allMarksFragmentSearchNavigationText);
    assertEquals("1 / 2", position.getText().toString());
    launcher.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
    assertEquals("2 / 2", position.getText().toString());
    launcher.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
    launcher.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn).performClick();
    // A Next then a Prev from the last hit must bring the counter back to "2 / 2".
    assertEquals("2 / 2", position.getText().toString());
    launcher.findViewById(R.id.allMarksFragmentSearchClose).performClick();
    assertEquals(View.GONE, launcher.findViewById(R.id.allMarksFragmentSearchLayout).getVisibility());

    // A long press on the filter area opens the last-marks list instead of the filters.
    launcher.findViewById(R.id.allMarksFragmentFilterLayout).performLongClick();
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.allMarksFragmentLastMarksListViewLayout).getVisibility());
    ExpandableListView last = launcher.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
    assertEquals(1, last.getExpandableListAdapter().getGroupCount());
    View group = last.getExpandableListAdapter().getGroupView(0, true, null, last);
    // All three marks belong to the one group, so the list holds a single group captioned with its
    // name and count.
    assertEquals("Отдел продаж (3)", ((TextView) group).getText().toString());
  }

  @Test
  public void aReminderThatWentOffShowsTheNoticeUntilHiddenAndTheBadgeFiltersThem() throws Exception {
    // Here marks are saved locally rather than synced, so only the account and the user are needed
    // from the server.
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    FavoriteStore.MarkInfo due = new FavoriteStore.MarkInfo();
    due.text = "позвонить";
    // Reminders are in Unix seconds; 60 s before now means this one has already gone off.
    due.reminder = (int) (System.currentTimeMillis() / 1000L) - 60;
    due.elementId = new AppLog.ElementId(Element.USER, anna); // on her own row of the contacts
    FavoriteStore.saveMark(due);
    FavoriteStore.MarkInfo later = new FavoriteStore.MarkInfo();
    later.text = "потом";
    // 3660 s after the due reminder is 3600 s, one hour, from now, so this one has not gone off.
    later.reminder = due.reminder + 3660;
    // The periodic rule is what gives the row its "(напоминать еженедельно)" suffix checked below.
    later.periodicReminder = "days=m%3B&type=1";
    FavoriteStore.saveMark(later);
    ContactsMainMenuActivity launcher = launcher(this);

    // Only the due reminder has gone off, hence the count of 1 in the notice.
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.allMarksFragmentNoMarksReminderLayout).getVisibility());
    assertEquals("Сработало напоминаний: 1",
        ((TextView) launcher.findViewById(R.id.allMarksFragmentNoMarksReminderMessage)).getText().toString());
    launcher.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide).performClick();
    assertEquals(View.GONE, launcher.findViewById(R.id.allMarksFragmentNoMarksReminderLayout).getVisibility());

    ListView list = list(launcher);
    assertEquals(2, list.getCount());
    assertEquals(MarkItem.formatTime(later.reminder) + " (напоминать еженедельно)", text(row(list, 0), R.id.oneMarkReminderText));
    // The alarms badge narrows the list to marks whose reminder has gone off, leaving only
    // "позвонить".
    launcher.findViewById(R.id.allMarksAlarmsLayout).performClick();
    ServerRule.settle();
    assertEquals(1, list.getCount());
    assertEquals("позвонить", ((MarkItem) list.getItemAtPosition(0)).text);
    // The mark's element is Anna's own user entry, so the row shows her full name.
    assertEquals("Анна Орлова", text(row(list, 0), R.id.oneMarkElementTextView));
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
