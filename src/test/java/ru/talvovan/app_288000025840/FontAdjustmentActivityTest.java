/*
 * Tests the messages font screen reached from the main menu by a user signed in before each test.
 * Edits are checked live on the preview views, in pixels converted from sp, and after save through
 * FontSettings and a second opening of the screen. forgetVersionInfo runs before sign-in, and
 * closeAll closes every screen afterwards.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.element.FontSettings;

@RunWith(RobolectricTestRunner.class)
public class FontAdjustmentActivityTest {
  @Rule public ServerRule rule = new ServerRule();

  @Before
  public void signIn() {
    SettingsScreens.forgetVersionInfo();
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    SettingsScreens.signIn("anna@example.ru", "secret1");
  }

  @After
  public void tearDown() {
    SettingsScreens.closeAll();
  }

  /**
   * Converts an sp size to pixels with the view's display metrics, the unit getTextSize reports.
   */
  private static float sp(TextView view, float sp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, view.getResources().getDisplayMetrics());
  }

  @Test
  public void messageSizesArePreviewedAndSaved() {
    ContactsMainMenuActivity launcher = SettingsScreens.launcher();
    FontAdjustmentActivity screen = SettingsScreens.fromMainMenu(launcher, FontAdjustmentActivity.class, "Шрифт сообщений");
    assertEquals("Шрифт сообщений", screen.getTitle().toString());
    TextView text = screen.findViewById(R.id.fontAdjustMessagesText);
    // Starts from 16, so one increase gives 17.
    assertEquals("16", ((EditText) screen.findViewById(R.id.fontAdjustMessagesTextSizeValue)).getText().toString());

    SettingsScreens.tap(screen, R.id.fontAdjustMessagesTextSizeIncBtn);
    assertEquals(sp(text, 17), text.getTextSize(), 0.01f);
    ((EditText) screen.findViewById(R.id.fontAdjustMessagesDateSizeValue)).setText("10");
    assertEquals(sp(text, 10), ((TextView) screen.findViewById(R.id.fontAdjustMessagesDate)).getTextSize(), 0.01f);
    SettingsScreens.tap(screen, R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
    // One tap of the spacing button takes the multiplier to 1.1 from its starting value.
    assertEquals(1.1f, text.getLineSpacingMultiplier(), 0.001f);

    SettingsScreens.tap(screen, R.id.fontAdjustMessagesSave);
    // Save closes the screen as well as storing all three values.
    assertTrue(screen.isFinishing());
    assertEquals(17f, FontSettings.get(FontSettings.MESSAGES_TEXT_SIZE), 0.001f);
    assertEquals(10f, FontSettings.get(FontSettings.MESSAGES_DATE_SIZE), 0.001f);
    assertEquals(1.1f, FontSettings.get(FontSettings.MESSAGES_LINE_SPACING), 0.001f);

    // The reopened screen reads the saved values back, with the spacing shown as "1.1".
    FontAdjustmentActivity again = SettingsScreens.fromMainMenu(launcher, FontAdjustmentActivity.class, "Шрифт сообщений");
    assertEquals("17", ((EditText) again.findViewById(R.id.fontAdjustMessagesTextSizeValue)).getText().toString());
    assertEquals("1.1", ((EditText) again.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue)).getText().toString());
  }
}
