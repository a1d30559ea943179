/*
 * Robolectric tests for the blacklist screen, run against the test server that ServerRule
 * provides. The first test seeds a user who has blocked three others, signs in through the saved
 * account and a sync, and waits until that user is loaded before building the screen. It then
 * removes the middle entry through its row menu and clears the rest through a confirmation dialog,
 * checking both the list and the server. The second test opens the screen with no one signed in
 * and expects a load-failure caption, not the empty-list one.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import account.AccountType;
import app.animation.PopupMenus;
import model.ChatFactory;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Kept in a field so tearDown can pause, stop and destroy whatever activity a test built; it
   * stays null if a test fails before building one.
   */
  private ActivityController<BlacklistActivity> controller;

  @After
  public void tearDown() {
    if (controller != null)
      controller.pause().stop().destroy();
  }

  /**
   * Builds a fresh row view for each adapter position and joins the name texts, each followed by
   * ';'. Three rows give "Борис Петров;Вера Галкина;Глеб Гусев;" and an empty list gives "", so
   * comparisons check both content and order.
   */
  private String names(ListView list) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.blacklistUserNameText)).getText()).append(';');
    return sb.toString();
  }

  @Test
  public void theBlacklistShowsItsUsersRemovesOneAndIsCleared() {
    int me = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    rule.server.userApi.addToBlacklist(me, rule.server.addUser("boris@example.ru", "secret2", "Борис", "Петров"));
    rule.server.userApi.addToBlacklist(me, rule.server.addUser("vera@example.ru", "secret3", "Вера", "Галкина"));
    rule.server.userApi.addToBlacklist(me, rule.server.addUser("gleb@example.ru", "secret4", "Глеб", "Гусев"));
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // The screen is built only once the signed-in user is loaded, so its load runs as Анна.
    ServerRule.waitFor(() -> ChatFactory.getUser() != null);

    controller = Robolectric.buildActivity(BlacklistActivity.class).setup();
    BlacklistActivity activity = controller.get();
    ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
    // The load is asynchronous, so the test polls until all three rows appear in server order.
    ServerRule.waitFor(() -> "Борис Петров;Вера Галкина;Глеб Гусев;".equals(names(list)));

    // Position 1 is Вера Галкина, and the popup's second child removes her, which leaves Борис and
    // Глеб.
    list.getAdapter().getView(1, null, list).findViewById(R.id.blacklistUserMenuImgBtn).performClick();
    ViewGroup items = (ViewGroup) PopupMenus.getCurrent().getContentView();
    items.getChildAt(1).performClick(); // "Убрать из черного списка"
    ServerRule.waitFor(() -> "Борис Петров;Глеб Гусев;".equals(names(list)));

    activity.findViewById(R.id.activityBlacklistMainClearListLayout).performClick();
    // Lets pending work run so the confirmation dialog exists before it is looked up.
    ServerRule.settle();
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 0);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
    assertEquals("Черный список пуст",
        ((TextView) activity.findViewById(R.id.activityBlacklistNoUsersCaptionText)).getText().toString());
    // The clear must reach the server as well, not just empty the adapter.
    assertEquals(0, rule.server.userApi.blacklist(me).size());
  }

  @Test
  public void aBlacklistThatCannotBeLoadedIsNotShownAsEmpty() {
    controller = Robolectric.buildActivity(BlacklistActivity.class).setup(); // signed in as nobody: the server refuses
    TextView caption = controller.get().findViewById(R.id.activityBlacklistNoUsersCaptionText);
    // Waits until the caption leaves its loading text, then requires the failure text exactly, so
    // an empty-list caption fails the test.
    ServerRule.waitFor(() -> !"Загрузка...".equals(caption.getText().toString()));
    assertEquals("Не удалось загрузить черный список", caption.getText().toString());
  }
}
