/*
 * Tests ManageForumsActivity, where a signed-in user finds and adds channels owned by others. The
 * first case reaches it from the launcher by clicking the main menu item and building
 * MainMenuActivity from the captured intent. It then clicks the "Добавить канал" entry, passes the
 * menu's result back to the launcher and builds whichever activity the launcher starts next. It
 * searches, checks the empty-result state, clears the search, adds an offered channel and waits
 * for it in the launcher's forums tab. The second case checks that a channel added from search
 * results is gone from the offered list after clearing. Each case must set launcher, because
 * tearDown destroys it.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** "Добавить канал", from the main menu of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ManageForumsActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> launcher;

  @After
  public void tearDown() {
    launcher.pause().stop().destroy();
  }

  /**
   * Builds row i straight from the adapter with no recycled view, so rows that are not laid out on
   * screen can still be read.
   */
  static String title(ListView list, int i) {
    View row = list.getAdapter().getView(i, null, list);
    return ((TextView) row.findViewById(R.id.manageForumsItemTitle)).getText().toString();
  }

  @Test
  public void aFoundChannelIsAddedToTheForumsTab() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    rule.server.addChannel("Новости города", boris);
    rule.server.addChannel("Спорт", boris);
    rule.server.addChannel("Мой", anna);
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ContactsMainMenuActivity a = launcher.get();

    // the main menu's entry
    Shadows.shadowOf(a).clickMenuItem(R.id.mainMenuOpen);
    ShadowActivity.IntentForResult forMenu = Shadows.shadowOf(a).getNextStartedActivityForResult();
    MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, forMenu.intent).setup().get();
    ListView entries = menu.findViewById(R.id.mainMenuList);
    // index stays -1 if the entry is missing, and with several matches the last one wins.
    int index = -1;
    for (int i = 0; i < entries.getAdapter().getCount(); i++)
      if ("Добавить канал".equals(entries.getAdapter().getItem(i)))
        index = i;
    // A null view is passed, so only the list's item click listener runs, with position and id
    // both set to the index.
    entries.performItemClick(null, index, index);
    // Hands the menu's result intent back to the launcher as if MainMenuActivity had finished; the
    // launcher is then expected to start the next screen.
    Shadows.shadowOf(a).receiveResult(forMenu.intent, Activity.RESULT_OK, Shadows.shadowOf(menu).getResultIntent());
    Intent next = Shadows.shadowOf(a).getNextStartedActivity();
    ManageForumsActivity m = Robolectric.buildActivity(ManageForumsActivity.class, next).setup().get();
    assertEquals("Добавить канал", m.getSupportActionBar().getTitle());

    ListView available = m.findViewById(R.id.manageForumsAvailableForumsListView);
    // Only Boris's two channels are offered; Anna's own "Мой" is not, and the last assertion finds
    // it in her forums tab.
    ServerRule.waitFor(() -> available.getAdapter().getCount() == 2);
    ((EditText) m.findViewById(R.id.manageForumsSearchText)).setText("город");
    m.findViewById(R.id.manageForumsBtnSearch).performClick();
    ListView found = m.findViewById(R.id.manageForumsCurrentSearchListView);
    // "город" matches only "Новости города", so the search list must be visible with one row.
    ServerRule.waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1);
    assertEquals("Новости города", title(found, 0));

    ((EditText) m.findViewById(R.id.manageForumsSearchText)).setText("нет такого");
    m.findViewById(R.id.manageForumsBtnSearch).performClick();
    ServerRule.waitFor(() -> found.getAdapter().getCount() == 0);
    // A search with no hits shows the nothing-available layout instead of rows.
    assertEquals(View.VISIBLE, m.findViewById(R.id.manageForumsNothingAvailableLayout).getVisibility());
    m.findViewById(R.id.manageForumsSearchTextClearImage).performClick();
    // Clearing the search text brings back the list of offered channels.
    assertEquals(View.VISIBLE, available.getVisibility());

    // Row 1 of the offered list is added; the waits below show it is "Спорт", the count dropping
    // from 2 to 1.
    available.getAdapter().getView(1, null, available).findViewById(R.id.manageForumsItemAddBtn).performClick();
    ServerRule.waitFor(() -> available.getAdapter().getCount() == 1);
    ServerRule.waitFor(() -> ForumsFragmentTest.titles(a).contains("Спорт"));
    assertTrue(ForumsFragmentTest.titles(a).containsAll(List.of("Мой", "Спорт")));
  }

  @Test
  public void aChannelAddedFromTheSearchIsNoLongerOffered() {
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    rule.server.addChannel("Спорт", rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев"));
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    // Built without an intent; launching with Anna's credentials first puts her session in place.
    ManageForumsActivity m = Robolectric.buildActivity(ManageForumsActivity.class).setup().get();
    ListView available = m.findViewById(R.id.manageForumsAvailableForumsListView);
    ServerRule.waitFor(() -> available.getAdapter().getCount() == 1);
    ((EditText) m.findViewById(R.id.manageForumsSearchText)).setText("спорт");
    m.findViewById(R.id.manageForumsBtnSearch).performClick();
    ListView found = m.findViewById(R.id.manageForumsCurrentSearchListView);
    ServerRule.waitFor(() -> found.getAdapter().getCount() == 1);
    found.getAdapter().getView(0, null, found).findViewById(R.id.manageForumsItemAddBtn).performClick();
    ServerRule.waitFor(() -> found.getAdapter().getCount() == 0);
    m.findViewById(R.id.manageForumsSearchTextClearImage).performClick();
    // The channel added from the search results is not offered again: the offered count goes from
    // 1 to 0.
    assertEquals(0, available.getAdapter().getCount());
  }
}
