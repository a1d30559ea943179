/*
 * Checks the attention-mark screen for contact id 9. The test sets a mark and reads it back from
 * `AttentionOnPanel.marks()`, keyed by the id string. It then reopens the screen to check that the
 * stored mark fills the form again, and that Cancel leaves the stored mark unchanged. No server
 * rule is used here: the mark is checked only in the local store.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.element.AttentionOnPanel;

/** A contact's attention mark, as the other user's screen opens it (subtype 37, the contact's id). */
@RunWith(RobolectricTestRunner.class)
public class OneAttOnActivityTest {
  /**
   * Screens opened through `AttentionOnActivityTest.open`, closed together in `tearDown`.
   */
  private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

  @After
  public void tearDown() {
    AttentionOnActivityTest.close(opened);
  }

  private OneAttOnActivity open() {
    // The "objectID" extra, 9, is the key the mark is stored under, as the property "9" checked
    // below.
    Intent intent = new Intent().putExtra("oosubtype", 37).putExtra("objectID", 9);
    return AttentionOnActivityTest.open(opened, OneAttOnActivity.class, intent);
  }

  @Test
  public void setStoresTheMarkAndCancelLeavesIt() {
    OneAttOnActivity screen = open();
    // Tapping the important image selects the level that is stored as "2" and shows as the
    // Important radio button on reopening.
    screen.findViewById(R.id.oneAttOnActImportantImg).performClick();
    ((EditText) screen.findViewById(R.id.oneAttOnActText)).setText("Проверить договор; до пятницы");
    // Set stores the mark and finishes the screen.
    screen.findViewById(R.id.oneAttOnActBtnSet).performClick();
    assertTrue(screen.isFinishing());
    // The stored value is the level, ";", then the text with its own ";" stored as "\s". So
    // "Проверить договор; до пятницы" becomes "2;Проверить договор\s до пятницы".
    assertEquals("2;Проверить договор\\s до пятницы", AttentionOnPanel.marks().getProperty("9", ""));

    // Reopening must decode the stored value back into the checked level and the original text,
    // with ";" restored.
    screen = open();
    assertTrue(((RadioButton) screen.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
    assertEquals("Проверить договор; до пятницы", ((EditText) screen.findViewById(R.id.oneAttOnActText)).getText().toString());
    screen.findViewById(R.id.oneAttOnActRadioBtnDoNotForget).performClick();
    ((EditText) screen.findViewById(R.id.oneAttOnActText)).setText("другое");
    // Cancel, after changing both the level and the text, must finish without writing, so the
    // stored value stays the one written by Set.
    screen.findViewById(R.id.oneAttOnActBtnCancel).performClick();
    assertTrue(screen.isFinishing());
    assertEquals("2;Проверить договор\\s до пятницы", AttentionOnPanel.marks().getProperty("9", ""));
  }
}
