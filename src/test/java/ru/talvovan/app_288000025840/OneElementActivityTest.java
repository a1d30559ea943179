/*
 * Checks the element screen for a channel, a community and a contact group. Most tests run through
 * `openChannelInfo`: it builds a channel with one unread message, launches the launcher as anna,
 * opens the channel through the forums row's "Информация" item, and keeps both controllers in
 * fields for `tearDown`. The static helpers drive the screen the way a user does: tap tabs by id,
 * rebuild and read the options menu, click options. They idle the main looper after each action,
 * so the state the assertions read is settled. Options are addressed by their numeric ids.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.animation.Prefs;
import app.contacts.ElementInfoFragment;
import app.contacts.ForumFragment;
import app.contacts.OneElementMarksFragment;
import counter.ComplexScheme;
import counter.CounterUtil;
import counters.ServiceCheck;
import model.ChatFactory;
import model.Element;

/** The element screen: a channel or a contact group opened from the launcher, its tabs and options. */
@RunWith(RobolectricTestRunner.class)
public class OneElementActivityTest {
  /**
   * Gives each test a fresh fake server with the users, channels and posts it needs.
   */
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Set by each test that launches, so `tearDown` destroys only what was created.
   */
  private ActivityController<ContactsMainMenuActivity> launcher;
  private ActivityController<OneElementActivity> screen;
  /**
   * Anna's user id on the server, set when a test creates her.
   */
  int anna;
  /**
   * The channel id set by `openChannelInfo`; tests that build their own element leave it unset.
   */
  int news;

  @After
  public void tearDown() {
    // Closes any dialog left open, for example by the read-tracking or folder options.
    DialogActivity.closeDialog();
    if (screen != null)
      screen.pause().stop().destroy();
    if (launcher != null)
      launcher.pause().stop().destroy();
  }

