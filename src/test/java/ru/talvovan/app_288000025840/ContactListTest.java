/*
 * Robolectric tests for the contacts tab of the launcher and the user catalogue it opens, run
 * against the ServerRule test server. Before each test the server gets the signed-in user, two
 * more users and two groups holding one contact each. open() signs in only when no user is loaded,
 * builds the launcher on the contacts tab and keeps its controller for tearDown. Helpers read
 * group captions and fresh child rows from the expandable adapter, find popup rows by caption and
 * confirm the newest dialog. The tests cover online status and hide-offline surviving a reopen,
 * row taps and long presses, user and group menus, the badges, and catalogue search.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import account.AccountType;
import app.animation.PopupMenus;
import app.contacts.AllMarksFragment;
import app.core.Accounts;
import app.favorites.FavoriteStore;
import model.ChatFactory;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> controller;
  /**
   * Server ids filled by seed; tests use them to add server data and to look entries up in
   * ChatFactory.
   */
  private int me, boris, vera, work, family;

  @Before
  public void seed() {
    me = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Петров");
    vera = rule.server.addUser("vera@example.ru", "secret3", "Вера", "Галкина");
    work = rule.server.addGroup(me, "Работа");
    family = rule.server.addGroup(me, "Семья");
    rule.server.addContact(me, boris, work);
    rule.server.addContact(me, vera, family);
  }

  @After
  public void tearDown() {
    if (controller != null)
      controller.pause().stop().destroy();
  }

  /**
   * The sign-in runs only while ChatFactory has no user, so a second open in the same test reuses
   * the session; settle lets the list load.
   */
  private ContactsMainMenuActivity open() {
    if (ChatFactory.getUser() == null) {
      BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
      AccountType.sync(RuntimeEnvironment.getApplication(), "test");
      ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    }
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.CONTACTS);
    controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
    ServerRule.settle();
    return controller.get();
  }

  /** Another user signs in (and so is online). */
  private void signIn(String email, String password) throws Exception {
    // Posts form-encoded credentials straight to the server's login endpoint, without the app, and
    // requires HTTP 200.
    HttpURLConnection c = (HttpURLConnection) new URL(rule.server.baseUrl() + "api/login").openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(("email=" + email + "&password=" + password).getBytes("UTF-8"));
    }
    assertEquals(200, c.getResponseCode());
  }

  private ExpandableListView list() {
    return controller.get().findViewById(R.id.contactsListView);
  }

  private ExpandableListAdapter adapter() {
    return list().getExpandableListAdapter();
  }

  /**
   * Group header captions joined with ';'. Index 0 is always "Мои контакты", followed by the
   * server groups in order, for example "Мои контакты;Работа;Семья;".
   */
  private String groupNames() {
    StringBuilder sb = new StringBuilder();
    for (int g = 0; g < adapter().getGroupCount(); g++)
      sb.append(((TextView) adapter().getGroupView(g, false, null, list()).findViewById(R.id.contactListGroupName)).getText()).append(';');
    return sb.toString();
  }

  /**
   * Builds a new child view on each call, so clicks act through the adapter's listeners rather
   * than on a row on screen.
   */
  private View user(int group, int child) {
    return adapter().getChildView(group, child, false, null, list());
  }

  /**
   * Depth-first search that returns the first TextView text found, or null when the view holds
   * none.
   */
  private static CharSequence textOf(View row) {
    if (row instanceof TextView)
      return ((TextView) row).getText();
    if (row instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
        CharSequence text = textOf(((ViewGroup) row).getChildAt(i));
        if (text != null)
          return text;
      }
    return null;
  }

  /** Taps the menu row captioned caption in the menu on screen. */
  private void tap(String caption) {
    ViewGroup items = (ViewGroup) PopupMenus.getCurrent().getContentView();
    for (int k = 0; k < items.getChildCount(); k++)
      if (caption.contentEquals(textOf(items.getChildAt(k)))) {
        items.getChildAt(k).performClick();
        ServerRule.settle();
        return;
      }
    throw new AssertionError("no menu entry " + caption);
  }

  private void confirm() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Does not settle, so callers wait for the outcome themselves.
    dialog.findViewById(2).performClick();
  }

  @Test
  public void theTabShowsGroupsAndUsersWithStatusesAndKeepsHideOfflineAndExpandedGroups() throws Exception {
    // Борис signs in on the server and so is online, while Вера never does; that is why the status
    // is visible on row (1,0) and gone on row (2,0).
    signIn("boris@example.ru", "secret2");
    ContactsMainMenuActivity activity = open();
    assertEquals("Мои контакты;Работа;Семья;", groupNames());
    assertEquals("Борис Петров", ((TextView) user(1, 0).findViewById(R.id.ContactsUserName)).getText().toString());
    assertEquals(View.VISIBLE, user(1, 0).findViewById(R.id.ContactsUserStatus).getVisibility());
    assertEquals(View.GONE, user(2, 0).findViewById(R.id.ContactsUserStatus).getVisibility());

    // Hiding offline users leaves Борис in Работа and empties Семья, giving counts of 1 and 0.
    shadowOf(activity).clickMenuItem(R.id.action_hide_offline);
    assertEquals(1, adapter().getChildrenCount(1));
    assertEquals(0, adapter().getChildrenCount(2));
    list().collapseGroup(1);
    // After destroying the screen, open() builds it again, and the hidden state, the collapsed
    // Работа and the expanded Семья must all come back.
    controller.pause().stop().destroy();

    open();
    assertEquals(0, adapter().getChildrenCount(2));
    assertFalse(list().isGroupExpanded(1));
    assertTrue(list().isGroupExpanded(2));
  }

  @Test
  public void tappingAUserOpensTheChatOrTheInfoAndLongPressShowsTheNote() {
    // Only Вера gets a note, so a long press on Борис is not handled and returns false, while one
    // on Вера shows the note dialog.
    rule.server.contacts.setNote(vera, "В отпуске до понедельника", 1700000000L);
    ContactsMainMenuActivity activity = open();
    user(1, 0).findViewById(R.id.ContactsUserName).performClick();
    // getNextStartedActivity consumes each intent, so the next check sees only the photo tap's
    // intent.
    Intent chat = shadowOf(activity).getNextStartedActivity();
    assertEquals(OtherUserActivity.class.getName(), chat.getComponent().getClassName());
    user(1, 0).findViewById(R.id.ContactsUserPhoto).performClick();
    assertEquals(OtherUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    assertFalse(user(1, 0).findViewById(R.id.ContactsUserName).performLongClick());
    assertTrue(user(2, 0).findViewById(R.id.ContactsUserName).performLongClick());
    Dialog note = ShadowDialog.getLatestDialog();
    assertEquals("В отпуске до понедельника", ((TextView) note.findViewById(R.id.liveMsgToastText)).getText().toString());
  }

  @Test
  public void aUsersMenuOffersTheUsersScreensMovesAndRemovesAfterTheConfirmation() {
    open();
    user(1, 0).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
    tap("Пометки к пользователю");
    assertEquals(OtherUserActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

    user(1, 0).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
    tap("Переместить в группу");
    Dialog move = ShadowDialog.getLatestDialog();
    // Chooses moving to another group under a new name, which creates "Коллеги" as the fourth
    // group and empties Работа.
    move.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
    move.findViewById(R.id.moveFromContactsDialogRbOther).performClick();
    ((EditText) move.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Коллеги");
    move.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
    ServerRule.waitFor(() -> "Мои контакты;Работа;Семья;Коллеги;".equals(groupNames()));
    assertEquals(0, adapter().getChildrenCount(1));

    // Борис now sits in group 3; after removal he must be gone from the list and from
    // ChatFactory's lookup.
    user(3, 0).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
    tap("Удалить из контактов");
    confirm();
    ServerRule.waitFor(() -> adapter().getChildrenCount(3) == 0);
    assertEquals(null, ChatFactory.getElement(boris, 2));
  }

  /** Taps the menu row whose caption starts with prefix. */
  private void tapStarting(String prefix) {
    ViewGroup items = (ViewGroup) PopupMenus.getCurrent().getContentView();
    for (int k = 0; k < items.getChildCount(); k++)
      if (textOf(items.getChildAt(k)).toString().startsWith(prefix)) {
        items.getChildAt(k).performClick();
        return;
      }
    throw new AssertionError("no menu entry " + prefix);
  }

  @Test
  public void aGroupsMenuOpensTheOwnerMovesRenamesAndDeletesAndARefusalIsShown() {
    // Борис is made owner of Работа, so its menu offers that owner's info entry.
    rule.server.contacts.setGroupOwner(work, boris);
    open();
    adapter().getGroupView(1, true, null, list()).findViewById(R.id.contactListGroupLayoutMenuImgBtn).performClick();
    tapStarting("Информация о ");
    assertEquals(OtherUserActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

    // Moving Семья (index 2) up puts it before Работа.
    adapter().getGroupView(2, true, null, list()).findViewById(R.id.contactListGroupLayoutMenuImgBtn).performClick();
    tap("Переместить группу");
    tap("Выше");
    ServerRule.waitFor(() -> "Мои контакты;Семья;Работа;".equals(groupNames()));

    // Index 2 is now Работа after the move, and it is renamed "Коллеги".
    adapter().getGroupView(2, true, null, list()).findViewById(R.id.contactListGroupLayoutMenuImgBtn).performClick();
    tap("Переименовать группу");
    Dialog rename = ShadowDialog.getLatestDialog();
    ((EditText) rename.findViewById(R.id.contactGroupRenameEdit)).setText("Коллеги");
    rename.findViewById(R.id.contactGroupRenameOk).performClick();
    ServerRule.waitFor(() -> "Мои контакты;Семья;Коллеги;".equals(groupNames()));

    // Index 1 is now Семья; it is deleted after confirmation.
    adapter().getGroupView(1, true, null, list()).findViewById(R.id.contactListGroupLayoutMenuImgBtn).performClick();
    tap("Удалить группу");
    confirm();
    ServerRule.waitFor(() -> "Мои контакты;Коллеги;".equals(groupNames()));

    // Replaces the session with one the test expects the server to refuse, so the next delete
    // shows the failure toast and the groups stay as they were.
    Accounts.signedIn(me, "expired", 0);
    adapter().getGroupView(1, true, null, list()).findViewById(R.id.contactListGroupLayoutMenuImgBtn).performClick();
    tap("Удалить группу");
    confirm();
    ServerRule.waitFor(() -> "Группа не удалена".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Мои контакты;Коллеги;", groupNames());
  }

  @Test
  public void theBadgesOpenTheRemindersAndTheImportantNotifications() {
    rule.server.reminders.addNotification(me, "Важные", 1, 0, "Срок", "Сдать отчёт");
    FavoriteStore.MarkInfo due = new FavoriteStore.MarkInfo();
    due.text = "позвонить";
    // Epoch seconds minus 60, so the reminder is already due and the alarm badge counts 1.
    due.reminder = (int) (System.currentTimeMillis() / 1000L) - 60;
    FavoriteStore.saveMark(due);
    ContactsMainMenuActivity activity = open();

    View badge = activity.findViewById(R.id.contactlistTalvovanNotificationsLayout);
    assertEquals(View.VISIBLE, badge.getVisibility());
    assertEquals("Сдать отчёт", ((TextView) activity.findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
    badge.performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(TalvovanNotificationsActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("Важные", intent.getStringExtra("talvovan_notification_type"));

    assertEquals("1", ((TextView) activity.findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
    // The alarms badge puts AllMarksFragment into mainMenuContainer instead of starting a new
    // activity; settle lets that transaction run.
    activity.findViewById(R.id.contactlistAlarmsLayout).performClick();
    ServerRule.settle();
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainMenuContainer) instanceof AllMarksFragment);
  }

  @Test
  public void theCatalogueFromAGroupsMenuBrowsesSearchesFiltersAndAddsToThatGroup() {
    int gleb = rule.server.addUser("gleb@example.ru", "secret4", "Глеб", "Гусев");
    ContactsMainMenuActivity activity = open();
    adapter().getGroupView(1, true, null, list()).findViewById(R.id.contactListGroupLayoutMenuImgBtn).performClick();
    tap("Добавить пользователя в группу");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The catalogue is built from the intent the group menu started, so it knows the target group.
    ActivityController<UsersCatalogActivity> catalog = Robolectric.buildActivity(UsersCatalogActivity.class, intent).setup();
    UsersCatalogActivity screen = catalog.get();
    ExpandableListView groups = screen.findViewById(R.id.usersCatalogAvailableUsersListView);
    // The catalogue loads asynchronously; the wait ends once its two letter groups are present.
    ServerRule.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
    assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0)); // Г: Галкина, Гусев

    ((EditText) screen.findViewById(R.id.usersCatalogSearchText)).setText("гус");
    screen.findViewById(R.id.usersCatalogBtnSearch).performClick();
    ListView found = screen.findViewById(R.id.usersCatalogCurrentSearchListView);
    ServerRule.waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1);
    // The row's menu button in the search hits adds Глеб to the group whose menu opened the
    // catalogue, which is checked through group_id.
    found.getAdapter().getView(0, null, found).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
    ServerRule.waitFor(() -> ChatFactory.getElement(gleb, 2) != null);
    assertEquals(String.valueOf(work), ChatFactory.getElement(gleb, 2).get("group_id"));
    catalog.pause().stop().destroy();
  }

  @Test
  public void aSearchStartedWhileTheCatalogueLoadsShowsOnlyItsHits() {
    rule.server.addUser("gleb@example.ru", "secret4", "Глеб", "Гусев");
    open();
    // Only created and started, never resumed, so the search begins while the catalogue is still
    // loading, and the list must hold just the search's single hit.
    ActivityController<UsersCatalogActivity> catalog = Robolectric.buildActivity(UsersCatalogActivity.class).create().start();
    ((EditText) catalog.get().findViewById(R.id.usersCatalogSearchText)).setText("гус");
    catalog.get().findViewById(R.id.usersCatalogBtnSearch).performClick();
    ListView found = catalog.get().findViewById(R.id.usersCatalogCurrentSearchListView);
    ServerRule.waitFor(() -> found.getVisibility() == View.VISIBLE);
    assertEquals(1, found.getAdapter().getCount());
    // Stopped without pause because the activity was never resumed.
    catalog.stop().destroy();
  }
}
