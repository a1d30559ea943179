/*
 * Tests of the forums tab that lists the user's channels, plus static helpers shared by the other
 * test classes. launch clears the app's cached elements and user, saves an account and syncs with
 * the test server. It waits for the user and then builds ContactsMainMenuActivity on the forums
 * tab. row lays the list out and finds an attached child by its title. pick and menu read the
 * popup from PopupMenus.getCurrent(), taking the second child of each entry as its caption. Tests
 * add server data before openForums, because later changes reach the app only through another
 * sync.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import counter.CounterUtil;
import app.animation.PopupMenus;
import app.contacts.ForumFragment;
import model.ChatFactory;

@RunWith(RobolectricTestRunner.class)
public class ForumsFragmentTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> controller;
  int anna;
  int boris;

  /** Anna signs in and syncs; the launcher opens on the forums tab. */
  ContactsMainMenuActivity openForums() {
    controller = launch("anna@example.ru", "secret1");
    return controller.get();
  }

  /** The user signs in and syncs; the launcher opens on the forums tab. */
  static ActivityController<ContactsMainMenuActivity> launch(String email, String password) {
    // Clearing the cached elements and chat list keeps an earlier launch's user from satisfying
    // the wait below, so the wait only ends on this sync's user.
    CounterUtil.loadedElements.clear();
    ChatFactory.replaceAll(null, new ArrayList<>());
    BaseActivity.saveAccount(true, email, password, 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.FORUMS);
    ActivityController<ContactsMainMenuActivity> controller =
        Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
    // Runs the work that setup posted to the main looper, so the tab's list is filled before the
    // test reads it.
    ShadowLooper.idleMainLooper();
    return controller;
  }

  void users() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
  }

  @After
  public void tearDown() {
    DialogActivity.closeDialog();
    // controller stays null when a test never opened the screen.
    if (controller != null)
      controller.pause().stop().destroy();
  }

  /**
   * Reads the titles in adapter order, building each row from the adapter, so rows off screen are
   * included.
   */
  static List<String> titles(ContactsMainMenuActivity a) {
    ListView list = a.findViewById(R.id.forumsListView);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      titles.add(((TextView) row.findViewById(R.id.forumOneItemTitle)).getText().toString());
    }
    return titles;
  }

  /**
   * Unlike titles, this returns a child that is attached to the laid-out list, so clicks reach its
   * listeners. Only rows that fit in the 2000-pixel height are searched.
   */
  static View row(ContactsMainMenuActivity a, String title) {
    ListView list = a.findViewById(R.id.forumsListView);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (title.equals(((TextView) row.findViewById(R.id.forumOneItemTitle)).getText().toString()))
        return row;
    }
    throw new AssertionError("no row " + title);
  }

  /** Taps the entry of the open popup menu. */
  static void pick(String caption) {
    PopupWindow popup = PopupMenus.getCurrent();
    assertNotNull("no menu open", popup);
    ViewGroup list = (ViewGroup) popup.getContentView();
    for (int i = 0; i < list.getChildCount(); i++) {
      ViewGroup item = (ViewGroup) list.getChildAt(i);
      // Each entry's caption is its child at index 1; the first entry whose caption matches
      // exactly is clicked.
      if (caption.equals(((TextView) item.getChildAt(1)).getText().toString())) {
        item.performClick();
        return;
      }
    }
    throw new AssertionError("no menu entry " + caption);
  }

  static List<String> menu() {
    // No null check is made here, so this is called only while a popup is open.
    ViewGroup list = (ViewGroup) PopupMenus.getCurrent().getContentView();
    List<String> captions = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++)
      captions.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
    return captions;
  }

  @Test
  public void theTabListsTheChannelsByActivityOrInTheManualOrderKept() {
    users();
    int news = rule.server.addChannel("Новости", anna);
    int sport = rule.server.addChannel("Спорт", boris);
    rule.server.forums().subscribe(sport, anna);
    int club = rule.server.addChannel("Клуб", boris);
    rule.server.joinChannel(club, anna);
    // The timestamps 1000 and 2000 give the club a later activity than the news channel, which
    // puts it above that channel.
    rule.server.forums().post(news, anna, "", "старое", false, 1000);
    rule.server.forums().post(club, boris, "", "новое", false, 2000);
    ContactsMainMenuActivity a = openForums();
    // subscribed channels first, then the others, the latest activity on top
    assertEquals(List.of("Спорт", "Клуб", "Новости"), titles(a));

    // the options of the bar the user sees: the manual order, unchecked, is chosen
    android.view.Menu options = ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    assertFalse(options.findItem(R.id.action_forums_manual_order).isChecked());
    // Checking the manual-order option and moving the news channel to the top reorders the list.
    // Destroying the screen and launching again shows that the order is kept.
    options.performIdentifierAction(R.id.action_forums_manual_order, 0);
    assertTrue(options.findItem(R.id.action_forums_manual_order).isChecked());
    row(a, "Новости").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    pick("Переместить в списке");
    pick("В начало списка");
    assertEquals("Новости", titles(a).get(0));

    controller.pause().stop().destroy();
    a = openForums();
    assertEquals("Новости", titles(a).get(0));
  }

  @Test
  public void aChannelOpensItsMessagesUnlessItsFeedIsOff() {
    users();
    int news = rule.server.addChannel("Новости", anna);
    int closed = rule.server.addChannel("Закрытый", anna);
    rule.server.forums().setFeedEnabled(closed, false);
    rule.server.forums().post(news, anna, "Привет", "первое сообщение", false, 1000);
    ContactsMainMenuActivity a = openForums();

    row(a, "Закрытый").performClick();
    // A channel whose feed is disabled on the server only shows this toast.
    assertEquals("Канал не доступен", ShadowToast.getTextOfLatestToast());

    row(a, "Новости").performClick();
    ShadowLooper.idleMainLooper();
    // The opened channel's fragment is looked up by the tag "forum".
    ForumFragment forum = (ForumFragment) a.getSupportFragmentManager().findFragmentByTag("forum");
    assertNotNull(forum);
    ServerRule.waitFor(() -> ((ListView) a.findViewById(R.id.forumMessagesListView)).getAdapter().getCount() == 1);

    // another tab and back: the channel closed with its tab, the list shows and Back leaves
    com.google.android.material.tabs.TabLayout tabs = a.findViewById(R.id.mainMenuTabs);
    tabs.getTabAt(0).select();
    ShadowLooper.idleMainLooper();
    for (int i = 0; i < tabs.getTabCount(); i++)
      if (ContactsMainMenuActivity.FORUMS.equals(tabs.getTabAt(i).getTag()))
        tabs.getTabAt(i).select();
    ShadowLooper.idleMainLooper();
    // After switching to tab 0 and back, the channel list is shown instead of the channel. Back
    // then finishes the activity.
    assertTrue(a.findViewById(R.id.forumsListView).isShown());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void pinningPutsAChannelOnTop() {
    users();
    int news = rule.server.addChannel("Новости", anna);
    rule.server.addChannel("Спорт", anna);
    rule.server.forums().post(news, anna, "", "текст", false, 1000);
    ContactsMainMenuActivity a = openForums();
    assertEquals("Новости", titles(a).get(0));

    row(a, "Спорт").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    pick("Закрепить");
    // The pin icon shows at once. The move to the top is checked only after the activity handles a
    // message whose what is 76.
    assertEquals(View.VISIBLE, row(a, "Спорт").findViewById(R.id.forumOneItemPinnedImage).getVisibility());
    a.handleMessage(android.os.Message.obtain(null, 76));
    assertEquals("Спорт", titles(a).get(0));
    row(a, "Спорт").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    assertTrue(menu().contains("Открепить"));
  }

  @Test
  public void markingAllReadClearsTheCounterOnTheServerToo() {
    users();
    int club = rule.server.addChannel("Клуб", boris);
    rule.server.joinChannel(club, anna);
    rule.server.forums().post(club, boris, "", "новое", true, 1000);
    ContactsMainMenuActivity a = openForums();
    TextView counter = row(a, "Клуб").findViewById(R.id.forumOneItemCounter);
    // The counter reads "1 (!1)" for the single message the other user posted.
    assertEquals("1 (!1)", counter.getText().toString());

    row(a, "Клуб").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    pick("Отметить всё прочитанным");
    assertEquals(View.GONE, row(a, "Клуб").findViewById(R.id.forumOneItemCounter).getVisibility());
    // settle lets the read request reach the server before the relaunch. The new sync then shows
    // the counter hidden only if the server cleared it too.
    ServerRule.settle();
    controller.pause().stop().destroy();
    a = openForums();
    assertEquals(View.GONE, row(a, "Клуб").findViewById(R.id.forumOneItemCounter).getVisibility());
  }

  @Test
  public void joiningACommunityShowsTheServersNotice() {
    users();
    int club = rule.server.addChannel("Клуб", boris);
    rule.server.forums().setType(club, 4);
    rule.server.forums().subscribe(club, anna);
    ContactsMainMenuActivity a = openForums();
    // the community's messages were looked at first
    row(a, "Клуб").performClick();
    ShadowLooper.idleMainLooper();
    a.onBackPressed();
    ShadowLooper.idleMainLooper();

    row(a, "Клуб").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    pick("Вступить");
    Dialog confirm = ShadowDialog.getLatestDialog();
    // The confirmation dialog names the channel, and its OK button sends the join. The test then
    // expects the success toast and the signed-in user among the server's members.
    assertEquals("Клуб", ((TextView) confirm.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText)).getText().toString());
    confirm.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
    ServerRule.waitFor(() -> "Вступление прошло успешно".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(rule.server.forums().members(club).contains(anna));
    // the app knows it: the menu offers leaving, and unsubscribing keeps the membership
    ServerRule.waitFor(() -> ChatFactory.getUser().isJoined(4, club));
    row(a, "Клуб").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    assertTrue(menu().contains("Покинуть"));
    pick("Отписаться от канала");
    ShadowLooper.idleMainLooper();
    // The dialog's view with id 2 confirms the unsubscribe. The server drops the subscription, but
    // the membership stays.
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    ServerRule.waitFor(() -> !rule.server.forums().isSubscribed(club, anna));
    assertTrue(rule.server.forums().members(club).contains(anna));
  }

  @Test
  public void unsubscribingAsksFirstThenTheServerDropsTheChannel() {
    users();
    int sport = rule.server.addChannel("Спорт", boris);
    rule.server.forums().subscribe(sport, anna);
    ContactsMainMenuActivity a = openForums();

    row(a, "Спорт").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    pick("Отписаться от канала");
    ShadowLooper.idleMainLooper();
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(2).performClick();
    ServerRule.waitFor(() -> !rule.server.forums().isSubscribed(sport, anna));
    // Once the server drops the only subscription, the list empties after the app updates.
    ServerRule.waitFor(() -> titles(a).isEmpty());
  }

  @Test
  public void anEmptyTabOffersTheMainMenu() {
    users();
    ContactsMainMenuActivity a = openForums();
    // With no channels the empty-state layout is shown, and its add text starts MainMenuActivity.
    assertEquals(View.VISIBLE, a.findViewById(R.id.forumsNoForumsLayout).getVisibility());
    a.findViewById(R.id.forumsNoForumsAddForumText).performClick();
    Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
    assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
  }
}
