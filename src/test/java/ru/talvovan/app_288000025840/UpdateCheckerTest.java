/*
 * Tests the update check on the launcher against a version that the test server publishes. Before
 * each test, version info is cleared and a user is signed in. A published version makes the
 * launcher show a question dialog. Confirming it opens an update dialog held in the static
 * BaseActivity.currentDialog, and its views are reached through updateScreen. A download saves the
 * file under files/updates and shows the final section. Tapping that section starts the package
 * installer with a content URI. Other tests cover declining the question for the day, a missing
 * file and a file of unknown size.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ru.talvovan.app_288000025840.utils.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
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

  /** The launcher asks about the new version: the question's dialog. */
  private static Dialog question(ContactsMainMenuActivity launcher) {
    // The check runs after the launcher starts, so the test waits until a dialog is both present
    // and showing. The buttons layout marks it as the question rather than another dialog.
    ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.findViewById(R.id.globalDialogButtonsLayout) != null);
    return dialog;
  }

  private static View updateScreen(int id) {
    // Reads from BaseActivity.currentDialog, the update dialog opened after the question is
    // confirmed. It is null once the question has been declined.
    return BaseActivity.currentDialog.findViewById(id);
  }

  @Test
  public void newVersionIsAskedDownloadedAndHandedToTheInstaller() throws Exception {
    // The last argument decides whether the size is known. With false, the download fails with the
    // size error in aDownloadOfUnknownSizeIsNotOfferedForInstalling.
    rule.server.settings().publish("1.11.78.0", "critical", "talvovan-1.11.78.apk", true);
    ContactsMainMenuActivity launcher = SettingsScreens.launcher();
    question(launcher).findViewById(2).performClick();
    assertTrue(BaseActivity.currentDialog.isShowing());
    assertEquals(View.GONE, updateScreen(R.id.checkFinalSV).getVisibility());

    // The download runs in the background, so the test waits until the final section shows. It
    // then compares the saved file byte for byte with what the server published.
    updateScreen(R.id.checkDloadText).performClick();
    ServerRule.waitFor(() -> updateScreen(R.id.checkFinalSV).getVisibility() == View.VISIBLE);
    File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/talvovan-1.11.78.apk");
    assertArrayEquals(rule.server.settings().file("talvovan-1.11.78.apk"), Files.readAllBytes(apk.toPath()));

    // The installer intent carries the file provider's content URI for the saved APK, plus the
    // read grant that lets the installer open it.
    updateScreen(R.id.checkFinalText).performClick();
    Intent install = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("content://ru.talvovan.app_288000025840.files/updates/talvovan-1.11.78.apk", install.getData().toString());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void notNowIsNotAskedAgainThatDay() {
    rule.server.settings().publish("1.11.78.0", "critical", "talvovan-1.11.78.apk", true);
    SettingsScreens.launcher();
    Dialog first = question(null);
    // Declining closes the question and leaves no update dialog. A second launcher, once settled,
    // shows no new question: the latest dialog is still the first one, and it is hidden.
    first.findViewById(-6).performClick();
    assertFalse(first.isShowing());
    assertNull(BaseActivity.currentDialog);

    SettingsScreens.launcher();
    ServerRule.settle();
    assertTrue(ShadowDialog.getLatestDialog() == first && !first.isShowing());
  }

  @Test
  public void aFailedDownloadSaysSo() {
    rule.server.settings().publish("1.11.78.0", "critical", "talvovan-1.11.78.apk", true);
    question(SettingsScreens.launcher()).findViewById(2).performClick();
    // The file is removed after the question but before the download. So the failure toast shows,
    // the download button stays visible, and the final section stays hidden.
    rule.server.settings().removeFile("talvovan-1.11.78.apk");
    updateScreen(R.id.checkDloadText).performClick();
    ServerRule.waitFor(() -> "Ошибка во время загрузки обновления".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.VISIBLE, updateScreen(R.id.checkDloadText).getVisibility());
    assertEquals(View.GONE, updateScreen(R.id.checkFinalSV).getVisibility());
  }

  @Test
  public void aDownloadOfUnknownSizeIsNotOfferedForInstalling() {
    rule.server.settings().publish("1.11.78.0", "critical", "talvovan-1.11.78.apk", false);
    question(SettingsScreens.launcher()).findViewById(2).performClick();
    updateScreen(R.id.checkDloadText).performClick();
    ServerRule.waitFor(() -> "Ошибка определения размера обновления".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.GONE, updateScreen(R.id.checkFinalSV).getVisibility());
  }

  @Test
  public void theFontTestsUpdateButtonOpensTheUpdateScreen() {
    rule.server.settings().publish("1.11.78.0", "normal", "talvovan-1.11.78.apk", true);
    // Version info is fetched and awaited first, because FontTestActivity shows its update layout
    // only when it knows of a newer version. Its update button then opens the update dialog at the
    // download step.
    UpdateChecker.requestVersionInfo();
    ServerRule.waitFor(() -> UpdateChecker.infoReceived);
    FontTestActivity fonts = SettingsScreens.open(FontTestActivity.class, null);
    assertEquals(View.VISIBLE, fonts.findViewById(R.id.activityFontTestUpdateLayout).getVisibility());
    SettingsScreens.tap(fonts, R.id.activityFontTestUpdate);
    assertTrue(BaseActivity.currentDialog.isShowing());
    assertTrue(updateScreen(R.id.checkDloadText).isShown());
  }
}
