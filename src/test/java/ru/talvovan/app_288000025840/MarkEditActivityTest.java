/*
 * Tests MarkEditActivity as opened from the marks tab. An AllMarksTest instance builds the tab
 * with given mark texts, sharing this class's ServerRule. openFirst makes the tab read the marks
 * again, taps the first row, checks the request code and opens the editor from the captured
 * intent. The cases change fields in the editor, then check the first mark in FavoriteStore and
 * the activity's result. The reminder case edits the stored mark directly and reopens the editor
 * to see how it reacts. tearDown hands clean-up to the tab helper, which keeps the activities it
 * opened.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.adapter.MarkItem;
import app.favorites.FavoriteStore;

/** A mark opened from the marks tab (request 3113): text, flag, star, reminder, pictures, search, save, delete. */
@RunWith(RobolectricTestRunner.class)
public class MarkEditActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * An AllMarksTest instance used only as a helper: its rule is set before use and its tearDown is
   * run from here.
   */
  private final AllMarksTest tab = new AllMarksTest();
  private ContactsMainMenuActivity launcher;

  @After
  public void tearDown() {
    tab.tearDown();
  }

  /** The marks tab with the marks texts; a tap on the first row opens it in the editor. */
  private MarkEditActivity openFirstMark(String... texts) throws Exception {
    // Points the helper at this class's rule so both read and write the same test server.
    tab.rule = rule;
    launcher = AllMarksTest.openTab(tab, texts);
    return openFirst();
  }

  /** Back in the marks tab (it reads the marks again), a tap on the first row. */
  private MarkEditActivity openFirst() {
    tab.opened.get(0).pause().resume();
    ServerRule.settle();
    // The tap goes to the row's content layout, which is the part that starts the editor for
    // result.
    AllMarksTest.row(AllMarksTest.list(launcher), 0).findViewById(R.id.oneMarkContentLayout).performClick();
    ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
    assertEquals(3113, started.requestCode);
    MarkEditActivity editor = AttentionOnActivityTest.open(tab.opened, MarkEditActivity.class, started.intent);
    ServerRule.settle();
    return editor;
  }

  /**
   * Each case creates one mark, so the first stored mark is the one being edited.
   */
  private static FavoriteStore.MarkInfo stored() {
    return FavoriteStore.getAllMarks().get(0);
  }

  @Test
  public void theTextFlagAndStarAreSavedAndTheListShowsThemWhenBack() throws Exception {
    MarkEditActivity editor = openFirstMark("Встреча в среду");
    EditText text = editor.findViewById(R.id.activityMarkEditMarkText);
    assertEquals("Встреча в среду", text.getText().toString());
    assertEquals("Пометка", OneElementActivityTest.header(editor).getText().toString());
    text.setText("Встреча в четверг");
    ((Spinner) editor.findViewById(R.id.activityMarkEditFlagSpinner)).setSelection(5);
    ServerRule.settle();
    assertEquals("Синий", ((TextView) editor.findViewById(R.id.activityMarkEditMarkFlagText)).getText().toString());
    // Tapping the favourite layout makes the stored mark a favourite once saved.
    editor.findViewById(R.id.activityMarkEditFavoriteLayout).performClick();
    editor.findViewById(R.id.activityMarkEditBtnSave).performClick();

    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    // The result intent must carry the mark's increment id; the -1 default only comes back when
    // the extra is missing.
    assertEquals(stored().incrementId, shadowOf(editor).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1));
    assertEquals("Встреча в четверг", stored().text);
    assertEquals(5, stored().flag);
    assertTrue(stored().favorite);

    tab.opened.get(0).pause().resume();
    ServerRule.settle();
    // After the tab reads the marks again, its first item shows the edited text.
    assertEquals("Встреча в четверг", ((MarkItem) AllMarksTest.list(launcher).getItemAtPosition(0)).text);
  }

  @Test
  public void aReminderIsChosenAndOneThatWentOffIsProlongedOrCancelled() throws Exception {
    MarkEditActivity editor = openFirstMark("Позвонить");
    ((Spinner) editor.findViewById(R.id.activityMarkEditAlarmSpinner)).setSelection(2);
    ServerRule.settle();
    editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
    // Whole Unix seconds, the same unit the reminder field uses.
    int now = (int) (System.currentTimeMillis() / 1000L);
    assertTrue(Math.abs(stored().reminder - (now + 3600)) < 60);

    FavoriteStore.MarkInfo mark = stored();
    // A reminder 10 seconds in the past makes the reopened editor treat it as gone off and show
    // the cancel and prolong controls.
    mark.reminder = now - 10;
    FavoriteStore.saveMark(mark);
    editor = openFirst();
    View fired = editor.findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
    assertEquals(View.VISIBLE, fired.getVisibility());
    editor.findViewById(R.id.activityMarkEditMarkAlarmProlongBtn).performClick();
    assertEquals(View.GONE, fired.getVisibility());
    // Prolonging hides those controls and moves the reminder after now.
    assertTrue(stored().reminder > now);

    mark = stored();
    mark.reminder = now - 10;
    FavoriteStore.saveMark(mark);
    editor = openFirst();
    editor.findViewById(R.id.activityMarkEditMarkAlarmCancelBtn).performClick();
    // Cancelling stores 0, which the editor shows as "Без напоминания".
    assertEquals(0, stored().reminder);
    assertEquals("Без напоминания", ((TextView) editor.findViewById(R.id.activityMarkEditMarkReminderText)).getText().toString());
  }

  @Test
  public void searchInTheTextWalksItsHitsAndTheGlobalSearchOpens() throws Exception {
    // Searching "Один" in "один два один" finds two hits regardless of case; the second starts at
    // 9, because "один " has 5 characters and "два " has 4.
    MarkEditActivity editor = openFirstMark("один два один");
    editor.findViewById(R.id.activityMarkEditMarkSearchLayout).performClick();
    ((EditText) editor.findViewById(R.id.markEditSearchText)).setText("Один");
    editor.findViewById(R.id.markEditSearchBtnDefault).performClick();
    TextView position = editor.findViewById(R.id.markEditSearchNavigationText);
    assertEquals("1 / 2", position.getText().toString());
    editor.findViewById(R.id.markEditSearchNavigationNextBtn).performClick();
    assertEquals("2 / 2", position.getText().toString());
    assertEquals(9, ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).getSelectionStart());

    // The global search button starts GlobalSearchActivity with type 3 and the typed query.
    editor.findViewById(R.id.markEditSearchBtn).performClick();
    Intent search = shadowOf(editor).getNextStartedActivity();
    assertEquals(GlobalSearchActivity.class.getName(), search.getComponent().getClassName());
    assertEquals(3, search.getIntExtra("global_search_type", -1));
    assertEquals("Один", search.getStringExtra("global_search_string"));

    // Back first closes the in-text search panel.
    editor.onBackPressed();
    assertEquals(View.GONE, editor.findViewById(R.id.markEditSearchLayout).getVisibility());
  }

  @Test
  public void picturesAreAddedAndTakenAndTheMarkIsDeletedAfterTheConfirmation() throws Exception {
    MarkEditActivity editor = openFirstMark("Счёт");
    editor.findViewById(R.id.activityMarkEditAddImgLayout).performClick();
    Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    // A 3-byte file in the cache directory stands as the picked content; its bytes are not a real
    // image.
    File picture = new File(editor.getCacheDir(), "picture.jpg");
    FileOutputStream out = new FileOutputStream(picture);
    out.write(new byte[] {1, 2, 3});
    out.close();
    shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    assertEquals(1, ((ViewGroup) editor.findViewById(R.id.activityMarkEditAttachmentsLayout)).getChildCount());

    shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    // Menu item 10024 is clicked after the camera permission is granted; clickMenuItem returns
    // true only if the activity handled it.
    assertTrue(shadowOf(editor).clickMenuItem(10024));
    Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
    Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    // Writes into filesDir/camera under the last path segment of the camera intent's output URI,
    // as a camera app would, before the result is delivered with no data.
    out = new FileOutputStream(new File(new File(editor.getFilesDir(), "camera"), output.getLastPathSegment()));
    out.write(new byte[] {4, 5, 6});
    out.close();
    shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
    // Two attachments are shown: the picked file and the camera file.
    assertEquals(2, ((ViewGroup) editor.findViewById(R.id.activityMarkEditAttachmentsLayout)).getChildCount());

    editor.findViewById(R.id.activityMarkEditBtnDelete).performClick();
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertNotNull(confirm);
    // The positive button confirms; after settling the editor finishes and the store has no marks
    // left.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ServerRule.settle();
    assertTrue(editor.isFinishing());
    assertTrue(FavoriteStore.getAllMarks().isEmpty());
  }
}
