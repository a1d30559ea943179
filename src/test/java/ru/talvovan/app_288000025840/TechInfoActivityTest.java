/*
 * Tests the technical information screen, opened from the main menu after version info is cleared
 * and a user is signed in. The tests tap its buttons through SettingsScreens and read the results
 * from the test server, the preferences or the latest dialog. The screen sends a log report and a
 * screenshot tagged with the account's email and the screen name. It clears a stored start tab
 * after a question. It refuses a wrong code for the font test. tearDown closes every screen
 * opened, since each test reopens the screen in open.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.animation.Prefs;

@RunWith(RobolectricTestRunner.class)
public class TechInfoActivityTest {
  @Rule public ServerRule rule = new ServerRule();
  private TechInfoActivity tech;

  @Before
  public void open() {
    SettingsScreens.forgetVersionInfo();
    rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    SettingsScreens.signIn("anna@example.ru", "secret1");
    tech = SettingsScreens.fromMainMenu(SettingsScreens.launcher(), TechInfoActivity.class, "Техническая информация");
  }

  @After
  public void tearDown() {
    SettingsScreens.closeAll();
  }

  @Test
  public void showsTheServerAndSendsTheLogAndAScreenshot() {
    // The server line must contain the test server's base URL, which shows the screen reads the
    // address in use.
    String server = ((TextView) tech.findViewById(R.id.activityTechInfoServerText)).getText().toString();
    assertTrue(server.contains(rule.server.baseUrl()));

    SettingsScreens.tap(tech, R.id.activityTechInfoSendLog);
    // Both sends reach the server asynchronously. The log arrives as the report string
    // "TechInfoActivity>tech_info:send_log", and the screenshot arrives with its email and screen.
    ServerRule.waitFor(() -> rule.server.reports().contains("TechInfoActivity>tech_info:send_log"));

    SettingsScreens.tap(tech, R.id.activityTechInfoSendScreenshot);
    ServerRule.waitFor(() -> rule.server.settings().screenshots().size() == 1);
    assertEquals("anna@example.ru", rule.server.settings().screenshots().get(0).email());
    assertEquals("TechInfoActivity", rule.server.settings().screenshots().get(0).screen());
  }

  @Test
  public void clearsTheIniAfterTheQuestion() {
    // A start tab is stored first, so the cleared value can be seen. The button asks a question,
    // and clicking view id 2 in the latest dialog confirms it. Afterwards the key reads back as
    // null.
    Prefs.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "forums_fragment_code", true);
    SettingsScreens.tap(tech, R.id.activityTechInfoClearIni);
    ShadowDialog.getLatestDialog().findViewById(2).performClick();
    assertNull(Prefs.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", null, true));
  }

  @Test
  public void theFontTestAsksForTheCodeAndRefusesAWrongOne() {
    SettingsScreens.tap(tech, R.id.activityTechInfoFontTest);
    Dialog check = ShadowDialog.getLatestDialog();
    assertEquals("Проверка", ((TextView) check.findViewById(R.id.checkPwdDialogCaptionText)).getText().toString());
    ((EditText) check.findViewById(R.id.checkPwdDialogPwdEdit)).setText("12345");
    check.findViewById(R.id.checkPwdDialogBtnOk).performClick();
    assertEquals(View.VISIBLE, check.findViewById(R.id.checkPwdDialogErrorLayout).getVisibility());
    assertEquals("Неправильный код", ((TextView) check.findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
    assertTrue(check.isShowing());
    for (android.content.Intent started; (started = shadowOf(tech).getNextStartedActivity()) != null; )
      assertTrue(started.getComponent() == null || !started.getComponent().getClassName().equals(FontTestActivity.class.getName()));
  }
}
