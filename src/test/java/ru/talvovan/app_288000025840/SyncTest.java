/*
 * Checks the sync against the local server that ServerRule starts for each test. The first test
 * creates three users and their contacts, group, channel and service on that server. It then signs
 * in as two of them in turn, syncing each time, and reads the cached elements by kind to show that
 * each account gets only its own data. The second test starts a batch edit of an event on one
 * thread and opens the marks database on another, and requires the editing thread to finish within
 * five seconds.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import account.AccountType;
import app.core.Accounts;
import model.ChatFactory;
import model.Element;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Saves the account, starts a sync, then blocks in ServerRule.waitFor until the cached user's
   * email is the one just signed in. Without this wait, the assertions after the second sign-in
   * could still read the first user's cache.
   */
  private static void signInAndSync(String email, String password) {
    BaseActivity.saveAccount(true, email, password, 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null && email.equals(ChatFactory.getUser().get("email")));
  }

  /**
   * Each name gets a trailing ';', so one element gives "Вера Зайцева;" and none gives "". A
   * single string compare therefore checks the names, their count and their order.
   */
  private static String names(int kind) {
    StringBuilder sb = new StringBuilder();
    List<Element> all = ChatFactory.getAll(kind);
    for (Element e : all)
      sb.append(e.name).append(';');
    return sb.toString();
  }

  @Test
  public void eachUserGetsOnlyTheirOwnData() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Лебедев");
    int vera = rule.server.addUser("vera@example.ru", "secret3", "Вера", "Зайцева");
    rule.server.addContact(anna, vera, rule.server.addGroup(anna, "Работа"));
    rule.server.addContact(boris, anna, 0);
    int channel = rule.server.addChannel("Новости", anna);
    rule.server.addUserService(anna, rule.server.addService("Погода", "http://127.0.0.1/weather", "Прогноз"));

    signInAndSync("anna@example.ru", "secret1");
    assertEquals(anna, Accounts.getCurrentAccountId());
    assertEquals("Вера Зайцева;", names(Element.USER));
    assertEquals("Работа;", names(Element.GROUP));
    assertEquals("Новости;", names(Element.CHANNEL));
    assertEquals("Погода;", names(Element.SERVICE));

    // Same cache, second account: after Boris's sync only Anna is listed, and Anna's group,
    // channel and service are all gone.
    signInAndSync("boris@example.ru", "secret2");
    assertEquals(boris, Accounts.getCurrentAccountId());
    assertEquals("Анна Орлова;", names(Element.USER));
    assertEquals("", names(Element.GROUP) + names(Element.CHANNEL) + names(Element.SERVICE));
  }

  /** A flag saved in a batch (NoteEditor) while the sync opens the marks table: neither waits on the other. */
  @Test
  public void aBatchEditDuringTheSyncDoesNotHang() throws InterruptedException {
    events.Events.Event flags = events.Events.find(core.Codes.codeFor(3, 65));
    // Order matters here. The batch opens first, and only then does the sync thread start. The
    // loop spins until that thread is no longer NEW or RUNNABLE, meaning it is blocked, waiting or
    // done. The flag is written and the batch ended only after that, so both threads hold or want
    // the same resources at once.
    Thread editor = new Thread(() -> {
      flags.beginEdit();
      Thread sync = new Thread(storage.LocalDatabase::getMarksDatabase);
      sync.start();
      while (sync.getState() == Thread.State.NEW || sync.getState() == Thread.State.RUNNABLE)
        Thread.yield(); // it runs, or waits for the database
      flags.setProperty("1", "2");
      flags.endEdit();
    });
    // As a daemon, a hung editor cannot keep the JVM alive. join(5000) bounds the wait, and
    // isAlive afterwards turns a hang into a failure.
    editor.setDaemon(true);
    editor.start();
    editor.join(5000);
    assertFalse(editor.isAlive());
  }
}
