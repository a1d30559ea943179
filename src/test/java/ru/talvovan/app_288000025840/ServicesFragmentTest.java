/*
 * Checks the services tab of ContactsMainMenuActivity against the server that ServerRule starts.
 * Each test adds a user and that user's services on the server, saves the account, and syncs until
 * ChatFactory holds a user. It then builds the activity opened on the SERVICES tab. Rows are read
 * by asking the list's adapter for newly built views. Row menus are driven through
 * PopupMenus.getCurrent(), with entries matched by caption. The tests cover ordering, the empty
 * state, a move that survives a new activity, removal after confirmation, marking read, the forum
 * and info intents, and opening the start URL.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import model.Element;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import account.AccountType;
import app.animation.PopupMenus;
import model.ChatFactory;

@RunWith(RobolectricTestRunner.class)
public class ServicesFragmentTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> controller;
  /**
   * The server's id for the signed-in user; each test sets it before calling service.
   */
  private int user;

  private ContactsMainMenuActivity signInAndOpenTab() {
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // The tab needs the synced user, so the activity is built only after the sync delivers it.
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    return openTab();
  }

  private ContactsMainMenuActivity openTab() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.SERVICES);
    controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
    // Gives the tab's own loading time to come back before the test reads the list.
    ServerRule.settle();
    return controller.get();
  }

  @After
  public void tearDown() {
    // Null when a test fails before any tab was opened.
    if (controller != null)
      controller.pause().stop().destroy();
  }

  /**
   * Creates a service with the given priority, links it to user and returns its server id.
   */
  private int service(String name, String url, int priority) {
    int id = rule.server.addService(name, url, "Описание " + name);
    rule.server.setServicePriority(id, priority);
    rule.server.addUserService(user, id);
    return id;
  }

  private ListView list() {
    return controller.get().findViewById(R.id.servicesView);
  }

  private String names() {
    StringBuilder sb = new StringBuilder();
    ListView list = list();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // A null convertView makes the adapter build a new row each time, so the text reflects the
      // adapter's current data.
      View row = list.getAdapter().getView(i, null, list);
      sb.append(((TextView) row.findViewById(R.id.serviceItemNameText)).getText()).append(';');
    }
    return sb.toString();
  }

  private View row(int i) {
    return list().getAdapter().getView(i, null, list());
  }

  /** A menu row's caption: the row itself or its first text. */
  private static CharSequence textOf(View row) {
    // Searches depth-first and returns the first TextView's text; returns null when the row has no
    // text at all.
    if (row instanceof TextView)
      return ((TextView) row).getText();
    if (row instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
        CharSequence text = textOf(((ViewGroup) row).getChildAt(i));
        if (text != null)
          return text;
      }
    }
    return null;
  }

  /** Opens the row's menu and taps the entry captioned caption; false when the menu lacks it. */
  private boolean menu(int i, String caption) {
    row(i).findViewById(R.id.serviceItemMenuImage).performClick();
    // The open popup's content view holds one child per menu entry.
    ViewGroup items = (ViewGroup) PopupMenus.getCurrent().getContentView();
    for (int k = 0; k < items.getChildCount(); k++) {
      if (caption.contentEquals(textOf(items.getChildAt(k)))) {
        items.getChildAt(k).performClick();
        ServerRule.settle();
        return true;
      }
    }
    // A menu that lacks the entry is dismissed so the next call opens a new one.
    PopupMenus.getCurrent().dismiss();
    return false;
  }

  @Test
  public void theTabListsServicesByPriorityThenOrderThenName() {
    user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    service("Почта", "http://127.0.0.1/mail", 0);
    service("Архив", "http://127.0.0.1/arch", 0);
    service("Погода", "http://127.0.0.1/weather", 5);
    signInAndOpenTab();
    assertEquals(View.VISIBLE, list().getVisibility());
    // The higher priority, 5, comes first. The two services at priority 0 then fall back to order
    // and name, so "Архив" comes before "Почта".
    assertEquals("Погода;Архив;Почта;", names());
  }

  @Test
  public void theEmptyTabOffersToAddAService() {
    user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    ContactsMainMenuActivity launcher = signInAndOpenTab();
    assertEquals(View.VISIBLE, launcher.findViewById(R.id.noServicesLayout).getVisibility());
    launcher.findViewById(R.id.servicesNoServicesAddServiceText).performClick();
    assertEquals(AddApplicationActivity.class.getName(),
        shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void movingAServiceDownIsSavedAndSurvivesARestart() {
    user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    service("Архив", "http://127.0.0.1/arch", 0);
    service("Банк", "http://127.0.0.1/bank", 0);
    service("Вклады", "http://127.0.0.1/dep", 0);
    signInAndOpenTab();
    // The first row offers no move-up entry. Moving it down swaps rows 0 and 1.
    assertFalse(menu(0, "Переместить выше"));
    assertTrue(menu(0, "Переместить ниже"));
    assertEquals("Банк;Архив;Вклады;", names());
    // The last row offers no move-down entry.
    assertFalse(menu(2, "Переместить ниже"));
    controller.pause().stop().destroy();
    // A new activity reloads the list, which shows that the new order was saved.
    openTab();
    assertEquals("Банк;Архив;Вклады;", names());
  }

  @Test
  public void removingAServiceAsksFirstThenRemovesItOnTheServer() {
    user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    service("Архив", "http://127.0.0.1/arch", 0);
    int bank = service("Банк", "http://127.0.0.1/bank", 0);
    signInAndOpenTab();
    assertTrue(menu(0, "Удалить сервис"));
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The confirmation dialog's view with id 2 confirms the removal, which then goes to the
    // server.
    dialog.findViewById(2).performClick();
    ServerRule.waitFor(() -> rule.server.userServiceIds(user).size() == 1);
    // Lets the list refresh after the server reports the removal.
    ServerRule.settle();
    assertEquals(List.of(bank), rule.server.userServiceIds(user));
    assertEquals("Банк;", names());
  }

  @Test
  public void aServiceWithUnreadItemsIsMarkedReadAndItsForumAndInfoOpen() {
    user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int news = service("Новости", "http://127.0.0.1/news", 0);
    // Gives the service unread forum items on the server, so its menu offers to mark them read.
    rule.server.setServiceForum(user, news, 3);
    ContactsMainMenuActivity launcher = signInAndOpenTab();
    assertTrue(menu(0, "Отметить канал прочитанным"));
    ServerRule.waitFor(() -> rule.server.serviceUnread(user, news) == 0);
    ServerRule.settle();
    // Once nothing is unread, the mark-read entry is gone from the menu.
    assertFalse(menu(0, "Отметить канал прочитанным"));

    assertTrue(menu(0, "Канал сервиса"));
    Intent forum = shadowOf(launcher).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000025840.OneElementActivity", forum.getComponent().getClassName());
    // The element extra takes the form "SERVICE:id".
    assertEquals(Element.SERVICE + ":" + news, forum.getStringExtra("bundle_param_element"));
    assertEquals("forum", forum.getStringExtra("one_element_start_fragment"));
    assertTrue(menu(0, "Информация о сервисе"));
    assertEquals("info", shadowOf(launcher).getNextStartedActivity().getStringExtra("one_element_start_fragment"));
  }

  @Test
  public void tappingAServiceOpensItsStartUrlOrSaysThereIsNone() {
    user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int weather = service("Погода", "http://127.0.0.1/weather", 1);
    int empty = service("Пусто", "", 0);
    ContactsMainMenuActivity launcher = signInAndOpenTab();
    // Priority 1 puts the weather service on row 0, ahead of the empty one.
    row(0).findViewById(R.id.serviceItemMainLayout).performClick();
    Intent web = shadowOf(launcher).getNextStartedActivity();
    assertEquals("ru.talvovan.app_288000025840.WebAppUrlActivity", web.getComponent().getClassName());
    assertEquals("http://127.0.0.1/weather", web.getStringExtra("web_app_start_url_param"));
    assertEquals("Погода", web.getStringExtra("web_app_title_param"));
    assertEquals(Element.SERVICE + ":" + weather, web.getStringExtra("web_app_element_ids_param"));
    ActivityController<WebAppUrlActivity> page = Robolectric.buildActivity(WebAppUrlActivity.class, web).setup();
    // The web page screen titles its header with the passed title.
    assertEquals("Погода", OneElementActivityTest.header(page.get()).getText().toString());
    page.pause().stop().destroy();

    row(1).findViewById(R.id.serviceItemMainLayout).performClick();
    // An empty start URL starts nothing. The toast names the service as "id:SERVICE", the reverse
    // of the intent extras' "SERVICE:id".
    assertNull(shadowOf(launcher).getNextStartedActivity());
    assertEquals("Не задана стартовая ссылка для сервиса (" + empty + ":" + Element.SERVICE + ")", ShadowToast.getTextOfLatestToast());
  }
}
