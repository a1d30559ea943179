/*
 * Robolectric tests of the settings screen reached from the launcher's main menu, built on the
 * SettingsScreens helpers. Before each test stored version info is forgotten and Anna is added on
 * the server and signed in; after each test every opened screen is closed. The tests check that
 * the chosen start tab and the quiet-hours and reminder times are written to the
 * "App_Settings_Prefs_File" preferences and read back by a new screen. They also check the
 * my-settings link toast and web page, and the blacklist row appearing once a user is blacklisted.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import app.animation.Prefs;
import app.core.Accounts;

/** Settings, from the launcher's main menu. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsActivityTest {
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

  private static ApplicationSettingsActivity settings() {
    // Opens settings through the launcher's menu entry "Настройки".
    return SettingsScreens.fromMainMenu(SettingsScreens.launcher(), ApplicationSettingsActivity.class, "Настройки");
  }

  @Test
  public void theChosenStartTabIsWhereTheLauncherOpens() {
    ApplicationSettingsActivity a = settings();
    Spinner tabs = a.findViewById(R.id.appSettingsStartPageSpinner);
    // Stays -1 if no spinner item equals FORUMS; when several match, the last wins.
    int forums = -1;
    for (int i = 0; i < tabs.getAdapter().getCount(); i++)
      if (ContactsMainMenuActivity.FORUMS.equals(tabs.getAdapter().getItem(i)))
        forums = i;
    tabs.setSelection(forums);
    // The choice is read from preferences only after pause, the point at which the screen is
    // expected to save it.
    SettingsScreens.controllerOf(a).pause();
    assertEquals(ContactsMainMenuActivity.FORUMS,
        Prefs.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true));

    TabLayout shown = SettingsScreens.launcher().findViewById(R.id.mainMenuTabs);
    // The launcher's selected tab must be the forums one, captioned "Каналы".
    assertEquals("Каналы", shown.getTabAt(shown.getSelectedTabPosition()).getText().toString());
  }

  @Test
  public void quietHoursAndTheReminderTimeAreKeptAcrossARestart() {
    ApplicationSettingsActivity a = settings();
    SettingsScreens.tap(a, R.id.appSettingSilentModeCheckBox);
    SettingsScreens.tap(a, R.id.appSettingsSilentModeStart);
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    // The time is set on the picker first, then the positive button applies 22:30 to the
    // quiet-hours start.
    picker.updateTime(22, 30);
    picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    ((Spinner) a.findViewById(R.id.appSettingsStartTimeSpinner)).setSelection(15); // 07:30
    // The screen is destroyed before the preferences are read, so saving on the way down is part
    // of what is checked.
    SettingsScreens.controllerOf(a).pause().stop().destroy();
    assertEquals(7, Prefs.getInt("App_Settings_Prefs_File", "reminder_start_hour", -1, true));
    assertEquals(30, Prefs.getInt("App_Settings_Prefs_File", "reminder_start_minute", -1, true));

    // A new screen must read every value back: the quiet-hours end is untouched and shows "08:00".
    ApplicationSettingsActivity again = settings();
    assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
    assertEquals("22:30", ((TextView) again.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());
    assertEquals("08:00", ((TextView) again.findViewById(R.id.appSettingsSilentModeEnd)).getText().toString());
    assertEquals(15, ((Spinner) again.findViewById(R.id.appSettingsStartTimeSpinner)).getSelectedItemPosition());
  }

  @Test
  public void mySettingsOpenTheServersPageOnceItsLinkIsFetched() {
    ApplicationSettingsActivity a = settings();
    // An empty map as the message payload leaves the screen with no settings link, so the tap
    // below gets the toast instead of a page.
    a.handleMessage(Message.obtain(null, 167, new HashMap<>())); // no links fetched yet
    SettingsScreens.tap(a, R.id.appSettingsMyInformationCaption);
    assertEquals("Нет ссылки на редактирование настроек", ShadowToast.getTextOfLatestToast());
    SettingsScreens.controllerOf(a).pause().stop().destroy();

    ApplicationSettingsActivity again = settings();
    // The new screen fetches the link itself and enables the caption only once it has one.
    ServerRule.waitFor(() -> again.findViewById(R.id.appSettingsMyInformationCaption).isEnabled());
    SettingsScreens.tap(again, R.id.appSettingsMyInformationCaption);
    Intent page = shadowOf(again).getNextStartedActivity();
    assertEquals(WebAppUrlActivity.class.getName(), page.getComponent().getClassName());
    // The page URL is the server's base URL plus the web settings path and the current auth token.
    assertEquals(rule.server.baseUrl() + "web/settings?auth_token=" + Accounts.getToken(),
        page.getStringExtra("web_app_start_url_param"));
    assertTrue(page.getBooleanExtra("web_app_back_is_arrow_param", false));
  }

  @Test
  public void theBlacklistRowAppearsOnceTheBlacklistHoldsAUserAndRowsOpenTheirScreens() {
    // Boris must exist so that he can be put on the blacklist.
    int boris = rule.server.addUser("boris@example.ru", "secret2", "Борис", "Петров");
    ApplicationSettingsActivity a = settings();
    // The blacklist row stays hidden while the blacklist is empty.
    assertEquals(android.view.View.GONE, a.findViewById(R.id.appSettingsBlackListLayout).getVisibility());
    ru.talvovan.app_288000025840.utils.AppUtils.setBlacklisted(boris, true); // as from Boris's screen
    // The row appears asynchronously after the blacklist changes, hence the wait.
    ServerRule.waitFor(() -> a.findViewById(R.id.appSettingsBlackListLayout).getVisibility() == android.view.View.VISIBLE);
    SettingsScreens.tap(a, R.id.appSettingsBlackListText);
    assertEquals(BlacklistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    SettingsScreens.tap(a, R.id.appSettingsAboutText);
    assertEquals(AboutApplicationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }
}
