/*
 * Tests the notifications screen opened from the main menu. Notifications are created on the test
 * server for two users, Anna's account is synced, and the test waits until her two rows are in the
 * local notifications table. The screen must show one tab per notification group, with a ListView
 * page in a ViewPager2 for each. A click opens the element's screen with its id, and back first
 * walks back through the pages before it finishes the screen. Every controller opened goes into a
 * list that tearDown closes.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import model.Element;
import storage.LocalDatabase;

/** The user's notifications from the server, reached from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class TalvovanNotificationsActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Filled by the AttentionOnActivityTest helpers with every controller they open, so tearDown can
   * close them all even after a failed assertion.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  private static ListView page(ViewPager2 pager, int position) {
    // Idling the main looper lets ViewPager2 lay out its pages. Its first child is the
    // RecyclerView, and the item view at a position is that page's ListView.
    ShadowLooper.idleMainLooper();
    RecyclerView recycler = (RecyclerView) pager.getChildAt(0);
    return (ListView) recycler.findViewHolderForAdapterPosition(position).itemView;
  }

  @Test
  public void notificationsAreGroupedByTabOpenTheirElementAndBackWalksThePages() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int vera = rule.server.addUser("vera@example.ru", "secret3", "Вера", "Зайцева");
    rule.server.addContact(anna, vera, 0);
    int channel = rule.server.addChannel("Новости", anna);
    rule.server.reminders.addNotification(anna, "Каналы", Element.CHANNEL, channel, "Новости", "Новый пост");
    rule.server.reminders.addNotification(anna, "Важные", Element.USER, vera, "Вера Зайцева", "Напомнила о встрече");
    // This one belongs to Vera, so it must not reach Anna's cache. That is why the wait is for a
    // count of exactly 2.
    rule.server.reminders.addNotification(vera, "Важные", Element.USER, anna, "Анна Орлова", "не для Анны");
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> count() == 2);

    Intent intent = AttentionOnActivityTest.openFromMainMenu(opened, "Уведомления");
    TalvovanNotificationsActivity screen = AttentionOnActivityTest.open(opened, TalvovanNotificationsActivity.class, intent);
    TabLayout tabs = screen.findViewById(R.id.talvovanNotificationsTabLayout);
    ViewPager2 pager = screen.findViewById(R.id.talvovanNotificationsViewPager);
    assertEquals(2, tabs.getTabCount());
    // The tabs are not in the order the notifications were added: "Каналы" was created first but
    // is the second tab.
    assertEquals("Важные", tabs.getTabAt(0).getText().toString());
    assertEquals("Каналы", tabs.getTabAt(1).getText().toString());
    ListView important = page(pager, 0);
    assertEquals(1, important.getAdapter().getCount());

    // ELEMENT_SCREENS is static, so the entry is removed in finally. Otherwise it would leak into
    // later tests. The click then starts an intent whose element_id is Vera's id.
    BaseActivity.ELEMENT_SCREENS.put(Element.USER, Activity.class); // as the element screen's area registers itself
    try {
      shadowOf(important).performItemClick(0);
      Intent opened = shadowOf(screen).getNextStartedActivity();
      assertEquals(vera, opened.getIntExtra("element_id", 0));
    } finally {
      BaseActivity.ELEMENT_SCREENS.remove(Element.USER);
    }

    // After selecting tab 1 and idling, the pager is on page 1. Back returns to page 0 without
    // finishing the screen, and a second back finishes it.
    tabs.getTabAt(1).select();
    ShadowLooper.idleMainLooper();
    assertEquals(1, pager.getCurrentItem());
    screen.onBackPressed();
    assertEquals(0, pager.getCurrentItem());
    assertFalse(screen.isFinishing());
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
  }

  private static int count() {
    // Counts the rows of the notifications table with a raw query. The cursor is closed in finally
    // even if reading fails.
    android.database.Cursor c = LocalDatabase.getDatabase().rawQuery("SELECT COUNT(*) FROM notifications", null);
    try {
      c.moveToFirst();
      return c.getInt(0);
    } finally {
      c.close();
    }
  }
}
