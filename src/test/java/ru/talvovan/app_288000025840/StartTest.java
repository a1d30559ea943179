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
    java.io.InputStream stdin = System.in;
    System.setIn(new java.io.ByteArrayInputStream("back\nbackground\nquit\n".getBytes("UTF-8")));
    try {
      new Start().run();
    } finally {
      System.setIn(stdin);
    }
    assertFalse(ApplicationCustom.hasStartedActivities());
  }
}
