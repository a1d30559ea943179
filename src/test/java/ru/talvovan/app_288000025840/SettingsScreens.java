package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import account.AccountType;
import model.ChatFactory;
import ru.talvovan.app_288000025840.utils.UpdateChecker;

/** How the settings tests reach their screens: signed in, from the launcher and its main menu. */
final class SettingsScreens {
  private SettingsScreens() {
  }

  private static final java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>> opened =
      new java.util.ArrayList<>();

  /** Creates and resumes screen; closeAll closes it at the test's end. */
  static <T extends Activity> T open(Class<T> screen, Intent intent) {
    org.robolectric.android.controller.ActivityController<T> controller =
        Robolectric.buildActivity(screen, intent).setup();
    opened.add(controller);
    return controller.get();
  }

  /** Closes the screens the test opened, last first, and forgets the version info. */
  static void closeAll() {
    forgetVersionInfo();
    for (int i = opened.size() - 1; i >= 0; i--) {
      org.robolectric.android.controller.ActivityController<?> c = opened.get(i);
      if (!c.get().isDestroyed())
        c.pause().stop().destroy();
    }
    opened.clear();
  }

  static void signIn(String email, String password) {
    BaseActivity.saveAccount(true, email, password, 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null && email.equals(ChatFactory.getUser().get("email")));
  }

  /** The version info is app-wide: each test starts and ends without it. */
  static void forgetVersionInfo() {
    UpdateChecker.infoReceived = false;
    UpdateChecker.updateDisabled = false;
    UpdateChecker.version = null;
    UpdateChecker.type = null;
    UpdateChecker.fileUrl = null;
    BaseActivity.dismissSafely(BaseActivity.currentDialog);
    BaseActivity.currentDialog = null;
    DialogActivity.closeDialog();
  }

  static ContactsMainMenuActivity launcher() {
    ContactsMainMenuActivity launcher = open(ContactsMainMenuActivity.class, null);
    ServerRule.settle();
    return launcher;
  }

  /** The main menu's entry with caption picked from launcher: the screen it starts. */
  static <T extends Activity> T fromMainMenu(ContactsMainMenuActivity launcher, Class<T> screen, String caption) {
    shadowOf(launcher).clickMenuItem(R.id.mainMenuOpen);
    Intent menuIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
    MainMenuActivity menu = open(MainMenuActivity.class, menuIntent);
    ListView list = menu.findViewById(R.id.mainMenuList);
    int position = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (caption.equals(list.getAdapter().getItem(i)))
        position = i;
    shadowOf(list).performItemClick(position);
    shadowOf(launcher).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    return started(launcher, screen);
  }

  /** The screen activity started last from from, created and resumed. */
  static <T extends Activity> T started(Activity from, Class<T> screen) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    T started = open(screen, intent);
    ServerRule.settle();
    return started;
  }

  static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    ServerRule.settle();
  }
  /** The controller of a screen open opened, to pause, resume or close it. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> org.robolectric.android.controller.ActivityController<T> controllerOf(T activity) {
    for (org.robolectric.android.controller.ActivityController<?> c : opened)
      if (c.get() == activity)
        return (org.robolectric.android.controller.ActivityController<T>) c;
    return null;
  }
}