  /** Anna's channel "Новости" (with a message she has not read) opened from the forums tab's menu. */
  OneElementActivity openChannelInfo() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    news = rule.server.addChannel("Новости", boris);
    rule.server.joinChannel(news, anna);
    rule.server.forums().post(news, boris, "", "привет", false, 1_700_000_000L);
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ContactsMainMenuActivity a = launcher.get();
    ForumsFragmentTest.row(a, "Новости").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    ForumsFragmentTest.pick("Информация");
    // "Информация" starts the element screen; its intent is passed on to `open`.
    return open(Shadows.shadowOf(a).getNextStartedActivity());
  }

  OneElementActivity open(Intent intent) {
    // Fails early if the menu started a screen other than the element screen.
    assertEquals(OneElementActivity.class.getName(), intent.getComponent().getClassName());
    screen = Robolectric.buildActivity(OneElementActivity.class, intent).setup();
    // Runs the work the screen posted while opening, so tab, fragment and header are in place when
    // it is returned.
    ShadowLooper.idleMainLooper();
    return screen.get();
  }

  /** The header's name where the user sees it: in the action bar, attached to the window, shown and not squeezed out. */
  static TextView header(BaseActivity a) {
    TextView name = a.getWindow().getDecorView().findViewById(R.id.AppBarUserName);
    // Width above zero checks that the name is not squeezed out of the action bar, which a mere
    // visibility check would miss.
    assertTrue(name != null && name.isAttachedToWindow() && name.isShown() && name.getWidth() > 0);
    return name;
  }

  static String shownTab(OneElementActivity a) {
    // Reads the tab the screen's controller reports as current, not the tab the TabLayout marks as
    // selected.
    return a.elementController.getCurrentTabId();
  }

  static void tapTab(OneElementActivity a, String tabId) {
    TabLayout tabs = a.findViewById(R.id.activityOneElementPagerTabLayout);
    // Tab ids map to positions in this fixed order, so "marks_tab" is tab 2; an id not in the list
    // gives -1 and `getTabAt` fails.
    int i = java.util.Arrays.asList("messages_tab", "feed_tab", "marks_tab", "info_tab").indexOf(tabId);
    // The click goes to the tab's custom view, as a user's tap would.
    tabs.getTabAt(i).getCustomView().performClick();
    ShadowLooper.idleMainLooper();
  }

  static Menu menu(OneElementActivity a) {
    // The menu is rebuilt first, so it reflects the current tab and state.
    a.invalidateOptionsMenu();
    ShadowLooper.idleMainLooper();
    return Shadows.shadowOf(a).getOptionsMenu();
  }

  static void option(OneElementActivity a, int id) {
    // Asserting the item is present first gives a clear failure message, instead of a click on an
    // option the menu does not offer.
    assertNotNull("option " + id + " not shown", menu(a).findItem(id));
    Shadows.shadowOf(a).clickMenuItem(id);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void aChannelOpensOnItsInfoWithItsHeaderAndTabs() {
    OneElementActivity a = openChannelInfo();
    TabLayout tabs = a.findViewById(R.id.activityOneElementPagerTabLayout);
    // messages (shown, not a page), channel, marks, info; no files without the files feature
    assertEquals(4, tabs.getTabCount());
    assertFalse(tabs.getTabAt(0).getCustomView().isEnabled());
    // Opened from "Информация", the screen starts on the info tab.
    assertEquals("info_tab", shownTab(a));
    assertTrue(a.elementController.getCurrentFragment() instanceof ElementInfoFragment);
    assertEquals("Новости", header(a).getText().toString());
    // The member count loads asynchronously, so the test waits for it to fill in before reading.
    ServerRule.waitFor(() -> a.findViewById(R.id.elementInfoMembers) != null
        && ((TextView) a.findViewById(R.id.elementInfoMembers)).getText().length() > 0);
    assertEquals("Канал", ((TextView) a.findViewById(R.id.elementInfoKind)).getText().toString());
    // Two members: boris, who owns the channel, and anna, who joined it.
    assertEquals("Участников: 2", ((TextView) a.findViewById(R.id.elementInfoMembers)).getText().toString());
  }

  @Test
  public void tabsSwitchTheHeaderLeadsToInfoAndBackWalksTheTabHistory() {
    // History: the screen opens on info, then feed, marks, and the header tap leads back to info.
    OneElementActivity a = openChannelInfo();
    tapTab(a, "feed_tab");
    assertEquals("feed_tab", shownTab(a));
    assertTrue(a.elementController.getCurrentFragment() instanceof ForumFragment);
    tapTab(a, "marks_tab");
    assertEquals("marks_tab", shownTab(a));
    header(a).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("info_tab", shownTab(a));

    // Each Back returns to the previous tab: marks, then feed.
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals("marks_tab", shownTab(a));
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals("feed_tab", shownTab(a));
    // The third Back returns to info, where the screen opened, and the fourth finishes the screen.
    a.onBackPressed();
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(a.isFinishing());
  }

  /** Each tab shows its icon, and the tab shown selected is the page shown: on opening and after each tap. */
  @Test
  public void everyTabShowsItsIconAndTheSelectedTabIsThePageShown() {
    OneElementActivity a = openChannelInfo();
    TabLayout tabs = a.findViewById(R.id.activityOneElementPagerTabLayout);
    java.util.List<String> ids = java.util.Arrays.asList("messages_tab", "feed_tab", "marks_tab", "info_tab");
    // On opening, the selected tab position must match the page the controller shows.
    assertEquals(ids.indexOf(shownTab(a)), tabs.getSelectedTabPosition());
    for (String tab : new String[] {"feed_tab", "marks_tab", "info_tab"}) {
      tapTab(a, tab);
      assertEquals(tab, shownTab(a));
      assertEquals(ids.indexOf(tab), tabs.getSelectedTabPosition());
      // Every tab's icon is checked after each tap, not only the tapped one.
      for (int i = 0; i < tabs.getTabCount(); i++) {
        android.widget.ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.tabWithNumberIndicatorImg);
        assertTrue("tab " + i + "'s icon", icon.isShown() && icon.getDrawable() != null);
      }
    }
  }

  @Test
  public void theChannelOptionsSubscribeTrackReadingAndMarkAllRead() {
    OneElementActivity a = openChannelInfo();
    // the channel's options show on its channel tab only
    assertEquals(null, menu(a).findItem(10025));
    tapTab(a, "feed_tab");
    assertEquals("Подписаться на канал", menu(a).findItem(10023).getTitle().toString());
    // 10023 toggles the subscription: after it, the server and the local element both show anna
    // subscribed, and the title reads unsubscribe.
    option(a, 10023);
    Element channel = ChatFactory.findElement(1, news);
    ServerRule.waitFor(() -> ServiceCheck.isSubscribed(channel));
    assertTrue(rule.server.forums().isSubscribed(news, anna));
    assertEquals("Отписаться от канала", menu(a).findItem(10023).getTitle().toString());

    // read tracking asks first; "remember" stops the question for the next time
    option(a, 10024);
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((CheckBox) dialog.findViewById(R.id.globalDialogDoNotShowAgainCheckbox)).performClick();
    dialog.findViewById(2).performClick();
    assertTrue(ComplexScheme.isEnabled(channel));
    assertFalse(Prefs.getBoolean("element_settings", "show_complex_scheme_dialog", true, true));
    // With the preference cleared, 10024 asks nothing and turns tracking off again.
    option(a, 10024);
    assertFalse(ComplexScheme.isEnabled(channel));

    // 10025 clears the unread count locally and on the server, then drops out of the menu, since
    // nothing is left to mark.
    option(a, 10025);
    assertEquals(0, CounterUtil.getUnread(channel));
    ServerRule.waitFor(() -> rule.server.element.unread(anna, news) == 0);
    assertEquals(null, menu(a).findItem(10025));
  }

  /** The title of option id in the menu as the screen last built it (null: not offered). */
  static String shown(OneElementActivity a, int id) {
    // Unlike `menu`, this does not invalidate the menu; it reads the menu as the screen rebuilt it
    // on its own after an action.
    ShadowLooper.idleMainLooper();
    android.view.MenuItem item = Shadows.shadowOf(a).getOptionsMenu().findItem(id);
    return item == null ? null : item.getTitle().toString();
  }

  @Test
  public void theOptionsFollowTheTabAndTheActionsAndTheTabsShowTheNewState() {
    OneElementActivity a = openChannelInfo();
    tapTab(a, "feed_tab");
    assertEquals("Подписаться на канал", shown(a, 10023));
    Shadows.shadowOf(a).clickMenuItem(10023);
    // Waits for the screen itself to rebuild its menu with the new title once the subscription is
    // stored.
    ServerRule.waitFor(() -> "Отписаться от канала".equals(shown(a, 10023)));
    TabLayout tabs = a.findViewById(R.id.activityOneElementPagerTabLayout);
    // The channel tab (position 1) shows its number badge while the channel has the unread message
    // posted in `openChannelInfo`.
    View badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.tabWithNumberRelativeLayout);
    assertTrue(badge.isShown());
    Shadows.shadowOf(a).clickMenuItem(10025);
    ShadowLooper.idleMainLooper();
    // Marking everything read must hide the badge without a tab switch.
    assertFalse(badge.isShown());
    tapTab(a, "info_tab");
    ServerRule.waitFor(() -> "Вы подписаны на канал".equals(((TextView) a.findViewById(R.id.elementInfoState)).getText().toString()));
  }

  @Test
  public void aCommunityOpensFromTheForumsTabAndUnsubscribingThereKeepsTheMembership() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    int club = rule.server.addChannel("Клуб", boris);
    // Type 4 makes "Клуб" a community; anna is only subscribed, not a member.
    rule.server.forums().setType(club, 4);
    rule.server.forums().subscribe(club, anna);
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ForumsFragmentTest.row(launcher.get(), "Клуб").findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
    ForumsFragmentTest.pick("Информация");
    OneElementActivity a = open(Shadows.shadowOf(launcher.get()).getNextStartedActivity());
    // Opening a community that anna only subscribes to must still show its info, not close the
    // screen.
    assertFalse(a.isFinishing());
    assertTrue(a.findViewById(R.id.elementInfoName).isShown());
    assertEquals("Клуб", ((TextView) a.actionBarContainer.findViewById(R.id.AppBarUserName)).getText().toString());

    // joined meanwhile (elsewhere), and the app synced: unsubscribing here keeps the membership
    rule.server.joinChannel(club, anna);
    account.AccountType.sync(a, "test");
    ServerRule.waitFor(() -> ChatFactory.getUser().isJoined(Element.COMMUNITY, club));
    tapTab(a, "feed_tab");
    option(a, 10023);
    ServerRule.waitFor(() -> !rule.server.forums().isSubscribed(club, anna));
    // Unsubscribing removes only the subscription; anna stays among the club's members.
    assertTrue(rule.server.forums().members(club).contains(anna));
  }

  @Test
  public void theTabOptionsSwitchTabsAndTheMarksTabMakesAFolder() {
    OneElementActivity a = openChannelInfo();
    Menu menu = menu(a);
    // 10031 is checked because the screen opened on the info tab; 10026 is not offered there.
    assertTrue(menu.findItem(10031).isChecked());
    assertNotNull(menu.findItem(10028));
    assertEquals(null, menu.findItem(10026));
    option(a, 10028);
    assertEquals("feed_tab", shownTab(a));
    // On the channel tab, the object link is the server's base URL with "page/feed/1:" and the
    // channel id.
    assertEquals(rule.server.baseUrl() + "page/feed/1:" + news, a.getCurrentObjectLink());
    option(a, 10030);
    assertTrue(a.elementController.getCurrentFragment() instanceof OneElementMarksFragment);
    // 10026 is offered once the marks tab is shown, and opens a dialog.
    option(a, 10026);
    assertNotNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void aGroupAddedAsAServiceGetsItsMoreButton() throws Exception {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int friends = rule.server.addGroup(anna, "Друзья");
    // Adding anna's group "Друзья" as a service is what gives the screen its more button.
    rule.server.element.addService(anna, friends);
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    Element group = ChatFactory.findElement(Element.GROUP, friends);
    // `openElement` with 1 must report that it started a screen, whose intent is opened next.
    assertTrue(launcher.get().openElement(group, 1));
    OneElementActivity a = open(Shadows.shadowOf(launcher.get()).getNextStartedActivity());
    assertEquals("info_tab", shownTab(a));
    View more = a.findViewById(R.id.activityOneElementPagerOpenAppLayout);
    // The more button shows asynchronously, so the test waits for it.
    ServerRule.waitFor(() -> more.getVisibility() == View.VISIBLE);
    assertEquals("Группа контактов", ((TextView) a.findViewById(R.id.elementInfoKind)).getText().toString());
    // 10028, offered for a channel, is absent for a contact group.
    assertEquals(null, menu(a).findItem(10028));
  }
}
