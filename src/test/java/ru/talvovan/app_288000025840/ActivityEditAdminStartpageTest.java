/*
 * Robolectric tests for the admin home-page editor, each signing in a fresh user on the ServerRule
 * server and opening the editor from the main menu. Pressing back sends the page to the server,
 * and the screen finishes only when the save goes through; the tests then read the stored page
 * from the server's community model and check AppConfig, Prefs and the launcher's tabs. A refused
 * save shows a toast and leaves the screen open. After a refusal, an edit followed by back saves
 * again, while back with no edit closes at once. The colour picker test drives the dialog's bars,
 * number fields, hex field and preset tiles and checks that they stay in step.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.animation.AppConfig;
import app.animation.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditAdminStartpageTest {
  @Rule public ServerRule rule = new ServerRule();
  /**
   * Id returned by addUser, used as the key to read this user's stored home page from the server.
   */
  private int anna;

  @Before
  public void signIn() {
    anna = rule.server.addUser("anna@example.ru", "secret1", "Анна", "Орлова");
    CommunityScreens.signIn("anna@example.ru", "secret1");
  }

  private static ActivityEditAdminStartpage open() {
    ActivityEditAdminStartpage screen = CommunityScreens.fromMainMenu(ActivityEditAdminStartpage.class, "Домашняя страница");
    // The tests edit fields only after the Android-availability box shows ticked, which marks the
    // loaded settings.
    ServerRule.waitFor(() -> ((CheckBox) screen.findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox)).isChecked());
    return screen;
  }

  @Test
  public void aWebHomePageIsSavedOnBackAndBecomesTheAppsHomePage() throws Exception {
    // The launcher is set up, then paused and stopped, so it can be restarted after each save to
    // show how the tabs change.
    org.robolectric.android.controller.ActivityController<ContactsMainMenuActivity> launcher =
        org.robolectric.Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().pause().stop();
    com.google.android.material.tabs.TabLayout tabs = launcher.get().findViewById(R.id.mainMenuTabs);
    assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
    ActivityEditAdminStartpage screen = open();
    CommunityScreens.type(screen, R.id.activityEditAdminStartpageEditPageNameEdit, "Клуб");
    ((CheckBox) screen.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
    ((RadioButton) screen.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
    CommunityScreens.type(screen, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "https://club.example/start");
    ((Spinner) screen.findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner)).setSelection(0);
    CommunityScreens.tap(screen, R.id.activityEditAdminStartpageEditFontColorBtnLayout);
    // For #1E5A8C the button shows a colour name, not the hex value.
    pickColour("#1E5A8C");
    assertEquals("Синий", ((TextView) screen.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText)).getText().toString());
    CommunityScreens.tap(screen, R.id.activityEditAdminStartpageAddLinkBtnLayout);
    // Each added link is a row: child 0 is the title field and child 1 is the address field.
    LinearLayout link = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildAt(0);
    ((TextView) link.getChildAt(0)).setText("Расписание");
    ((TextView) link.getChildAt(1)).setText("https://club.example/timetable");

    // Back starts the save, and finishing waits on the server's answer, hence the poll.
    screen.onBackPressed();
    ServerRule.waitFor(screen::isFinishing);
    JSONObject page = rule.server.community.homepage(anna);
    assertEquals("Клуб", page.getString("name"));
    assertEquals("url", page.getString("type"));
    assertEquals("#1E5A8C", page.getString("font_color"));
    assertEquals("https://club.example/timetable", page.getJSONArray("links").getJSONObject(0).getString("url"));
    // The saved URL page is also written into AppConfig, which the restarted launcher reads.
    assertTrue(AppConfig.isHomepageEnabled() && AppConfig.hasAppUrl());
    assertEquals("https://club.example/start", AppConfig.getAppUrl());
    assertEquals(ContactsMainMenuActivity.STARTPAGE,
        Prefs.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "", true));
    // back in the launcher, its first tab is the home page
    launcher.restart().resume();
    assertEquals("Главная", tabs.getTabAt(0).getText().toString());
    assertTrue(tabs.getTabAt(0).view.isShown());
    // turned off again, the tab goes
    launcher.pause().stop();
    ActivityEditAdminStartpage again = open();
    ((CheckBox) again.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(false);
    again.onBackPressed();
    ServerRule.waitFor(again::isFinishing);
    launcher.restart().resume();
    assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
  }

  @Test
  public void aRefusedPageStaysOpenUntilBackIsPressedAgain() {
    ActivityEditAdminStartpage screen = open();
    ((RadioButton) screen.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
    // An address with no scheme is refused on back.
    CommunityScreens.type(screen, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "club.example");
    screen.onBackPressed();
    ServerRule.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Неверный адрес страницы"));
    assertFalse(screen.isFinishing());
    // On refusal nothing is stored, so the server still has no page for this user.
    assertEquals(null, rule.server.community.homepage(anna));
    screen.onBackPressed();
    // The second back, with no edit in between, finishes at once, so no wait is needed.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aCorrectedAddressIsSavedOnBack() {
    ActivityEditAdminStartpage screen = open();
    ((RadioButton) screen.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
    CommunityScreens.type(screen, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "ftp://bad");
    screen.onBackPressed();
    ServerRule.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Неверный адрес страницы"));
    // The corrected address is checked again on the next back, and this time it is saved.
    CommunityScreens.type(screen, R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit, "https://club.example/start");
    screen.onBackPressed();
    ServerRule.waitFor(screen::isFinishing);
    assertEquals("https://club.example/start", rule.server.community.homepage(anna).optString("url"));
  }
  @Test
  public void theBackgroundRemovedAfterAFailedSaveIsSavedOnBack() throws Exception {
    ActivityEditAdminStartpage first = open();
    CommunityScreens.type(first, R.id.activityEditAdminStartpageEditPageNameEdit, "Клуб");
    first.onBackPressed();
    ServerRule.waitFor(first::isFinishing);
    // A first save creates the page, then the server's copy is given an image_url directly so the
    // reopened editor has a background to remove.
    rule.server.community.homepage(anna).put("image_url", "api/homepage/image?id=" + anna);
    ActivityEditAdminStartpage screen = open();
    // Port 1 on the local host takes no connections, so the next save fails with a send error.
    Prefs.putString("server", "base_url", "http://127.0.0.1:1/", true); // no connection
    CommunityScreens.type(screen, R.id.activityEditAdminStartpageEditPageNameEdit, "Клуб 2");
    screen.onBackPressed();
    ServerRule.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка отправки"));
    // Restored before the retry so that the next save can reach the test server.
    Prefs.putString("server", "base_url", rule.server.baseUrl(), true);
    CommunityScreens.tap(screen, R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
    screen.onBackPressed();
    ServerRule.waitFor(screen::isFinishing);
    // Removing the background after the failed save is included in what the second back sends, so
    // the stored image_url is empty.
    assertEquals("", rule.server.community.homepage(anna).getString("image_url"));
  }
  /** The colour picker that is open: hex digits typed (without '#'), then OK. */
  private static void pickColour(String hex) {
    // Takes the latest dialog Robolectric recorded, so it must run right after the tap that opens
    // the picker.
    android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.EditText) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).setText(hex.substring(1));
    picker.findViewById(R.id.colorPickerDialogBtnOk).performClick();
  }

  @Test
  public void theColourPickerTakesBarsNumbersAndTilesAndHandsTheColourBack() {
    ActivityEditAdminStartpage screen = open();
    CommunityScreens.tap(screen, R.id.activityEditAdminStartpageEditFontColorBtnLayout);
    android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    android.widget.SeekBar red = picker.findViewById(R.id.colorPickerDialogRedSeekBar);
    red.setProgress(255);
    // Moving a bar writes its value into the matching number field.
    assertEquals("255", ((TextView) picker.findViewById(R.id.colorPickerDialogRedEdit)).getText().toString());
    ((TextView) picker.findViewById(R.id.colorPickerDialogGreenEdit)).setText("128");
    // Typing a number moves the matching bar the other way round.
    assertEquals(128, ((android.widget.SeekBar) picker.findViewById(R.id.colorPickerDialogGreenSeekBar)).getProgress());
    // With red 255, green 128 and blue 0 the hex field reads FF8000, with no '#'.
    assertEquals("FF8000", ((TextView) picker.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
    LinearLayout tiles = picker.findViewById(R.id.colorPickerDialogDefColorsLayout);
    // The presets sit in rows of equal length, so rows times the first row's children gives the 16
    // tiles.
    assertEquals(16, tiles.getChildCount() * ((LinearLayout) tiles.getChildAt(0)).getChildCount());
    ((LinearLayout) ((LinearLayout) tiles.getChildAt(1)).getChildAt(1)).getChildAt(0).performClick(); // "#FF0000"
    // A tile resets every channel: red stays at 255 and green drops back to 0.
    assertEquals(0, red.getProgress() - 255);
    assertEquals("0", ((TextView) picker.findViewById(R.id.colorPickerDialogGreenEdit)).getText().toString());
    picker.findViewById(R.id.colorPickerDialogBtnOk).performClick();
    // OK writes the chosen colour into the font-colour button, shown here as the hex value with a
    // leading '#'.
    assertEquals("#FF0000", ((TextView) screen.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText)).getText().toString());
  }
}
