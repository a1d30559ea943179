/*
 * Checks the screen for writing a channel message: new messages, edits, answers and refusals.
 * `openNews` makes anna the owner of "Новости" with one message, opens its messages inside the
 * launcher and waits for the list. Each action there then starts `OneForumMessageActivity`, which
 * `writer` takes from the launcher's started intents. Saving finishes that screen; pausing and
 * resuming the launcher reloads the list so new rows appear.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Writing, editing and answering a channel message, from the channel's messages. */
@RunWith(RobolectricTestRunner.class)
public class OneForumMessageActivityTest {
  /**
   * Gives each test a fresh fake server holding the channel and its messages.
   */
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> launcher;
  /**
   * Id of the channel made by `openNews`.
   */
  private int news;
  /**
   * Id of the channel's first message, used to count its versions after an edit.
   */
  private int first;

  /**
   * Callers pass the row count expected once loading ends; a wrong count means the wait never
   * holds.
   */
  ListView openNews(int count) {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    news = rule.server.addChannel("Новости", anna);
    first = rule.server.forums().post(news, anna, "Тема", "первое", false, 1_700_000_000L);
    launcher = ForumsFragmentTest.launch("anna@example.ru", "secret1");
    // Tapping the channel row opens its messages inside the launcher, where
    // `forumMessagesListView` is found.
    ForumsFragmentTest.row(launcher.get(), "Новости").performClick();
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    ListView list = launcher.get().findViewById(R.id.forumMessagesListView);
    ServerRule.waitFor(() -> list.getAdapter().getCount() == count);
    return list;
  }

  /** The writing screen the tap opened. */
  ActivityController<OneForumMessageActivity> writer() {
    // Takes the screen the last tap started, so each test must tap before each call.
    Intent next = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
    assertEquals(OneForumMessageActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(OneForumMessageActivity.class, next).setup();
  }

  @After
  public void tearDown() {
    // Every test calls `openNews` first, so `launcher` is always set by this point.
    launcher.pause().stop().destroy();
  }

  @Test
  public void aNewMessageIsSavedAndShownInTheChannel() {
    ListView list = openNews(1);
    launcher.get().findViewById(R.id.forumWriteText).performClick();
    OneForumMessageActivity w = writer().get();
    assertEquals("Новое сообщение", w.getSupportActionBar().getTitle());
    ((EditText) w.findViewById(R.id.oneForumMessageSubjectValue)).setText("Собрание");
    ((EditText) w.findViewById(R.id.oneForumMessageText)).setText("в пятницу");
    ((CheckBox) w.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(true);
    // Saving sends the message to the server and finishes the screen once it is stored, which the
    // wait below relies on.
    w.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    ServerRule.waitFor(w::isFinishing);
    // Texts come back in posting order: the first message, then the new one.
    assertEquals(List.of("первое", "в пятницу"), rule.server.forums().texts(news));

    // Pausing and resuming the launcher reloads the list, which grows to two rows.
    launcher.pause().resume();
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 2);
  }

  @Test
  public void editingLoadsTheMessageAndAnsweringQuotesIt() {
    ListView list = openNews(1);
    list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    // "Изменить" from the row's menu opens the writing screen in edit mode.
    ForumsFragmentTest.pick("Изменить");
    OneForumMessageActivity edit = writer().get();
    EditText text = edit.findViewById(R.id.oneForumMessageText);
    // The message's text loads asynchronously, so the test waits before replacing it.
    ServerRule.waitFor(() -> "первое".equals(text.getText().toString()));
    text.setText("первое, исправленное");
    edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    ServerRule.waitFor(edit::isFinishing);
    // An edit replaces the text in place: the channel still holds one message, which now has 2
    // versions.
    assertEquals(List.of("первое, исправленное"), rule.server.forums().texts(news));
    assertEquals(2, rule.server.forums().versions(first));

    // The row is rebuilt from the adapter so its answer view belongs to the edited message.
    list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentAnswerView).performClick();
    OneForumMessageActivity answer = writer().get();
    TextView caption = answer.findViewById(R.id.oneForumMessageCaption);
    // The answer screen quotes the edited text in its caption.
    ServerRule.waitFor(() -> caption.getText().toString().contains("первое, исправленное"));
    ((EditText) answer.findViewById(R.id.oneForumMessageText)).setText("согласна");
    answer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    ServerRule.waitFor(answer::isFinishing);
    launcher.pause().resume();
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 2);
    View row = ForumFragmentTest.rowWith(list, "согласна");
    // The answer shows in the list with its quote visible.
    assertEquals(View.VISIBLE, row.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility());
  }

  @Test
  public void anEmptyTextOrAStrangersMessageIsRefused() {
    openNews(1);
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    int other = rule.server.addChannel("Чужой", boris);
    launcher.get().findViewById(R.id.forumWriteText).performClick();
    OneForumMessageActivity w = writer().get();
    // Saving with no text only shows a toast; nothing is sent.
    w.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());

    // Opens the writing screen straight on boris's channel, "1:" followed by its id, where anna is
    // not a member.
    Intent stranger = new Intent(w, OneForumMessageActivity.class)
        .putExtra("forum_action_type", 0).putExtra("bundle_param_element", "1:" + other);
    OneForumMessageActivity s = Robolectric.buildActivity(OneForumMessageActivity.class, stranger).setup().get();
    ((EditText) s.findViewById(R.id.oneForumMessageText)).setText("привет");
    s.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    // The server refuses anna's post; the toast arrives asynchronously, so the test waits for it.
    ServerRule.waitFor(() -> "Писать в канал могут только его участники".equals(ShadowToast.getTextOfLatestToast()));
    // A refused post keeps the screen open and leaves the channel empty.
    assertFalse(s.isFinishing());
    assertTrue(rule.server.forums().texts(other).isEmpty());
  }
}
