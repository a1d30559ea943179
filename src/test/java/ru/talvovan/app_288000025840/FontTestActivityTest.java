/*
 * Tests the font-test screen and the tools it opens, all run through SettingsScreens and closed
 * after each test. They check that size, spacing and sample text survive reopening, that the scale
 * demo resizes a row icon, and that the ini and database viewers show stored data. A final test
 * checks the debug-only database clear. System.exit is turned into an exception there so that the
 * exit code can be asserted and the JVM keeps running.
 */
package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import storage.LocalDatabase;

/** The font tests sit behind the tech code (a hidden string): they are started directly. */
@RunWith(RobolectricTestRunner.class)
public class FontTestActivityTest {
  @After
  public void tearDown() {
    SettingsScreens.closeAll();
  }

  private static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void sizeAndSpacingShowInThePreviewAndAreKept() {
    FontTestActivity fonts = SettingsScreens.open(FontTestActivity.class, null);
    EditText sample = fonts.findViewById(R.id.activityFontTestText);
    // Reads the current size from the screen so the test does not depend on its default.
    // String.valueOf of a float yields text such as "17.0".
    float size = Float.parseFloat(text(fonts, R.id.activityFontTestFontSizeValue));
    SettingsScreens.tap(fonts, R.id.activityFontTestIncSizeBtn);
    assertEquals(String.valueOf(size + 1), text(fonts, R.id.activityFontTestFontSizeValue));
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size + 1, fonts.getResources().getDisplayMetrics());
    assertEquals(px, sample.getTextSize(), 0.01f);
    ((EditText) fonts.findViewById(R.id.activityFontTestLineSpacingValue)).setText("4.0");
    // The typed value becomes the preview's extra line spacing in the same units.
    assertEquals(4f, sample.getLineSpacingExtra(), 0.001f);
    sample.setText("Съешь ещё этих мягких французских булок");
    SettingsScreens.closeAll();

