/*
 * Exercises OtherUserActivity end to end against the local server from ServerRule. openBoris seeds
 * two users (Anna and Boris) and Anna's two groups, with Boris in "Друзья". It then logs Anna in
 * through the launcher, takes the intent the launcher starts for Boris's info and builds the
 * screen from that intent, so the test owns its lifecycle. Options are reached through
 * menu/option, which rebuild the options menu, or through shown, which reads it as the screen last
 * built it. Server-side effects (groups, complaints, blacklist) and the local ChatFactory cache
 * are polled with ServerRule.waitFor, because these actions finish in the background. The launcher
 * and screen controllers are fields so tearDown can destroy whichever are still open.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.contacts.OtherUserMarksFragment;
import app.contacts.UserInfoFragment;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.utils.AppUtils;

/** The other user's screen: Anna opens her contact Boris from the launcher; his tabs and the contact actions. */
@RunWith(RobolectricTestRunner.class)
public class OtherUserActivityTest {
  /**
   * Gives each test the local server (rule.server) that the users, groups and contacts are seeded
   * into before login.
   */
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> launcher;
  /**
   * Reassigned when a test reopens the screen from another intent; tearDown destroys whichever one
   * is current.
   */
  private ActivityController<OtherUserActivity> screen;
  /**
   * Ids the server returned while openBoris seeded it; tests compare server answers against them.
   */
  int anna;
  int boris;
  int friends;
  int work;

  @After
  public void tearDown() {
    // Closes any dialog DialogActivity still holds, so it cannot show up in the next test.
    DialogActivity.closeDialog();
    // The screen may be null when a test set it to null after destroying it, or when openBoris
    // failed before building it.
    if (screen != null)
      screen.pause().stop().destroy();
    if (launcher != null)
      launcher.pause().stop().destroy();
  }

