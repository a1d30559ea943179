/*
 * Robolectric test that signs in against the test server held by ServerRule, opens the about
 * screen from the main menu and checks the shown name, version and description. The server
 * publishes a newer build before the screen opens, so the upgrade row should appear once the
 * screen's check returns. Tapping that row must then show the update dialog. Each test closes its
 * screens afterwards.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutApplicationActivityTest {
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
   * Reads the current text of a view by id; the cast fails if the id names a view that is not a
   * TextView.
   */
  private static String text(AboutApplicationActivity about, int id) {
    return ((TextView) about.findViewById(id)).getText().toString();
  }

  @Test
  public void showsTheAppAndOffersTheNewerVersion() {
    rule.server.settings().publish("1.11.78.0", "normal", "talvovan-1.11.78.apk", true);
    AboutApplicationActivity about = SettingsScreens.fromMainMenu(SettingsScreens.launcher(),
        AboutApplicationActivity.class, "О приложении");
    assertEquals("Talvovan", text(about, R.id.aboutAppInfoName));
    assertEquals("Версия 1.11.77.1", text(about, R.id.aboutAppInfoVersion));
    assertTrue(text(about, R.id.aboutAppInfoDesc).length() > 0);
    // The row turns visible only after the server answers, so the test polls here instead of
    // asserting at once.
    ServerRule.waitFor(() -> about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility() == View.VISIBLE);
    assertEquals("Установить новую версию 1.11.78.0", text(about, R.id.aboutAppInfoUpgradeText));

    SettingsScreens.tap(about, R.id.aboutAppInfoUpgradeLayout);
    // The dialog is read through the static currentDialog on BaseActivity right after the tap.
    assertTrue(BaseActivity.currentDialog.isShowing());
    assertEquals("Обновите приложение",
        ((TextView) BaseActivity.currentDialog.findViewById(R.id.checkTopTitleText)).getText().toString());
  }
}
