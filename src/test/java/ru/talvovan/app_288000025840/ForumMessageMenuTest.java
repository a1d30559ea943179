/*
 * Tests of the "Избранное" submenu in a channel message's popup menu. channel() adds the users and
 * two messages on the server, and open() signs in, taps the channel and waits for the message
 * count. openFavouritesMenu taps a row's menu button and then "Избранное" through
 * ForumsFragmentTest.pick. Favourites and marks are written straight into FavoriteStore before the
 * screen opens. They are keyed by the channel id, the message id and "feed_msgs", and the tests
 * read them back from there afterwards.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.favorites.FavoriteStore;
import core.AppLog;

/** The favourites menu of a channel's message (MessageMenuClickListener), from the channel's row menu. */
@RunWith(RobolectricTestRunner.class)
public class ForumMessageMenuTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> controller;
  /**
   * Set by channel() and used later in each test, so channel() has to run before open().
   */
  int news;
  int anna;

  @After
  public void tearDown() {
    // Closes any dialog left open before the launcher is destroyed.
    DialogActivity.closeDialog();
    controller.pause().stop().destroy();
  }

  /** Anna's channel with two messages; the second is in the channel favourites. */
  int[] channel() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    news = rule.server.addChannel("Новости", anna);
    int first = rule.server.forums().post(news, anna, "", "первое", false, 1_700_000_000L);
    int second = rule.server.forums().post(news, anna, "", "второе", false, 1_700_000_060L);
    return new int[]{first, second};
  }

  ListView open(int count) {
    controller = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ContactsMainMenuActivity a = controller.get();
    ForumsFragmentTest.row(a, "Новости").performClick();
    ServerRule.waitFor(() -> a.findViewById(R.id.forumMessagesListView) != null
        && ((ListView) a.findViewById(R.id.forumMessagesListView)).getAdapter().getCount() == count);
    return a.findViewById(R.id.forumMessagesListView);
  }

  void openFavouritesMenu(ListView list, String text) {
    ForumFragmentTest.rowWith(list, text).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    ForumsFragmentTest.pick("Избранное");
  }

  @Test
  public void aFavouriteIsMovedAndRemovedAfterTheConfirmation() {
    int[] ids = channel();
    // Only the second message is a favourite, so the first message's row menu has no "Избранное"
    // entry.
    FavoriteStore.addFavorite(news, ids[1], "feed_msgs");
    ListView list = open(2);
    ForumFragmentTest.rowWith(list, "первое").findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    assertFalse(ForumsFragmentTest.menu().contains("Избранное"));

    openFavouritesMenu(list, "второе");
    assertEquals(List.of("Подвинуть выше", "Удалить из избранного"), ForumsFragmentTest.menu());
    // Moving the favourite up puts the second message at adapter position 0, checked by its subId.
    ForumsFragmentTest.pick("Подвинуть выше");
    assertEquals(ids[1], ((app.adapter.ForumMessage) list.getAdapter().getItem(0)).subId);

    openFavouritesMenu(list, "второе");
    ForumsFragmentTest.pick("Удалить из избранного");
    // Idling the main looper lets the confirmation dialog appear. Its view with id 2 is then
    // clicked, after which FavoriteStore no longer finds the favourite.
    ShadowLooper.idleMainLooper();
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertFalse(FavoriteStore.getMarkInfo(new FavoriteStore.FavoriteQuery(news, ids[1], "feed_msgs")).found);
  }

  @Test
  public void aMarkedMessageOpensItsMark() throws Exception {
    int[] ids = channel();
    // the mark on the message is the server's: it comes with the sync
    rule.server.marks().addMessageMark(anna, news, ids[0], "к собранию", 0);

    // No local favourite was added here. The menu is built from the mark that the sync brought,
    // and "Открыть пометку" starts MarkEditActivity with the mark text in the "mark_text" extra.
    ListView list = open(2);
    openFavouritesMenu(list, "первое");
    assertEquals(List.of("Открыть пометку", "Установить флажок", "Установить напоминание", "Подвинуть ниже",
        "Удалить из избранного"), ForumsFragmentTest.menu());
    ForumsFragmentTest.pick("Открыть пометку");
    Intent edit = Shadows.shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals("к собранию", edit.getStringExtra("mark_text"));
  }

  @Test
  public void aWeeklyReminderFromTheMenuIsKeptWithTheMark() {
    // Exact alarms are allowed in the shadow AlarmManager before a reminder is set.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    int[] ids = channel();
    FavoriteStore.addFavorite(news, ids[0], "feed_msgs");
    FavoriteStore.MarkInfo mark = new FavoriteStore.MarkInfo();
    mark.elementId = new AppLog.ElementId(1, news);
    mark.chatId = news;
    mark.msgId = ids[0];
    mark.text = "к собранию";
    // A one-time reminder one hour from now, in seconds since the epoch, is saved with the mark
    // before the screen opens.
    mark.reminder = (int) (System.currentTimeMillis() / 1000) + 3600;
    FavoriteStore.saveMark(mark);

    openFavouritesMenu(open(2), "первое");
    ForumsFragmentTest.pick("Установить напоминание");
    // ElementMarksTest.saveWeekly completes the reminder choice and returns the expected next
    // time. The only stored mark must then hold that time and a periodic rule whose parsed "type"
    // is "1".
    int next = ElementMarksTest.saveWeekly();
    mark = FavoriteStore.getAllMarks().get(0);
    assertEquals(next, mark.reminder);
    assertEquals("1", app.animation.ReminderHelper.parseReminder(mark.periodicReminder).get("type"));
  }
}
