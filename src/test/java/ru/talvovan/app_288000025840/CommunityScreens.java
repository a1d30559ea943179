package ru.talvovan.app_288000025840;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import account.AccountType;
import model.ChatFactory;

/** How the community tests reach the screens: signed in, from the launcher and its main menu. */
final class CommunityScreens {
  private CommunityScreens() {
  }

  static void signIn(String email, String password) {
    ChatFactory.replaceAll(null, new java.util.ArrayList<>());
    BaseActivity.saveAccount(true, email, password, 0, "", "");
    AccountType.sync(RuntimeEnvironment.getApplication(), "test");
    ServerRule.waitFor(() -> ChatFactory.getUser() != null && email.equals(ChatFactory.getUser().get("email")));
  }

  /** The launcher's main menu, its entry with caption picked: the screen it starts. */
  static <T extends Activity> T fromMainMenu(Class<T> screen, String caption) {
    ActivityController<ContactsMainMenuActivity> launcherController = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
    ContactsMainMenuActivity launcher = launcherController.get();
    shadowOf(launcher).clickMenuItem(R.id.mainMenuOpen);
    Intent menuIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
    ActivityController<MainMenuActivity> menuController = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup();
    MainMenuActivity menu = menuController.get();
    ListView list = menu.findViewById(R.id.mainMenuList);
    int position = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (caption.equals(list.getAdapter().getItem(i)))
        position = i;
    shadowOf(list).performItemClick(position);
    shadowOf(launcher).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    T started = started(launcher, screen);
    // The launcher and the menu go, as they would behind the screen: they take no more app messages.
    menuController.pause().stop().destroy();
    launcherController.pause().stop().destroy();
    return started;
  }

  /** The screen activity started last (for a result or not), created and resumed. */
  static <T extends Activity> T started(Activity from, Class<T> screen) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    ServerRule.settle();
  }

  /** Picks the entry with caption in the popup menu shown last. */
  static void pickPopupItem(String caption) {
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    ListView items = findList(popup.getContentView());
    for (int i = 0; i < items.getAdapter().getCount(); i++)
      if (caption.equals(String.valueOf(items.getAdapter().getItem(i))))
        shadowOf(items).performItemClick(i);
  }

  private static ListView findList(View view) {
    if (view instanceof ListView)
      return (ListView) view;
    if (view instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
        if (found != null)
          return found;
      }
    return null;
  }
}
