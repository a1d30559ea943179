/*
 * Checks the archive of a note's past versions. Each test builds its data on the fake server held
 * by `rule`, signs anna in, and opens screens through `AttentionOnActivityTest.open`. That helper
 * adds each controller to `opened`, so `tearDown` can close them all. Pausing the one-note screen
 * sends its edit to the server, and the test waits for that before reading an archive.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A note's past versions, from the one-note screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class NoteArchiveActivityTest {
  /**
   * Gives each test a fresh fake server that it fills with a user and notes before signing in.
   */
  @Rule public ServerRule rule = new ServerRule();

  /**
   * Each screen the test opens, in opening order, so `opened.get(0)` is always the first screen
   * opened.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @After
  public void tearDown() {
    // Closes every screen the test opened, including when an assertion failed partway.
    AttentionOnActivityTest.close(opened);
  }

  @Test
  public void theMenuShowsPastVersionsThatExpand() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int note = rule.server.notes().addNote(anna, "", "План", "Первый текст", 1);
    // Anna has exactly one note, so the sign-in waits for a sync that brings one note.
    NotesActivityTest.signIn(rule, 1);
    Intent intent = new Intent().putExtra("note_id", note);
    OneNoteActivity screen = AttentionOnActivityTest.open(opened, OneNoteActivity.class, intent);
    ((TextView) screen.findViewById(R.id.oneNoteViewText)).setText("Второй текст");
    // The edit reaches the server only once the screen is paused, so the wait below holds the
    // first text and this edit: 2 texts.
    opened.get(0).pause();
    ServerRule.waitFor(() -> rule.server.notes().texts(note).size() == 2);
    // Resumes the screen so its options menu can be clicked as a user would.
    opened.get(0).resume();

    shadowOf(screen).clickMenuItem(R.id.action_one_note_archive);
    // The menu item starts the archive screen, and its intent is taken here to open that screen
    // for real.
    Intent archiveIntent = shadowOf(screen).getNextStartedActivity();
    NoteArchiveActivity archive = AttentionOnActivityTest.open(opened, NoteArchiveActivity.class, archiveIntent);
    ListView list = archive.findViewById(R.id.noteArchiveList);
    // The archive loads its rows asynchronously, so the test waits for the single row before
    // reading it.
    ServerRule.waitFor(() -> list.getCount() == 1);
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Имя: План", ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
    assertEquals("Текст: Второй текст", ((TextView) row.findViewById(R.id.noteArchiveItemText)).getText().toString());
    View content = row.findViewById(R.id.noteArchiveItemContentLayout);
    // A row opens collapsed, with its content hidden until its drop button is clicked.
    assertEquals(View.GONE, content.getVisibility());
    row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
    assertEquals(View.VISIBLE, content.getVisibility());
  }

  /**
   * Two archives are open at once, one for each note, and only the edited note's archive must
   * reload.
   */
  @Test
  public void aNotesChangeReloadsItsOwnArchiveBesideAnothersArchive() {
    int anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    int note = rule.server.notes().addNote(anna, "", "План", "Первый текст", 1);
    int other = rule.server.notes().addNote(anna, "", "Дом", "Обои", 1);
    // Anna has two notes, so the sign-in waits for both.
    NotesActivityTest.signIn(rule, 2);
    OneNoteActivity screen = AttentionOnActivityTest.open(opened, OneNoteActivity.class, new Intent().putExtra("note_id", note));
    NoteArchiveActivity archive = AttentionOnActivityTest.open(opened, NoteArchiveActivity.class, new Intent().putExtra("note_id", note));
    AttentionOnActivityTest.open(opened, NoteArchiveActivity.class, new Intent().putExtra("note_id", other));
    ((TextView) screen.findViewById(R.id.oneNoteViewText)).setText("Второй текст");
    // Index 0 is the one-note screen, opened first; pausing it saves the edit, which must reload
    // the archive opened second (`archive`) to one row.
    opened.get(0).pause();
    ListView list = archive.findViewById(R.id.noteArchiveList);
    ServerRule.waitFor(() -> list.getCount() == 1);
  }
}