    FontTestActivity again = SettingsScreens.open(FontTestActivity.class, null);
    assertEquals(String.valueOf(size + 1), text(again, R.id.activityFontTestFontSizeValue));
    assertEquals("4.0", text(again, R.id.activityFontTestLineSpacingValue));
    assertEquals("Съешь ещё этих мягких французских булок", text(again, R.id.activityFontTestText));
  }

  @Test
  public void vmgScalesThePreviewsUpAndDown() {
    FontTestActivity fonts = SettingsScreens.open(FontTestActivity.class, null);
    SettingsScreens.tap(fonts, R.id.activityFontTestVMG);
    VMGDemoActivity vmg = SettingsScreens.started(fonts, VMGDemoActivity.class);
    ListView list = vmg.findViewById(R.id.vmgDemoListView);
    // Five preview rows. Each step changes the scale by ten percent: 100 goes to 110, then two
    // steps down give 90.
    assertEquals(5, list.getAdapter().getCount());
    SettingsScreens.tap(vmg, R.id.vmgDemoBtnInc);
    assertEquals("110%", text(vmg, R.id.vmgDemoCurrValue));
    SettingsScreens.tap(vmg, R.id.vmgDemoBtnDec);
    SettingsScreens.tap(vmg, R.id.vmgDemoBtnDec);
    assertEquals("90%", text(vmg, R.id.vmgDemoCurrValue));
    // Looks up the row whose adapter item is "vmg_app_close", then builds that row's view directly
    // to read its icon size.
    int position = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if ("vmg_app_close".equals(list.getAdapter().getItem(i)))
        position = i;
    View row = list.getAdapter().getView(position, null, list);
    int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, vmg.getResources().getDisplayMetrics()));
    // The icon is 24dp scaled by 0.9 and truncated. At 24 pixels, for example, 24 times 0.9 is
    // 21.6, which gives 21.
    assertEquals((int) (px * 0.9f), row.findViewById(R.id.vmgImageView).getLayoutParams().width);
  }

  @Test
  public void iniAndDbViewersShowTheStoredData() {
    // Writes a table straight into the app's database file before the screen opens, so the viewer
    // has known rows to show.
    SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(LocalDatabase.DB_NAME, 0, null);
    db.execSQL("CREATE TABLE notes (id INTEGER, text TEXT)");
    db.execSQL("INSERT INTO notes VALUES (?, ?)", new Object[] {1, "Купить хлеб"});
    db.close();
    FontTestActivity fonts = SettingsScreens.open(FontTestActivity.class, null);
    SettingsScreens.closeAll();
    // The checks run on a second instance of the screen, opened after the first is closed.
    fonts = SettingsScreens.open(FontTestActivity.class, null);

    SettingsScreens.tap(fonts, R.id.activityFontTestINI);
    IniContentsActivity ini = SettingsScreens.started(fonts, IniContentsActivity.class);
    // The ini text contains a fonttests section, with the spacing key on its first line.
    assertTrue(ini.contentsView.getText().toString().contains("[fonttests]\nfonttests_linespacingsize = "));

    SettingsScreens.tap(fonts, R.id.activityFontTestShowDB);
    AndroidDatabaseManager dbView = SettingsScreens.started(fonts, AndroidDatabaseManager.class);
    // Each table is shown as a bracketed name followed by its columns, then one line per row with
    // values separated by bars.
    assertTrue(dbView.contentsView.getText().toString().contains("[notes] id | text\n1 | Купить хлеб\n"));
  }

  @Test
  public void clearDbIsOfferedInDebugModeAndClearsAfterTheConfirmation() {
    File dbFile = RuntimeEnvironment.getApplication().getDatabasePath(LocalDatabase.DB_NAME);
    RuntimeEnvironment.getApplication().openOrCreateDatabase(LocalDatabase.DB_NAME, 0, null).close();
    FontTestActivity plain = SettingsScreens.open(FontTestActivity.class, null);
    // Without the debuggable flag the clear button is hidden. The flag is set on the shared
    // application info before the screen is opened again.
    assertEquals(View.GONE, plain.findViewById(R.id.activityFontTestClearDB).getVisibility());
    SettingsScreens.closeAll();

    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    FontTestActivity fonts = SettingsScreens.open(FontTestActivity.class, null);
    assertEquals(View.VISIBLE, fonts.findViewById(R.id.activityFontTestClearDB).getVisibility());
    SettingsScreens.tap(fonts, R.id.activityFontTestClearDB);
    Dialog question = ShadowDialog.getLatestDialog();
    // Tapping the view with id -3 in the question leaves the database file in place.
    question.findViewById(-3).performClick();
    assertTrue(dbFile.exists());

    SettingsScreens.tap(fonts, R.id.activityFontTestClearDB);
    SecurityManager before = System.getSecurityManager();
    // Allows every permission check, so the manager can later be swapped back. It refuses only
    // exit, and reports the status in the exception message.
    SecurityManager noExit = new SecurityManager() {
      @Override
      public void checkPermission(java.security.Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    };
    try {
      System.setSecurityManager(noExit);
    } catch (UnsupportedOperationException e) {
      // Newer JDKs refuse to install a security manager. In that case the test is skipped, not
      // failed.
      org.junit.Assume.assumeNoException("this JDK cannot stop the app's exit", e);
    }
    try {
      ShadowDialog.getLatestDialog().findViewById(2).performClick();
      // Reached only when the tap returns normally. This AssertionError is not caught by the
      // SecurityException handler below.
      throw new AssertionError("the app did not exit");
    } catch (SecurityException exit) {
      assertEquals("exit 0", exit.getMessage());
    } finally {
      // Restores the previous manager even when the test fails, so later tests can exit as usual.
      System.setSecurityManager(before);
    }
    // The exit with status 0 came after the database file had been deleted.
    assertFalse(dbFile.exists());
  }
}
