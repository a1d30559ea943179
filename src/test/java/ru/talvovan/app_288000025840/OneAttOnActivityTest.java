package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.element.AttentionOnPanel;

/** A contact's attention mark, as the other user's screen opens it (subtype 37, the contact's id). */
@RunWith(RobolectricTestRunner.class)
public class OneAttOnActivityTest {
  private static OneAttOnActivity open() {
    Intent intent = new Intent().putExtra("oosubtype", 37).putExtra("objectID", 9);
    return Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
  }

  @Test
  public void setStoresTheMarkAndCancelLeavesIt() {
    OneAttOnActivity screen = open();
    screen.findViewById(R.id.oneAttOnActImportantImg).performClick();
    ((EditText) screen.findViewById(R.id.oneAttOnActText)).setText("Проверить договор; до пятницы");
    screen.findViewById(R.id.oneAttOnActBtnSet).performClick();
    assertTrue(screen.isFinishing());
    assertEquals("2;Проверить договор\\s до пятницы", AttentionOnPanel.marks().getProperty("9", ""));

    screen = open();
    assertTrue(((RadioButton) screen.findViewById(R.id.oneAttOnActRadioBtnImportant)).isChecked());
    assertEquals("Проверить договор; до пятницы", ((EditText) screen.findViewById(R.id.oneAttOnActText)).getText().toString());
    screen.findViewById(R.id.oneAttOnActRadioBtnDoNotForget).performClick();
    ((EditText) screen.findViewById(R.id.oneAttOnActText)).setText("другое");
    screen.findViewById(R.id.oneAttOnActBtnCancel).performClick();
    assertTrue(screen.isFinishing());
    assertEquals("2;Проверить договор\\s до пятницы", AttentionOnPanel.marks().getProperty("9", ""));
  }
}
