/*
 * Follows one message from posting to its edit history. The channel owner signs in and opens the
 * channel, then edits its only message through "Изменить" in OneForumMessageActivity. The test
 * then opens "История изменений" and checks that ForumOneMsgChangesActivity lists both versions.
 * Robolectric only records the intents the launcher starts, so each screen is built by hand from
 * the recorded intent.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

/** A message's edit history, from the message's menu in the channel. */
@RunWith(RobolectricTestRunner.class)
public class ForumOneMsgChangesActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private ActivityController<ContactsMainMenuActivity> launcher;

  @After
  public void tearDown() {
    launcher.pause().stop().destroy();
  }

  @Test
  public void theHistoryListsEachVersion() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    int news = rule.server.addChannel("Новости", boris);
    // A second user joins the channel, but the owner is the one who signs in and edits.
    rule.server.joinChannel(news, anna);
    rule.server.forums().post(news, boris, "", "черновик", false, 1_700_000_000L);
    launcher = ForumsFragmentTest.launch("boris@example.ru", "secret2");
    ForumsFragmentTest.row(launcher.get(), "Новости").performClick();
    // Idling lets the channel fragment attach before its message list is looked up.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    ListView list = launcher.get().findViewById(R.id.forumMessagesListView);
    ServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
    list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    ForumsFragmentTest.pick("Изменить");
    Intent editIntent = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
    OneForumMessageActivity edit = Robolectric.buildActivity(OneForumMessageActivity.class, editIntent).setup().get();
    TextView text = edit.findViewById(R.id.oneForumMessageText);
    // Waits until the editor has filled in the current text before it is replaced.
    ServerRule.waitFor(() -> text.getText().length() > 0);
    text.setText("итог");
    edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
    // Saving finishes the editor once the change is sent, so the test waits for isFinishing before
    // reopening the menu.
    ServerRule.waitFor(edit::isFinishing);

    // The row is built again from the same adapter; the launcher was not recreated, so the list
    // reference is still valid.
    list.getAdapter().getView(0, null, list).findViewById(R.id.oneForumMsgContentMenuBtn).performClick();
    ForumsFragmentTest.pick("История изменений");
    Intent next = Shadows.shadowOf(launcher.get()).getNextStartedActivity();
    ForumOneMsgChangesActivity history = Robolectric.buildActivity(ForumOneMsgChangesActivity.class, next).setup().get();
    assertEquals("История изменений", history.getSupportActionBar().getTitle());
    ListView versions = history.findViewById(R.id.forumMsgChangesListView);
    // Two entries are expected: the original and the edit. The edited text is at position 1, and
    // the header at position 0 names the author.
    ServerRule.waitFor(() -> versions.getAdapter().getCount() == 2);
    TextView last = versions.getAdapter().getView(1, null, versions).findViewById(R.id.forumMsgChangeText);
    assertEquals("итог", last.getText().toString());
    assertTrue(((TextView) versions.getAdapter().getView(0, null, versions).findViewById(R.id.forumMsgChangeHeader))
        .getText().toString().contains("Борис Лебедев"));
  }
}
