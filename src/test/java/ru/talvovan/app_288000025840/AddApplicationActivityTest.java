/*
 * Robolectric tests for the add-service catalogue, run against the test server that ServerRule
 * provides. Each test seeds users and services on the server, saves an account, runs a sync and
 * waits until the current user is loaded, then drives screens through ActivityControllers. rows
 * flattens a list into one semicolon-joined string of row captions, and tap clicks a row and
 * settles the work it started. The tests check catalogue paging, search with and without matches,
 * adding a service, and the added service then showing in the launcher's services tab.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import model.ChatFactory;

@RunWith(RobolectricTestRunner.class)
public class AddApplicationActivityTest {
  /**
   * JUnit builds a new test instance for each test, so each test gets a fresh rule and a server it
   * seeds itself.
   */
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Builds each row afresh with no convertView and takes the "more" text when the more layout is
   * visible, otherwise the item name, each followed by ';'. A first page ending in the more row
   * gives "...Сервис 20;Ещё;".
   */
  private static String rows(ListView list) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      TextView more = row.findViewById(R.id.applicationItemMoreText);
      boolean isMore = row.findViewById(R.id.applicationItemMoreLayout).getVisibility() == View.VISIBLE;
      sb.append(isMore ? more.getText()
          : ((TextView) row.findViewById(R.id.applicationItemName)).getText()).append(';');
    }
    return sb.toString();
  }

  /**
   * Rows are inflated afresh, so the click goes to a new view bound to position i; settle lets the
   * page load or request it triggers finish before the caller asserts.
   */
  private static void tap(ListView list, int i) {
    list.getAdapter().getView(i, null, list).findViewById(R.id.applicationItemClickLayout).performClick();
    ServerRule.settle();
  }

  @Test
  public void theUserBrowsesSearchesAndAddsAServiceThatThenIsInTheTab() {
    int user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    // %02d gives two-digit names, so i = 5 becomes "Сервис 05"; with "Погода" the catalogue holds
    // 23 services.
    for (int i = 1; i <= 22; i++)
      rule.server.addService(String.format("Сервис %02d", i), "http://127.0.0.1/s" + i, "Прочее");
    int weather = rule.server.addService("Погода", "http://127.0.0.1/weather", "Прогноз погоды");
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // Screens opened before the sync has loaded the user would have no account data to show.
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    // The extra opens the launcher directly on its services tab.
    Intent tab = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
        .putExtra("start_tab_activity", ContactsMainMenuActivity.SERVICES);
    ActivityController<ContactsMainMenuActivity> launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class, tab).setup();
    // a sync's end reloads the catalogue: the syncs (the account's, the services tab's) finish before the screen opens
    ServerRule.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "sync".equals(t.getName())));
    // The user has no services yet, so the empty-state add link is what leads to the catalogue;
    // Robolectric only records the Intent it starts.
    launcher.get().findViewById(R.id.servicesNoServicesAddServiceLayout).performClick();
    Intent started = shadowOf(launcher.get()).getNextStartedActivity();
    // Pausing the launcher stands for the catalogue coming to the front, so the later resume runs
    // the launcher's return path.
    launcher.pause();
    ActivityController<AddApplicationActivity> add = Robolectric.buildActivity(AddApplicationActivity.class, started).setup();
    AddApplicationActivity screen = add.get();
    assertEquals("Добавить сервис", screen.getSupportActionBar().getTitle());
    ListView available = screen.findViewById(R.id.addApplicationAvailableAppsListView);
    // The catalogue loads asynchronously, so the count is read only once the first rows exist.
    ServerRule.waitFor(() -> available.getAdapter().getCount() > 0);
    // 23 services arrive as a first page of 20 plus the "Ещё" row: 21 rows.
    assertEquals(21, available.getAdapter().getCount());
    assertTrue(rows(available).endsWith("Сервис 20;Ещё;"));
    // Position 20 is the "Ещё" row; loading the next page makes the list end with the last two
    // services, "Сервис 22" and "Погода".
    tap(available, 20);
    ServerRule.waitFor(() -> rows(available).endsWith("Сервис 22;Погода;"));

    ((EditText) screen.findViewById(R.id.addApplicationSearchText)).setText("прогноз");
    screen.findViewById(R.id.addApplicationBtnSearch).performClick();
    ServerRule.settle();
    ListView found = screen.findViewById(R.id.addApplicationCurrentSearchListView);
    // Search results replace the catalogue list, which is hidden while they show.
    assertEquals(View.GONE, available.getVisibility());
    assertEquals("Погода;", rows(found));
    // Tapping a hit subscribes the user on the server and finishes the catalogue screen.
    tap(found, 0);
    assertEquals(List.of(weather), rule.server.userServiceIds(user));
    assertTrue(screen.isFinishing());

    // The catalogue is destroyed before the launcher resumes, as when the user returns to it.
    add.pause().stop().destroy();
    launcher.resume();
    ListView services = launcher.get().findViewById(R.id.servicesView);
    // Resuming reloads the services tab, which now holds exactly the one added service.
    assertEquals(1, services.getAdapter().getCount());
    assertEquals("Погода", ((TextView) services.getAdapter().getView(0, null, services)
        .findViewById(R.id.serviceItemNameText)).getText().toString());
    launcher.pause().stop().destroy();
  }

  @Test
  public void aSearchWithoutMatchesSaysSoAndClearingItGoesBackToTheCatalogue() {
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    rule.server.addService("Погода", "http://127.0.0.1/weather", "Прогноз");
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    // Built with no Intent, so the catalogue opens on its own rather than from the launcher.
    ActivityController<AddApplicationActivity> add = Robolectric.buildActivity(AddApplicationActivity.class).setup();
    AddApplicationActivity screen = add.get();
    // The initial catalogue load must finish before searching, or its result could replace the
    // search result.
    ServerRule.settle();
    ((EditText) screen.findViewById(R.id.addApplicationSearchText)).setText("банк");
    // The image button starts a search just as the search button does in the first test.
    screen.findViewById(R.id.addApplicationImgSearch).performClick();
    ServerRule.settle();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.addApplicationNothingAvailableLayout).getVisibility());
    assertEquals("Ничего не найдено",
        ((TextView) screen.findViewById(R.id.addApplicationNothingAvailableCaption)).getText().toString());
    // Clearing the text restores the catalogue at once, without a settle.
    screen.findViewById(R.id.addApplicationSearchTextClearImage).performClick();
    assertEquals(View.GONE, screen.findViewById(R.id.addApplicationNothingAvailableLayout).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.addApplicationAvailableAppsListView).getVisibility());
    add.pause().stop().destroy();
  }

  @Test
  public void withOneServiceTheMainMenuOpensTheCatalogueAndASecondIsAdded() {
    int user = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int weather = rule.server.addService("Погода", "http://127.0.0.1/weather", "Прогноз");
    int news = rule.server.addService("Новости", "http://127.0.0.1/news", "Лента");
    // Anna already has "Погода", so the catalogue offers only "Новости".
    rule.server.addUserService(user, weather);
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);
    List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    // Goes launcher, main menu, "Добавить сервис" and returns the Intent the launcher would start.
    Intent catalogue = AttentionOnActivityTest.openFromMainMenu(opened, "Добавить сервис");
    // Waits until no thread named "sync" is running, so a sync ending later cannot reload the
    // catalogue under the test.
    ServerRule.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "sync".equals(t.getName())));
    AddApplicationActivity screen = AttentionOnActivityTest.open(opened, AddApplicationActivity.class, catalogue);
    ListView available = screen.findViewById(R.id.addApplicationAvailableAppsListView);
    ServerRule.waitFor(() -> rows(available).equals("Новости;"));
    tap(available, 0);
    // The server keeps the earlier subscription first and appends the new one.
    assertEquals(List.of(weather, news), rule.server.userServiceIds(user));
    AttentionOnActivityTest.close(opened);
  }
}