  /** Boris (in Anna's group "Друзья") opened on his info from the launcher. */
  OtherUserActivity openBoris() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    // Anna owns two groups: Boris starts in "Друзья", and "Работа" is left empty so it can serve
    // as a move or add target.
    friends = rule.server.addGroup(anna, "Друзья");
    work = rule.server.addGroup(anna, "Работа");
    rule.server.addContact(anna, boris, friends);
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ContactsMainMenuActivity a = launcher.get();
    // Under Robolectric this only records the started intent; the test builds the activity from
    // that intent itself.
    a.openUserInfo(boris, true);
    Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
    assertEquals(OtherUserActivity.class.getName(), intent.getComponent().getClassName());
    screen = Robolectric.buildActivity(OtherUserActivity.class, intent).setup();
    // Runs the work the screen posted on creation (fragments, menu) before anything is checked.
    ShadowLooper.idleMainLooper();
    return screen.get();
  }

  static Menu menu(OtherUserActivity a) {
    // Invalidating, then idling, makes the activity rebuild the menu from its current state before
    // the menu is read.
    a.invalidateOptionsMenu();
    ShadowLooper.idleMainLooper();
    return Shadows.shadowOf(a).getOptionsMenu();
  }

  /** The options as the screen built them last (no rebuild asked for here). */
  static Menu shown(OtherUserActivity a) {
    // Without an invalidate, a title read here must already have been updated by the screen
    // itself, for example after a removal.
    ShadowLooper.idleMainLooper();
    return Shadows.shadowOf(a).getOptionsMenu();
  }

  static void option(OtherUserActivity a, int id) {
    // Fails with the option id rather than a null pointer when the option is not offered.
    assertNotNull("option " + id + " not shown", menu(a).findItem(id));
    Shadows.shadowOf(a).clickMenuItem(id);
    ShadowLooper.idleMainLooper();
  }

  static String text(OtherUserActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void aUserOpensOnHisInfoAndTheHeaderLeadsBackToIt() {
    OtherUserActivity a = openBoris();
    assertTrue(a.getCurrentFragment() instanceof UserInfoFragment);
    // messages, marks, info: no forum (Boris has none), no files (the files feature is off)
    assertEquals(3, ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.activityOtherUserPagerTabLayout)).getTabCount());
    assertEquals("Борис Лебедев", OneElementActivityTest.header(a).getText().toString());
    // The info fragment shows the group Boris was seeded into.
    assertEquals("Группа: Друзья", text(a, R.id.userInfoGroup));
    // Option 10018 switches to the marks fragment; tapping the header must then bring back the
    // info fragment.
    option(a, 10018);
    assertTrue(a.getCurrentFragment() instanceof OtherUserMarksFragment);
    OneElementActivityTest.header(a).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(a.getCurrentFragment() instanceof UserInfoFragment);
  }

  @Test
  public void aContactMovesToANewGroupThenLeavesTheContacts() {
    OtherUserActivity a = openBoris();
    // Option 10007 opens the move-or-remove dialog. The radio buttons choose "move to another
    // group", then a new group name typed in the field.
    option(a, 10007);
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
    dialog.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
    ((EditText) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Коллеги");
    dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    // Polls until the info shows the new group; the server's group for Boris must then have the
    // typed name.
    ServerRule.waitFor(() -> "Группа: Коллеги".equals(text(a, R.id.userInfoGroup)));
    assertEquals("Коллеги", rule.server.userApi.groupName(anna, rule.server.userApi.contactGroup(anna, boris)));

    // removed: the dialog closes and the option offers to add him again
    option(a, 10007);
    Dialog removal = ShadowDialog.getLatestDialog();
    // Pressing OK without choosing "move" removes Boris. The wait covers both the server's contact
    // list and the local ChatFactory cache.
    removal.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    ServerRule.waitFor(() -> rule.server.userApi.contactGroup(anna, boris) == null && ChatFactory.find(Element.USER, boris) == null);
    assertFalse(removal.isShowing());
    // shown rather than menu: the screen itself has to retitle the option once the contact is
    // gone.
    assertEquals("Добавить в контакты", shown(a).findItem(10007).getTitle().toString());
  }

  /** The list's first group (after the hint row) is taken as any other. */
  @Test
  public void aContactMovesToAGroupFromTheListTheFirstOneToo() {
    OtherUserActivity a = openBoris();
    // "Работа" first moves Boris away from "Друзья", so the second pass really moves him into
    // "Друзья". Each wait lets one move finish before the next dialog opens.
    for (String group : new String[]{"Работа", "Друзья"}) {
      option(a, 10007);
      Dialog dialog = ShadowDialog.getLatestDialog();
      dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
      dialog.findViewById(R.id.moveFromContactsDialogRbFromList).performClick();
      Spinner groups = dialog.findViewById(R.id.moveFromContactsDialogGroupSpinner);
      // The scan starts at 0 and selects whichever position holds the name, hint row included, so
      // the first group is treated as any other.
      for (int i = 0; i < groups.getCount(); i++)
        if (group.equals(groups.getItemAtPosition(i)))
          groups.setSelection(i);
      dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
      ServerRule.waitFor(() -> ("Группа: " + group).equals(text(a, R.id.userInfoGroup)));
    }
    assertEquals(Integer.valueOf(friends), rule.server.userApi.contactGroup(anna, boris));
  }

  @Test
  public void aUserLeftOutOfTheContactsIsAddedToAGroupFromTheList() {
    OtherUserActivity a = openBoris();
    option(a, 10007);
    // OK on the dialog's default choice removes Boris; the next 10007 then opens the
    // add-to-contacts dialog.
    ShadowDialog.getLatestDialog().findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    ServerRule.waitFor(() -> rule.server.userApi.contactGroup(anna, boris) == null && ChatFactory.find(Element.USER, boris) == null);

    option(a, 10007);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog.findViewById(R.id.addToContactsDialogRbFromList));
    dialog.findViewById(R.id.addToContactsDialogRbFromList).performClick();
    Spinner groups = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
    // Position 0 is skipped because it is not a group.
    for (int i = 1; i < groups.getCount(); i++)
      if ("Работа".equals(groups.getItemAtPosition(i)))
        groups.setSelection(i);
    dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
    // The server is checked first, then the cached element, whose "group_id" field holds the group
    // id as text.
    ServerRule.waitFor(() -> Integer.valueOf(work).equals(rule.server.userApi.contactGroup(anna, boris)));
    ServerRule.waitFor(() -> ChatFactory.find(Element.USER, boris) != null
        && String.valueOf(work).equals(ChatFactory.find(Element.USER, boris).get("group_id")));
  }

  @Test
  public void offlineTheContactOptionShowsNoDialog() {
    OtherUserActivity a = openBoris();
    Dialog before = ShadowDialog.getLatestDialog();
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means no connection. The option is clicked directly, and no new dialog
    // may appear: assertSame compares with the dialog shown before.
    Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    Shadows.shadowOf(a).clickMenuItem(10007);
    ShadowLooper.idleMainLooper();
    assertSame(before, ShadowDialog.getLatestDialog());
  }

  @Test
  public void aComplaintAndTheBlacklistReachTheServerAfterTheConfirmation() {
    OtherUserActivity a = openBoris();
    option(a, 10020);
    // The view with id 2 in the latest dialog is clicked as the confirmation; the server then
    // records exactly one complaint with source "ms_user".
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    ServerRule.waitFor(() -> rule.server.userApi.complaints().size() == 1);
    assertEquals("ms_user", rule.server.userApi.complaints().get(0).source());

    // Option 10021 toggles the blacklist: after the first confirmation Boris is on Anna's server
    // list and the title offers removal, and after the second the list is empty.
    option(a, 10021);
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    ServerRule.waitFor(() -> AppUtils.isBlacklisted(boris));
    assertEquals(java.util.List.of(boris), rule.server.userApi.blacklist(anna));
    assertEquals("Убрать из черного списка", shown(a).findItem(10021).getTitle().toString());
    option(a, 10021);
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    ServerRule.waitFor(() -> !AppUtils.isBlacklisted(boris));
    assertTrue(rule.server.userApi.blacklist(anna).isEmpty());
  }

  @Test
  public void theBackArrowLeadsToTheLauncherTabTheScreenCameFromElseCloses() {
    OtherUserActivity a = openBoris();
    // Opened from the info, the up arrow just finishes the screen.
    a.onSupportNavigateUp();
    assertTrue(a.isFinishing());

    launcher.get().openMessages(boris, true);
    Intent intent = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
    // The old screen is destroyed before the one opened from the messages intent takes its place
    // in the field.
    screen.pause().stop().destroy();
    screen = Robolectric.buildActivity(OtherUserActivity.class, intent).setup();
    ShadowLooper.idleMainLooper();
    screen.get().onSupportNavigateUp();
    Intent back = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(ContactsMainMenuActivity.class.getName(), back.getComponent().getClassName());
    // Opened from messages, the up arrow starts the launcher with the start-tab value that
    // ContactsMainMenuActivity derives for "messages_last_fragment".
    assertEquals(ContactsMainMenuActivity.startTabValue("messages_last_fragment"), back.getStringExtra("start_tab_activity"));
  }

  @Test
  public void theMarksTabOffersANewMarksFolder() {
    OtherUserActivity a = openBoris();
    option(a, 10018);
    Dialog before = ShadowDialog.getLatestDialog();
    // On the marks tab, option 10013 must open a new dialog that is showing, not leave the earlier
    // one on top.
    option(a, 10013);
    assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void theRemindersWithUserShowTheFlagTheReminderAndTheirHistoryAndBackClosesThem() {
    openBoris();
    screen.pause().stop().destroy();
    // Cleared so tearDown skips the destroyed controller if the test fails before the screen is
    // reopened.
    screen = null;
    // as OneAttOnActivity and OneReminderActivity store them
    events.Events.find(core.Codes.codeFor(3, 37)).setProperty(String.valueOf(boris), "2;позвонить");
    long at = System.currentTimeMillis() + 86_400_000L;
    // A reminder one day ahead, kept in the store's own time format through AppLog.toStoredTime.
    app.animation.ReminderController.store().setProperty(String.valueOf(boris), String.valueOf(core.AppLog.toStoredTime(at)));
    // the contact's menu in the launcher's contacts tab
    ContactsMainMenuActivity l = launcher.get();
    l.selectTab(ContactsMainMenuActivity.CONTACTS);
    ServerRule.settle();
    android.widget.ExpandableListView contacts = l.findViewById(R.id.contactsListView);
    android.widget.ExpandableListAdapter groups = contacts.getExpandableListAdapter();
    // Builds every contact row across all groups and clicks the menu button of any row whose text
    // contains "Борис".
    for (int g = 0; g < groups.getGroupCount(); g++)
      for (int c = 0; c < groups.getChildrenCount(g); c++) {
        android.view.View row = groups.getChildView(g, c, false, null, contacts);
        java.util.ArrayList<android.view.View> named = new java.util.ArrayList<>();
        row.findViewsWithText(named, "Борис", android.view.View.FIND_VIEWS_WITH_TEXT);
        if (!named.isEmpty())
          row.findViewById(R.id.ContactsUserMenuImgBtn).performClick();
      }
    ForumsFragmentTest.pick("Флажок и напоминание");
    // The menu entry starts the screen; it is built from the launcher's recorded intent.
    screen = Robolectric.buildActivity(OtherUserActivity.class, Shadows.shadowOf(l).getNextStartedActivity()).setup();
    ShadowLooper.idleMainLooper();
    OtherUserActivity a = screen.get();
    app.contacts.OtherUserMessagesFragment f = (app.contacts.OtherUserMessagesFragment)
        a.getSupportFragmentManager().findFragmentById(R.id.otherUserFragmentContent);
    android.view.View v = f.getView();
    assertEquals("позвонить", ((TextView) v.findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
    // The expected date goes through the same store conversion both ways, so any precision the
    // store drops cannot fail the comparison.
    assertEquals(util.StringUtils.formatDate(core.AppLog.fromStoredTime(core.AppLog.toStoredTime(at))),
        ((TextView) v.findViewById(R.id.otherUserRemindersReminderTimeText)).getText().toString());
    android.widget.ListView history = v.findViewById(R.id.otherUserRemindersHistoryListView);
    assertEquals(2, history.getAdapter().getCount());
    // The history holds two entries, and the second is the flag's entry.
    assertTrue(((app.adapter.HistoryItem) history.getAdapter().getItem(1)).description.equals("Установлен флаг"));
    v.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
    Intent flag = Shadows.shadowOf(a).getNextStartedActivity();
    assertEquals(OneAttOnActivity.class.getName(), flag.getComponent().getClassName());
    // The flag caption opens OneAttOnActivity with subtype 37, the same 37 the flag's store code
    // was built from.
    assertEquals(37, flag.getIntExtra("oosubtype", 0));

    // Back closes them over the chat, then the chat goes back
    a.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertEquals(null, a.getSupportFragmentManager().findFragmentById(R.id.otherUserFragmentContent));
    assertTrue(a.userController.getCurrentFragment() instanceof app.contacts.MessagesFragment);
    assertTrue(!a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void theUsersOwnProfileOpensOnHerScreenAndIsNotOpenedOverItself() {
    openBoris();
    screen.pause().stop().destroy();
    // Anna's own profile opens on the same activity with the info fragment, and the screen does
    // not finish.
    launcher.get().openUserInfo(anna, true);
    screen = Robolectric.buildActivity(OtherUserActivity.class, Shadows.shadowOf(launcher.get()).getNextStartedActivity()).setup();
    ShadowLooper.idleMainLooper();
    assertTrue(!screen.get().isFinishing());
    assertTrue(screen.get().userController.getCurrentFragment() instanceof UserInfoFragment);
    // the info shown is not opened again over itself; another user's is
    OtherUserActivity own = screen.get();
    // Opening the profile already shown starts nothing, while Boris's profile starts another
    // OtherUserActivity.
    BaseActivity.openProfile(own, ChatFactory.getElement(anna, 2));
    assertEquals(null, Shadows.shadowOf(own).getNextStartedActivity());
    BaseActivity.openProfile(own, ChatFactory.getElement(boris, 2));
    assertEquals(OtherUserActivity.class.getName(), Shadows.shadowOf(own).getNextStartedActivity().getComponent().getClassName());
  }
}
