/*
 * Robolectric tests of the all-marks screen, plus static helpers that the other screen tests
 * share. open builds a screen with setup and records its controller, close pauses, stops and
 * destroys every recorded screen, and openFromMainMenu walks launcher, main menu and a captioned
 * entry to return the Intent the launcher then starts. The main test seeds three contacts, stores
 * marks and a reminder locally, and checks the filters, search navigation, adding a mark for an
 * unmarked contact and opening a mark's element.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import app.animation.ReminderController;
import app.element.AttentionOnPanel;
import model.ChatFactory;
import model.Element;

/** All marks, reached from the launcher's main menu. */
@RunWith(RobolectricTestRunner.class)
public class AttentionOnActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Controllers of the screens each test opened, closed in tearDown.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @After
  public void tearDown() {
    close(opened);
  }

  /** Pauses, stops and destroys the screens a test opened (they leave the app's message bus). */
  static void close(List<ActivityController<?>> opened) {
    for (ActivityController<?> controller : opened)
      controller.pause().stop().destroy();
    // Clearing the list means a second close on the same list destroys nothing twice.
    opened.clear();
  }

  /**
   * setup takes the screen through create, start and resume, and the controller is recorded before
   * the screen is returned so the caller's cleanup reaches it.
   */
  static <T extends Activity> T open(List<ActivityController<?>> opened, Class<T> screen, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    opened.add(controller);
    return controller.get();
  }

  /** Launcher -> "Меню" -> the entry captioned caption: the screen it opens. */
  static Intent openFromMainMenu(List<ActivityController<?>> opened, String caption) {
    // With no account stored, the launcher first starts registration; that Intent is taken off the
    // queue so the next one read is the menu's.
    ContactsMainMenuActivity launcher = open(opened, ContactsMainMenuActivity.class, null);
    shadowOf(launcher).getNextStartedActivity(); // the registration, without an account
    // clickMenuItem reports whether the launcher handled the menu item.
    assertTrue(shadowOf(launcher).clickMenuItem(R.id.mainMenuOpen));
    Intent menuIntent = shadowOf(launcher).getNextStartedActivity();
    MainMenuActivity menu = open(opened, MainMenuActivity.class, menuIntent);
    ListView list = menu.findViewById(R.id.mainMenuList);
    // Stays -1 if the caption is missing; with duplicates, the last match is used.
    int position = -1;
    for (int i = 0; i < list.getCount(); i++)
      if (caption.equals(list.getItemAtPosition(i)))
        position = i;
    shadowOf(list).performItemClick(position);
    // The menu's result is handed back to the launcher as if the menu had finished, and the
    // launcher then starts the chosen screen.
    shadowOf(launcher).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
    return shadowOf(launcher).getNextStartedActivity();
  }

  @Test
  public void theMainMenuOpensAllMarks() {
    Intent screen = openFromMainMenu(opened, "Пометки");
    assertEquals(AttentionOnActivity.class.getName(), screen.getComponent().getClassName());
  }

  @Test
  public void askedToOpenRemindersAsTextTheListStartsWithMarksThatHaveOne() {
    // The extra is the string "true", not a boolean, and the reminder filter must still start at
    // position 1.
    Intent intent = new Intent().putExtra("marks_try_open_reminder", "true"); // as the other screens write it
    AttentionOnActivity screen = open(opened, AttentionOnActivity.class, intent);
    assertEquals(1, ((Spinner) screen.findViewById(R.id.otherUserMarksReminderFilter)).getSelectedItemPosition());
  }

  @Test
  public void marksAreFilteredSearchedAddedAndOpened() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int vera = rule.server.addUser("vera@example.ru", "secret3", "Вера", "Зайцева");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    int gleb = rule.server.addUser("gleb@example.ru", "secret4", "Глеб", "Воронов");
    rule.server.addContact(anna, vera, 0);
    rule.server.addContact(anna, boris, 0);
    rule.server.addContact(anna, gleb, 0);
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // Waits for all three contacts, since the marks and the add-mark dialog refer to them.
    ServerRule.waitFor(() -> ChatFactory.getAll(Element.USER).size() == 3);
    // Mark values are the flag and the text joined by ';': Vera gets flag 2 and Boris flag 1, so
    // only these two are listed.
    AttentionOnPanel.marks().setProperty(String.valueOf(vera), "2;договор");
    AttentionOnPanel.marks().setProperty(String.valueOf(boris), "1;встреча по договору");
    // Boris's reminder is one hour ahead, in Unix seconds.
    ReminderController.store().setProperty(String.valueOf(boris), String.valueOf(System.currentTimeMillis() / 1000 + 3600));

    AttentionOnActivity screen = open(opened, AttentionOnActivity.class, openFromMainMenu(opened, "Пометки"));
    ListView list = screen.findViewById(R.id.otherUserMarksListView);
    assertEquals(2, list.getAdapter().getCount());
    ((Spinner) screen.findViewById(R.id.otherUserMarksColorFilter)).setSelection(2); // important
    // Idling the main looper runs the filtering posted by the spinner change.
    ShadowLooper.idleMainLooper();
    assertEquals(1, list.getAdapter().getCount());
    ((Spinner) screen.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(1); // with a reminder
    ShadowLooper.idleMainLooper();
    // The color filter keeps Vera, who has no reminder, so adding the reminder filter empties the
    // list and the no-marks view shows.
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.otherUserMarksNoMarksScrollView).getVisibility());
    ((Spinner) screen.findViewById(R.id.otherUserMarksColorFilter)).setSelection(0);
    ((Spinner) screen.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(0);
    ShadowLooper.idleMainLooper();

    screen.findViewById(R.id.otherUserMarksSearchBtnDefault).performClick();
    ((EditText) screen.findViewById(R.id.otherUserMarksSearchText)).setText("договор");
    screen.findViewById(R.id.otherUserMarksSearchBtn).performClick();
    TextView found = screen.findViewById(R.id.otherUserMarksSearchNavigationText);
    // Both marks contain "договор", so the search counter starts at the first of two hits.
    assertEquals("1 из 2", found.getText().toString());
    screen.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
    assertEquals("2 из 2", found.getText().toString());
    screen.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn).performClick();
    assertEquals("1 из 2", found.getText().toString());

    screen.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
    AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
    // Gleb is the only contact without a mark, so the dialog lists just him.
    assertEquals(1, choose.getListView().getCount()); // Глеб, the one without a mark
    shadowOf(choose.getListView()).performItemClick(0);
    Intent mark = shadowOf(screen).getNextStartedActivity();
    assertEquals(OneAttOnActivity.class.getName(), mark.getComponent().getClassName());
    // Choosing him opens the single-mark screen with his user id.
    assertEquals(gleb, mark.getIntExtra("objectID", 0));

    BaseActivity.ELEMENT_SCREENS.put(Element.USER, Activity.class); // as the element screen's area registers itself
    // The entry in the static map is removed in finally so later tests do not see it.
    try {
      shadowOf(list).performItemClick(0);
      // Clicking a row opens the element screen with the row's adapter item id as element_id.
      assertEquals(list.getAdapter().getItemId(0), shadowOf(screen).getNextStartedActivity().getIntExtra("element_id", 0));
    } finally {
      BaseActivity.ELEMENT_SCREENS.remove(Element.USER);
    }
  }
}
