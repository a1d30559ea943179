/*
 * Robolectric tests of the channel screen in the launcher, run against the server that ServerRule
 * starts for each test. Each test first adds users, a channel and messages to that server. It then
 * signs in through ForumsFragmentTest.launch, taps the channel's row and reads the message list.
 * openChannel waits until the list's adapter holds the expected number of messages and gives the
 * list a size. rowWith finds one message by its text, building the row from the adapter.
 * openChannel sets the controller field and tearDown destroys it, so each test here calls
 * openChannel before it ends.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A channel's messages, opened from the forums tab. */
@RunWith(RobolectricTestRunner.class)
public class ForumFragmentTest {
  /**
   * Each test adds its data to rule.server before opening the screen, because the sign-in in
   * launch syncs what the server holds at that moment.
   */
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> controller;

  @After
  public void tearDown() {
    // Drives the activity through pause, stop and destroy so no screen is left alive for the next
    // test.
    controller.pause().stop().destroy();
  }

  /** Anna's channel "Новости" opened from the tab; waits for count messages. */
  ListView openChannel(int count) {
    controller = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    ContactsMainMenuActivity a = controller.get();
    ForumsFragmentTest.row(a, "Новости").performClick();
    // The null check comes first because the message list view does not exist until the channel
    // fragment is shown; only then is the adapter count compared.
    ServerRule.waitFor(() -> a.findViewById(R.id.forumMessagesListView) != null
        && ((ListView) a.findViewById(R.id.forumMessagesListView)).getAdapter().getCount() == count);
    ListView list = a.findViewById(R.id.forumMessagesListView);
    // Measuring and laying out the list in a 1000 by 20000 box gives it a real size, which the
    // tests need before reading or clicking its views.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 20000);
    return list;
  }

  /**
   * Builds a fresh row for each adapter position with getView(i, null, list), so it sees bound
   * data whether or not the row is on screen. It returns the first row whose standard content text
   * contains the given text, and fails the test if no row matches.
   */
  static View rowWith(ListView list, String text) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (((TextView) row.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().contains(text))
        return row;
    }
    throw new AssertionError("no message " + text);
  }

  @Test
  public void theMessagesShowTheirMarksAndOlderOnesComeUntilTheEnd() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int news = rule.server.addChannel("Новости", anna);
    long day = 86400;
    // The 24 plain messages are one minute apart, and the pinned message and its answer come a day
    // later, making 26 in all. With a first page of 20, six older messages are left for the
    // load-more button, among them "сообщение 1".
    for (int i = 1; i <= 24; i++)
      rule.server.forums().post(news, anna, "", "сообщение " + i, false, 1_700_000_000L + i * 60);
    int pinned = rule.server.forums().post(news, anna, "Важно", "закреплённое", true, 1_700_000_000L + day);
    rule.server.forums().pin(pinned, true);
    rule.server.forums().attach(pinned, "files/plan.pdf");
    rule.server.forums().answer(pinned, anna, "ответ", 1_700_000_000L + day + 60);

    ListView list = openChannel(20);
    View first = rowWith(list, "закреплённое");
    // The pinned message shows its date block, its pin icon and its attachments block. The answer
    // posted a minute later has its date block GONE (see the answer checks below).
    assertEquals(View.VISIBLE, first.findViewById(R.id.oneForumMsgDateLayout).getVisibility());
    assertEquals(View.VISIBLE, first.findViewById(R.id.oneForumMsgContentImgPinned).getVisibility());
    // The message title "Важно" comes before the body in the same text view.
    assertTrue(((TextView) first.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().startsWith("Важно"));
    assertEquals(View.VISIBLE, first.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout).getVisibility());
    View answer = rowWith(list, "ответ");
    // The answer's quote view holds the text of the message it answers.
    assertEquals("закреплённое", ((TextView) answer.findViewById(R.id.oneForumMsgContentQuoteTextValue)).getText().toString());
    assertEquals(View.GONE, answer.findViewById(R.id.oneForumMsgDateLayout).getVisibility());

    View more = controller.get().findViewById(R.id.forumLoadMoreText);
    more.performClick();
    // After one tap, all 26 messages are loaded and the button is hidden, so the oldest message
    // can be found.
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 26);
    assertEquals(View.GONE, more.getVisibility());
    rowWith(list, "сообщение 1");
  }

  @Test
  public void olderMessagesThatCannotBeLoadedSaySoAndTheShownOnesStay() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int news = rule.server.addChannel("Новости", anna);
    // 21 messages leave exactly one older message past the first page of 20.
    for (int i = 1; i <= 21; i++)
      rule.server.forums().post(news, anna, "", "сообщение " + i, false, 1_700_000_000L + i * 60);
    ListView list = openChannel(20);
    // The server is stopped after the first page has loaded, so the load-more request fails. The
    // test expects the error toast, the 20 rows kept and the button still shown.
    rule.server.stop();
    controller.get().findViewById(R.id.forumLoadMoreText).performClick();
    ServerRule.waitFor(() -> "Ошибка выполнения запроса на сервер".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(20, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, controller.get().findViewById(R.id.forumLoadMoreText).getVisibility());
  }

  @Test
  public void theOpenChannelAndTheTabShownStayWhenTheScreenIsRecreated() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int news = rule.server.addChannel("Новости", anna);
    rule.server.forums().post(news, anna, "", "сообщение", false, 1_700_000_000L);
    openChannel(1);
    // recreate rebuilds the activity from its saved state. The test waits until the channel's
    // message list is shown again and the "Каналы" tab is still selected.
    controller.recreate();
    ServerRule.waitFor(() -> controller.get().findViewById(R.id.forumMessagesListView) != null
        && controller.get().findViewById(R.id.forumMessagesListView).isShown());
    TabLayout tabs = controller.get().findViewById(R.id.mainMenuTabs);
    assertEquals("Каналы", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());

    // The tab at index 3 is selected, and settle lets pending work finish before the second
    // recreate. Afterwards that tab, captioned "Пометки", is selected and the main container holds
    // AllMarksFragment.
    tabs.getTabAt(3).select();
    ServerRule.settle();
    controller.recreate();
    tabs = controller.get().findViewById(R.id.mainMenuTabs);
    assertEquals("Пометки", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    ServerRule.waitFor(() -> controller.get().getSupportFragmentManager()
        .findFragmentById(R.id.mainMenuContainer) instanceof app.contacts.AllMarksFragment);
  }

  @Test
  public void aLinkInAMessageOpensInTheBrowser() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int news = rule.server.addChannel("Новости", anna);
    rule.server.forums().post(news, anna, "", "см. http://example.org/page", false, 1_700_000_000L);
    rule.server.forums().post(news, anna, "", "файл webdav://127.0.0.1/docs/a.txt#setting=0", false, 1_700_000_060L);

    ListView list = openChannel(2);
    // a link to a file in the WebDAV store is a link as well (the link handler opens the store)
    Spanned file = (Spanned) ((TextView) rowWith(list, "webdav://").findViewById(R.id.oneForumMsgStandardContentTextView)).getText();
    assertEquals("webdav://127.0.0.1/docs/a.txt#setting=0",
        file.subSequence(file.getSpanStart(file.getSpans(0, file.length(), ClickableSpan.class)[0]), file.length()).toString());
    TextView text = rowWith(list, "example.org").findViewById(R.id.oneForumMsgStandardContentTextView);
    Spanned spanned = (Spanned) text.getText();
    // The span's onClick is called directly. Robolectric records the started activity, which must
    // be an ACTION_VIEW intent carrying the http address as its data.
    spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    Intent browser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://example.org/page", browser.getDataString());
  }
}
