/*
 * Tests the chat between Anna and Boris in OtherUserActivity's messages list. users adds both to
 * the test server and links them as contacts, and each case then seeds messages. openChat launches
 * the launcher as Anna and asks it to open Boris's messages. It builds OtherUserActivity from the
 * intent that call started and waits until the list holds the expected number of messages. row
 * renders one row from the adapter at a fixed width so visibilities and line limits are computed.
 * relayout sizes the list so scroll positions can be checked. tearDown closes any dialog and
 * destroys the chat screen before the launcher, skipping whichever was never opened.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.favorites.FavoriteStore;
import core.AppLog;
import ru.talvovan.app_288000025840.utils.TextViewWithPostfix;

/** The chat with a user: the messages tab of OtherUserActivity, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Kept so tearDown can destroy them; both stay null if a case fails before openChat.
   */
  private ActivityController<ContactsMainMenuActivity> launcher;
  private ActivityController<OtherUserActivity> screen;
  /**
   * Server user ids, set by users().
   */
  int anna;
  int boris;

  @After
  public void tearDown() {
    DialogActivity.closeDialog();
    if (screen != null)
      screen.pause().stop().destroy();
    if (launcher != null)
      launcher.pause().stop().destroy();
  }

  /** Anna opens her chat with Boris from the launcher; waits for count messages. */
  ListView openChat(int count) {
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    // The launcher only starts the chat; the intent is read back from its shadow and the activity
    // is built by hand.
    launcher.get().openMessages(boris, false);
    Intent intent = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
    screen = Robolectric.buildActivity(OtherUserActivity.class, intent).setup();
    OtherUserActivity a = screen.get();
    // The list view may not exist and its adapter may be null until the messages tab is attached
    // and loaded, so each part is checked before the count.
    ServerRule.waitFor(() -> a.findViewById(R.id.userMessagesListView) != null
        && ((ListView) a.findViewById(R.id.userMessagesListView)).getAdapter() != null
        && ((ListView) a.findViewById(R.id.userMessagesListView)).getAdapter().getCount() == count);
    ListView list = a.findViewById(R.id.userMessagesListView);
    list.measure(0, 0);
    // A 20000-pixel height lets the list lay out child views for all the seeded rows used here.
    list.layout(0, 0, 1000, 20000);
    return list;
  }

  void users() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    rule.server.addContact(anna, boris, 0);
  }

  static View row(ListView list, int position) {
    View row = list.getAdapter().getView(position, null, list);
    // Exact 1000-pixel width with unspecified height, then a layout at the measured height, so
    // wrapping and collapse state are worked out.
    row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
    row.layout(0, 0, 1000, row.getMeasuredHeight());
    return row;
  }

  static String text(View row) {
    return ((TextView) row.findViewById(R.id.msgText)).getText().toString();
  }

  @Test
  public void theChatShowsTheMessagesAndSendsANewOne() throws Exception {
    users();
    // Added in this order, Boris's greeting is row 0 and Anna's is row 1.
    rule.server.chat.addMessage(boris, anna, "Привет, Анна");
    rule.server.chat.addMessage(anna, boris, "Привет, Борис");

    ListView list = openChat(2);
    assertTrue(text(row(list, 0)).startsWith("Привет, Анна"));
    assertTrue(text(row(list, 1)).startsWith("Привет, Борис"));
    // The first message has a date header shown above it.
    assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.messageDateLayout).getVisibility());

    OtherUserActivity a = screen.get();
    a.findViewById(R.id.userMessagesSendBtn).performClick();
    // Sending with empty input only shows a toast; nothing is added.
    assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
    ((EditText) a.findViewById(R.id.userMessagesInputText)).setText("Как дела?");
    a.findViewById(R.id.userMessagesSendBtn).performClick();
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 3);
    // The server now holds the three texts in order, and the input is cleared.
    assertEquals(List.of("Привет, Анна", "Привет, Борис", "Как дела?"), rule.server.chat.texts(anna, boris));
    assertTrue(text(row(list, 2)).startsWith("Как дела?"));
    assertEquals("", ((EditText) a.findViewById(R.id.userMessagesInputText)).getText().toString());
  }

  @Test
  public void anUnclosedTagStaysAsText() throws Exception {
    users();
    // An opening "[b]" with no closing tag is shown as plain text.
    rule.server.chat.addMessage(boris, anna, "Скидка [b]10%");
    assertTrue(text(row(openChat(1), 0)).startsWith("Скидка [b]10%"));
  }

  @Test
  public void aLongMessageExpandsAndCollapses() throws Exception {
    users();
    StringBuilder longText = new StringBuilder();
    // Twenty lines from "строка 1" to "строка 20"; trim drops the final newline.
    for (int i = 1; i <= 20; i++)
      longText.append("строка ").append(i).append("\n");
    rule.server.chat.addMessage(boris, anna, longText.toString().trim());

    ListView list = openChat(1);
    View row = row(list, 0);
    View more = row.findViewById(R.id.messageMoreImgLayout);
    TextViewWithPostfix body = row.findViewById(R.id.msgText);
    assertEquals(View.VISIBLE, more.getVisibility());
    // The long message starts collapsed to 10 lines; each tap on the more button switches between
    // Integer.MAX_VALUE and 10.
    assertEquals(10, body.getMaxLines());
    more.performClick();
    assertEquals(Integer.MAX_VALUE, body.getMaxLines());
    more.performClick();
    assertEquals(10, body.getMaxLines());
  }

  @Test
  public void aQuoteLeadsToTheQuotedMessageAndBackReturns() throws Exception {
    users();
    int first = rule.server.chat.addMessage(boris, anna, "Где встреча?");
    // Thirty filler messages push the quoted message far above the bottom, so the list opens with
    // first visible position above 0.
    for (int i = 0; i < 30; i++)
      rule.server.chat.addMessage(anna, boris, "заполнение " + i);
    // Prefixing quoteOf(first) makes message 31 quote message 0, for 32 messages in all.
    rule.server.chat.addMessage(anna, boris, rule.server.chat.quoteOf(first) + "У входа");

    ListView list = openChat(32);
    relayout(list);
    // Position shown at the bottom of the chat, kept to compare after going back.
    int end = list.getFirstVisiblePosition();
    assertTrue(end > 0);
    View quote = row(list, 31).findViewById(R.id.messageContentQuoteView);
    assertEquals(View.VISIBLE, quote.getVisibility());
    assertEquals("Где встреча?", ((TextView) quote.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
    // Tapping the quote scrolls to position 0; back then returns to end instead of finishing the
    // activity.
    quote.performClick();
    relayout(list);
    assertEquals(0, list.getFirstVisiblePosition());
    screen.get().onBackPressed();
    relayout(list);
    assertEquals(end, list.getFirstVisiblePosition());
    assertFalse(screen.get().isFinishing());
  }

  @Test
  public void aRecycledRowShowsAQuoteWithoutHeaderWithoutTheLastSender() throws Exception {
    users();
    int first = rule.server.chat.addMessage(boris, anna, "Где встреча?");
    rule.server.chat.addMessage(anna, boris, rule.server.chat.quoteOf(first) + "У входа");
    // A quote tag with no known sender.
    rule.server.chat.addMessage(anna, boris, "[quote x]Без автора[/quote]Да");

    ListView list = openChat(3);
    // Row 2 is built from the recycled view of row 1, whose quote showed a sender and a time; both
    // must be hidden for a quote without them.
    View row = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
    assertEquals("Без автора", ((TextView) row.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
    assertEquals(View.GONE, row.findViewById(R.id.messageContentQuoteSenderName).getVisibility());
    assertEquals(View.GONE, row.findViewById(R.id.messageContentQuoteTimeValue).getVisibility());
  }

  /**
   * The 400-pixel height holds only a few rows, so the first visible position shows where the list
   * is scrolled.
   */
  static void relayout(ListView list) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1000, 400);
  }

  @Test
  public void aForwardedAuthorOpensThatUser() throws Exception {
    users();
    int clara = rule.server.addUser("clara@example.ru", "secret3", "Клара", "Новикова");
    rule.server.chat.addForwarded(boris, anna, "Пересланное", clara, 1_700_000_000);

    ListView list = openChat(1);
    View row = row(list, 0);
    assertEquals(View.VISIBLE, row.findViewById(R.id.messageOriginalAuthorLayout).getVisibility());
    assertEquals("Клара Новикова", ((TextView) row.findViewById(R.id.messageOriginalAuthorName)).getText().toString());
    row.findViewById(R.id.messageOriginalAuthorImg).performClick();
    Intent user = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(OtherUserActivity.class.getName(), user.getComponent().getClassName());
    // The opened user is passed as "2:" followed by Clara's id.
    assertEquals("2:" + clara, user.getStringExtra("bundle_param_element"));
  }

  @Test
  public void anAttachmentAndALinkOpen() throws Exception {
    users();
    // The attachment's file_url is URL-encoded in the JSON; opening it must yield the decoded URL.
    rule.server.chat.addMessage(boris, anna, "План[files_json]{\"files\":[{\"file_ext\":\"pdf\",\"file_size\":2048,"
        + "\"file_url\":\"http%3A%2F%2Fexample.org%2Fplan.pdf\",\"file_name\":\"plan.pdf\"}]}[/files_json]");
    rule.server.chat.addMessage(boris, anna, "http://example.org/page");

    ListView list = openChat(2);
    View row = row(list, 0);
    TextView file = row.findViewById(R.id.fileAttachmentInListFileNameText);
    assertEquals("plan.pdf", file.getText().toString());
    file.performClick();
    Intent view = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://example.org/plan.pdf", view.getDataString());

    TextView link = row(list, 1).findViewById(R.id.msgText);
    long t = SystemClock.uptimeMillis();
    // A down then an up at (5,5), 50 ms apart, act as a tap on the link at the start of the text.
    link.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    link.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    Intent browser = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals("http://example.org/page", browser.getDataString());
  }

  @Test
  public void theMenuOfAMarkedFavouriteMovesItAndRemovesItAfterTheConfirmation() throws Exception {
    users();
    rule.server.chat.addMessage(boris, anna, "первое");
    int second = rule.server.chat.addMessage(boris, anna, "второе");
    // The second message is a favourite in chat 1 under "msgs_with_user" and has a mark with text,
    // so its menu offers going to the mark first.
    FavoriteStore.addFavorite(1, second, "msgs_with_user");
    FavoriteStore.MarkInfo mark = new FavoriteStore.MarkInfo();
    mark.elementId = new AppLog.ElementId(2, boris);
    mark.chatId = 1;
    mark.msgId = second;
    mark.text = "запомнить";
    FavoriteStore.saveMark(mark);

    ListView list = openChat(2);
    row(list, 1).findViewById(R.id.msgContextMenuImg).performClick();
    assertEquals(List.of("К пометке", "Установить флажок", "Установить напоминание", "Подвинуть выше", "Удалить из избранного"),
        ForumsFragmentTest.menu());
    ForumsFragmentTest.pick("К пометке");
    Intent edit = Shadows.shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
    // The mark's text is passed to the editor as mark_text.
    assertEquals("запомнить", edit.getStringExtra("mark_text"));

    row(list, 1).findViewById(R.id.msgContextMenuImg).performClick();
    ForumsFragmentTest.pick("Установить флажок");
    // "Зелёный" is stored as flag 4.
    ForumsFragmentTest.pick("Зелёный");
    assertEquals(4, FavoriteStore.findMark(mark.markId.type, mark.markId.id).flag);

    row(list, 1).findViewById(R.id.msgContextMenuImg).performClick();
    ForumsFragmentTest.pick("Подвинуть выше");
    // Moving it up puts the second message at position 0.
    assertTrue(text(row(list, 0)).startsWith("второе"));

    // The mark is removed first, so removing from favourites acts on a favourite with no mark.
    FavoriteStore.removeMark(null, mark.markId.type, mark.markId.id, 1, second, "msgs_with_user");
    row(list, 0).findViewById(R.id.msgContextMenuImg).performClick();
    ForumsFragmentTest.pick("Удалить из избранного");
    // Running the main looper lets the confirmation dialog appear before the view with id 2 in it
    // is clicked.
    ShadowLooper.idleMainLooper();
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    // The favourite is no longer found in the store.
    assertFalse(FavoriteStore.getMarkInfo(new FavoriteStore.FavoriteQuery(1, second, "msgs_with_user")).found);
  }

  @Test
  public void aRecycledRowOfAFavouriteWithoutAMarkShowsNoFlag() throws Exception {
    users();
    int first = rule.server.chat.addMessage(boris, anna, "первое");
    int second = rule.server.chat.addMessage(boris, anna, "второе");
    FavoriteStore.addFavorite(1, first, "msgs_with_user");
    FavoriteStore.addFavorite(1, second, "msgs_with_user");
    FavoriteStore.MarkInfo mark = new FavoriteStore.MarkInfo();
    mark.elementId = new AppLog.ElementId(2, boris);
    mark.chatId = 1;
    mark.msgId = second;
    // A mark without text or flag is saved for the second message only.
    FavoriteStore.saveMark(mark);

    ListView list = openChat(2);
    View marked = list.getAdapter().getView(1, null, list);
    assertEquals(View.VISIBLE, marked.findViewById(R.id.msgMarkFlagImgRightLayout).getVisibility());
    // Row 0 reuses the view of the marked row 1; since message 0 has no mark, the flag and
    // reminder images must be hidden, not carried over.
    View row = list.getAdapter().getView(0, marked, list);
    assertEquals(View.GONE, row.findViewById(R.id.msgMarkFlagImgRightLayout).getVisibility());
    assertEquals(View.GONE, row.findViewById(R.id.msgMarkReminderImgRightLayout).getVisibility());
  }
}
