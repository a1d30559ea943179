/*
 * Tests of GlobalSearchActivity, reached through the launcher's main menu. open() adds two users
 * and a contact group, signs in, opens MainMenuActivity from the options item and clicks "Поиск".
 * It then passes the menu's result back to the launcher and builds the search screen from the
 * intent the launcher starts. The helpers work on the page the ViewPager2 currently shows. find
 * types a query, presses the button and waits for rows or the empty view. tapRow builds the screen
 * a row starts and stores its controller in opened for tearDown, and tab switches pages. Users and
 * channels added after open() are still found, while marks need a sync first.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.element.GlobalSearchController;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** "Поиск", from the main menu of the launcher: four pages, each asking the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> launcher;
  private ActivityController<GlobalSearchActivity> search;
  private final List<ActivityController<?>> opened = new ArrayList<>();
  /**
   * Set by open(), which each test calls first.
   */
  private int anna, boris;

  @After
  public void tearDown() {
    // Closes the screens opened from result rows first, then the search screen, then the launcher.
    AttentionOnActivityTest.close(opened);
    search.pause().stop().destroy();
    launcher.pause().stop().destroy();
  }

  private GlobalSearchActivity open() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    rule.server.addContact(anna, boris, rule.server.addGroup(anna, "Друзья"));
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ContactsMainMenuActivity a = launcher.get();
    Shadows.shadowOf(a).clickMenuItem(R.id.mainMenuOpen);
    // The main menu is started for a result, so it is built by hand from the recorded intent.
    ShadowActivity.IntentForResult forMenu = Shadows.shadowOf(a).getNextStartedActivityForResult();
    MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, forMenu.intent).setup().get();
    ListView entries = menu.findViewById(R.id.mainMenuList);
    int index = -1;
    for (int i = 0; i < entries.getAdapter().getCount(); i++)
      if ("Поиск".equals(entries.getAdapter().getItem(i)))
        index = i;
    // The last entry whose item equals "Поиск" is clicked, and its position is passed both as
    // position and as id.
    entries.performItemClick(null, index, index);
    // Robolectric does not deliver results between activities built by hand. The menu's result
    // intent is handed to the launcher directly, and the launcher then starts the search screen.
    Shadows.shadowOf(a).receiveResult(forMenu.intent, Activity.RESULT_OK, Shadows.shadowOf(menu).getResultIntent());
    Intent next = Shadows.shadowOf(a).getNextStartedActivity();
    search = Robolectric.buildActivity(GlobalSearchActivity.class, next).setup();
    ShadowLooper.idleMainLooper();
    return search.get();
  }

  private static View page(GlobalSearchActivity s) {
    int current = ((ViewPager2) s.findViewById(R.id.globalSearchViewPager)).getCurrentItem();
    // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, and here the
    // current position is used as that id.
    return s.getSupportFragmentManager().findFragmentByTag("f" + current).getView();
  }

  /** Types text into the current page and waits for the answer; returns the result rows. */
  private static List<String> find(GlobalSearchActivity s, String text) {
    View page = page(s);
    ListView list = page.findViewById(R.id.searchFragmentList);
    ((EditText) page.findViewById(R.id.searchFragmentQuery)).setText(text);
    page.findViewById(R.id.searchFragmentButton).performClick();
    // The wait ends on either non-empty results or the visible empty view, so a query with no
    // match returns an empty list instead of timing out.
    ServerRule.waitFor(() -> list.getAdapter().getCount() > 0
        || page.findViewById(R.id.searchFragmentEmpty).getVisibility() == View.VISIBLE);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      rows.add(String.valueOf(list.getAdapter().getItem(i)));
    return rows;
  }

  /** Taps the current page's row i: the screen it opens. */
  private <T extends Activity> T tapRow(GlobalSearchActivity s, int i, Class<T> screen) {
    ListView list = page(s).findViewById(R.id.searchFragmentList);
    // The row view built from the adapter is passed as the clicked view, with the index as both
    // position and id.
    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    Intent next = Shadows.shadowOf(s).getNextStartedActivity();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    // AttentionOnActivityTest.open builds the started screen and records its controller in opened.
    T opened = AttentionOnActivityTest.open(this.opened, screen, next);
    ShadowLooper.idleMainLooper();
    return opened;
  }

  private static void tab(GlobalSearchActivity s, int i) {
    TabLayout tabs = s.findViewById(R.id.globalSearchTabLayout);
    tabs.getTabAt(i).select();
    ShadowLooper.idleMainLooper();
  }

  private static String subtitle(GlobalSearchActivity s) {
    return ((TextView) s.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString();
  }

  @Test
  public void peopleAndOrganisationsAreFound() {
    GlobalSearchActivity s = open();
    rule.server.addUser("vera@example.ru", "secret3", "Вера", "Орлова");
    // The new user and the channel are added only after sign-in.
    rule.server.forums().setType(rule.server.addChannel("Орловский завод", boris), 4);
    assertEquals(GlobalSearchController.defaultElementsLabel, subtitle(s));
    // The query matches the new user and the channel, but not the signed-in user, whose last name
    // also matches.
    assertEquals(List.of("Вера Орлова", "Орловский завод"), find(s, "орлов"));
    // a user not in the contacts opens on his screen too, as no contact
    OtherUserActivity vera = tapRow(s, 0, OtherUserActivity.class);
    assertEquals("Вера Орлова", OneElementActivityTest.header(vera).getText().toString());
    assertEquals("Нет в контактах", OtherUserActivityTest.text(vera, R.id.userInfoGroup));
    // an organisation or community found opens on its screen
    assertEquals("Орловский завод", OneElementActivityTest.header(tapRow(s, 1, OneElementActivity.class)).getText().toString());
    // A query with no match gives no rows and shows the empty view.
    assertEquals(List.of(), find(s, "нет такого"));
    assertEquals(View.VISIBLE, page(s).findViewById(R.id.searchFragmentEmpty).getVisibility());
    // a contact found opens on his screen
    assertEquals(List.of("Борис Лебедев"), find(s, "лебед"));
    assertEquals("Борис Лебедев", OneElementActivityTest.header(tapRow(s, 0, OtherUserActivity.class)).getText().toString());
  }

  @Test
  public void messagesChannelsAndMarksEachOnTheirTab() throws Exception {
    GlobalSearchActivity s = open();
    int news = rule.server.addChannel("Новости", boris);
    rule.server.forums().setType(rule.server.addChannel("Новостной клуб", boris), 4);
    rule.server.joinChannel(news, anna);
    rule.server.forums().post(news, boris, "", "Ярмарка в субботу", false, 1_700_000_000L);
    int mark = rule.server.marks().addMark(anna, 2, boris, "спросить про ярмарку", 0);
    // The other user's mark also contains "ярмарка", but it is not in the results below.
    rule.server.marks().addMark(boris, 2, anna, "ярмарка чужая", 0);
    account.AccountType.sync(s, "test");
    // Marks are searched from the local store, so the test syncs and waits until the signed-in
    // user's mark is stored.
    ServerRule.waitFor(() -> app.favorites.FavoriteStore.findMark(anna, mark) != null);

    tab(s, 1);
    assertEquals("В переписках", subtitle(s));
    assertEquals(List.of("Новости: Ярмарка в субботу"), find(s, "ярмарк"));
    OneElementActivity channel = tapRow(s, 0, OneElementActivity.class);
    assertEquals("Новости", OneElementActivityTest.header(channel).getText().toString());
    // A message found opens its channel on the "feed_tab" tab.
    assertEquals("feed_tab", OneElementActivityTest.shownTab(channel));
    tab(s, 2);
    assertEquals("В каналах", subtitle(s));
    assertEquals(List.of("Новости", "Новостной клуб"), find(s, "новост"));
    // a community the user does not hold opens too
    assertEquals("Новостной клуб", OneElementActivityTest.header(tapRow(s, 1, OneElementActivity.class)).getText().toString());
    tab(s, 3);
    assertEquals("В пометках", subtitle(s));
    assertEquals(List.of("Борис Лебедев: спросить про ярмарку"), find(s, "ярмарк"));
    MarkEditActivity editor = tapRow(s, 0, MarkEditActivity.class);
    assertEquals("спросить про ярмарку", ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).getText().toString());
  }

  @Test
  public void aMessageFoundOlderThanTheFirstPageIsShownWhenItsChannelOpens() {
    GlobalSearchActivity s = open();
    int news = rule.server.addChannel("Новости", boris);
    rule.server.joinChannel(news, anna);
    rule.server.forums().post(news, boris, "", "Ярмарка в субботу", false, 1_700_000_000L);
    // The found message is followed by 24 newer messages. The channel must load all 25 and stand
    // at position 0, with the found message in view.
    for (int i = 1; i <= 24; i++)
      rule.server.forums().post(news, boris, "", "сообщение " + i, false, 1_700_000_000L + i * 60);
    tab(s, 1);
    assertEquals(List.of("Новости: Ярмарка в субботу"), find(s, "ярмарк"));
    OneElementActivity channel = tapRow(s, 0, OneElementActivity.class);
    ListView list = channel.findViewById(R.id.forumMessagesListView);
    // the earlier page is loaded and the list stands at the message found
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 25 && list.getFirstVisiblePosition() == 0);
    View first = list.getChildAt(0);
    // The last visible position being below 24 shows the list is not scrolled to the newest
    // message.
    assertTrue(first.isShown() && list.getLastVisiblePosition() < 24);
    assertTrue(((TextView) first.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().contains("Ярмарка"));
  }

  @Test
  public void backReturnsToThePreviousTabsAndStateSurvivesRecreation() {
    GlobalSearchActivity s = open();
    tab(s, 2);
    tab(s, 3);
    find(s, "ярмарк");
    // Before recreate the pages 0, 2 and 3 were visited, and the query was typed on page 3. After
    // it, page 3, its subtitle and the query are restored, and Back steps 3, 2, 0 before it
    // finishes.
    search.recreate();
    // recreate makes a new activity instance, so the local reference is replaced.
    s = search.get();
    ShadowLooper.idleMainLooper();
    ViewPager2 pager = s.findViewById(R.id.globalSearchViewPager);
    assertEquals(3, pager.getCurrentItem());
    assertEquals("В пометках", subtitle(s));
    assertEquals("ярмарк", ((EditText) page(s).findViewById(R.id.searchFragmentQuery)).getText().toString());

    s.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals(2, pager.getCurrentItem());
    s.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals(0, pager.getCurrentItem());
    assertFalse(s.isFinishing());
    s.onBackPressed();
    assertTrue(s.isFinishing());
  }
}
