package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.animation.Prefs;
import app.animation.SilentModeScheduler;
import core.AppLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void appStartsIntoTheLauncher() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
    assertTrue(AppLog.isActive());

    ActivityController<ContactsMainMenuActivity> controller =
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    ContactsMainMenuActivity launcher = controller.get();
    assertEquals("Talvovan", launcher.getSupportActionBar().getTitle());
    assertNotNull((TabLayout) launcher.findViewById(R.id.mainMenuTabs));
    controller.pause().stop().destroy();
  }

  @Test
  public void backgroundAndBackRescheduleSilentMode() {
    // A window from an hour ago to an hour ahead: silent whenever silent mode is on.
    long now = System.currentTimeMillis();
    Prefs.putString("App_Settings_Prefs_File", "silent_mode_start", String.valueOf(AppLog.toStoredTime(now - 3600000)), true);
    Prefs.putString("App_Settings_Prefs_File", "silent_mode_end", String.valueOf(AppLog.toStoredTime(now + 3600000)), true);
    Prefs.putBoolean("App_Settings_Prefs_File", "silent_mode", true, true);
    ActivityController<ContactsMainMenuActivity> controller =
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    assertTrue(ApplicationCustom.hasStartedActivities());

    controller.pause().stop();
    assertFalse(ApplicationCustom.hasStartedActivities());
    assertTrue(SilentModeScheduler.isSilentNow());

    Prefs.putBoolean("App_Settings_Prefs_File", "silent_mode", false, true);
    controller.start().resume();
    assertTrue(ApplicationCustom.hasStartedActivities());
    assertFalse(SilentModeScheduler.isSilentNow());
    controller.pause().stop().destroy();
  }

  @Test
  public void aClosedScreenIsStoppedSoTheAppGoesToTheBackground() throws Exception {
    // The registration over the launcher is closed, then the app is sent to the background.
    start("back\nbackground\nquit\n");
    assertFalse(ApplicationCustom.hasStartedActivities());
  }

  @Test
  public void theSearchTabShownIsMarkedAndTypedInto() throws Exception {
    // Each search tab is a pager page with its own field; the channels tab's is the third. (Sent to the
    // background at the end: the app's count of started screens is static and outlives the test.)
    String out = start("back\ntap Меню\ntap Поиск\ntap Каналы\ntype searchFragmentQuery Новости\nbackground\nquit\n");
    assertTrue(out.substring(out.lastIndexOf("====")).split("searchFragmentQuery: ")[3].startsWith("Новости"));
    assertTrue(out.contains("[TabView] Каналы (selected)"));
  }

  /** Runs the start with input on standard input; what it printed. */
  private static String start(String input) throws Exception {
    java.io.InputStream stdin = System.in;
    java.io.PrintStream stdout = System.out;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    System.setIn(new java.io.ByteArrayInputStream(input.getBytes("UTF-8")));
    System.setOut(new java.io.PrintStream(out, true, "UTF-8"));
    try {
      new Start().run();
    } finally {
      System.setIn(stdin);
      System.setOut(stdout);
    }
    return out.toString("UTF-8");
  }
}
