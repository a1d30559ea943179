/*
 * Checks the notes screen, opened from the launcher's main menu. The static `signIn` is shared
 * with the other note tests: it saves anna's account, starts a sync and blocks until the local
 * store holds the expected number of notes. The test groups notes by desktop, one tab per desktop,
 * and checks that tapping a note follows its format: open it, follow its link, or refuse it with a
 * toast.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import account.AccountType;
import model.ChatFactory;
import model.Element;

/** The notes screen, reached from the launcher's main menu, with the user's notes from the server. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  /** Signs anna in; her notes come with the sync. */
  static void signIn(ServerRule rule, int notes) {
    // Stores anna's credentials as the signed-in account, so that the sync below fetches her data.
    BaseActivity.saveAccount(true, "anna@example.ru", "secret1", 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    // Callers must pass the exact number of anna's notes on the server; otherwise this condition
    // never holds.
    ServerRule.waitFor(() -> ChatFactory.getAll(Element.NoteRecord.KIND).size() == notes);
  }

  @Test
  public void notesOnTheirDesktopsOpenByFormat() {
    // The four notes lie on two desktops, "Работа" with three and "Дом" with one, and use formats
    // 1, 2 and 3.
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int plain = rule.server.notes().addNote(anna, "Работа", "План", "Купить хлеб", 1);
    rule.server.notes().addNote(anna, "Работа", "Сайт", "http://example.ru/a b", 2);
    rule.server.notes().addNote(anna, "Работа", "Схема", "...", 3);
    rule.server.notes().addNote(anna, "Дом", "Ремонт", "Обои", 1);
    signIn(rule, 4);

    Intent screen = AttentionOnActivityTest.openFromMainMenu(opened, "Заметки");
    NotesActivity notes = AttentionOnActivityTest.open(opened, NotesActivity.class, screen);
    LinearLayout tabs = notes.findViewById(R.id.noteDesktopsTabsLayout);
    // Two desktops give two tabs and two dots, one of each per desktop.
    assertEquals(2, tabs.getChildCount());
    assertEquals(2, ((LinearLayout) notes.findViewById(R.id.notesDesktopDotsLayout)).getChildCount());
    ListView list = notes.findViewById(R.id.notesDesktopListView);
    // The first desktop, "Работа", is shown first, so the list holds its three notes, starting
    // with "План".
    assertEquals(3, list.getCount());
    assertEquals("План", list.getItemAtPosition(0));

    // A format-1 note opens the one-note screen, carrying its id in the "note_id" extra.
    shadowOf(list).performItemClick(0);
    Intent one = shadowOf(notes).getNextStartedActivity();
    assertEquals(OneNoteActivity.class.getName(), one.getComponent().getClassName());
    assertEquals(plain, one.getIntExtra("note_id", -1));

    shadowOf(list).performItemClick(1);
    Intent link = shadowOf(notes).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    // A format-2 note opens its text as a link; the space in "a b" comes out encoded as "%20".
    assertEquals("http://example.ru/a%20b", link.getDataString());

    shadowOf(list).performItemClick(2);
    // A format-3 note opens nothing and shows a toast instead.
    assertEquals("Формат \"рисунок\" не поддерживается", ShadowToast.getTextOfLatestToast());

    // The second tab switches the list to "Дом", whose only note is "Ремонт".
    tabs.getChildAt(1).performClick();
    assertEquals(1, list.getCount());
    assertEquals("Ремонт", list.getItemAtPosition(0));
  }
}
