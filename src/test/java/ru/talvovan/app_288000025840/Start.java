package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import app.animation.Prefs;
import server.AppServer;
import server.WebDavServer;

/**
 * The app's start on this machine (README): Robolectric is the host. The server stand-in starts
 * and the app's base address is pointed at it; the launcher is found through the manifest and
 * created, and what its screen shows is printed. Lines on standard input then use it: "tap X" taps
 * the view showing X (or with the id named X), "type ID TEXT" types into a field, "pick ID LABEL"
 * chooses in a list, "back" presses Back, "quit" ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final ArrayDeque<Activity> stack = new ArrayDeque<Activity>();
  private final ArrayDeque<Intent> started = new ArrayDeque<Intent>();

  @Test
  public void run() throws Exception {
    AppServer server = AppServer.start();
    server.addStandardCatalogue();
    server.notes().addStandardNotes();
    Prefs.putString("server", "base_url", server.baseUrl(), true);
    System.out.println("server stand-in at " + server.baseUrl());
    // The files screens' WebDAV store (rclone); it asks for its login "files" and password "secret".
    WebDavServer webdav = WebDavServer.start("files", "secret");
    Runtime.getRuntime().addShutdownHook(new Thread(webdav::stop));
    Prefs.putBoolean("app_config", "files_enabled", true, true);
    Prefs.putString("webdav", "home_url", webdav.url(), true);
    Prefs.putString("webdav", "setting_0_url", webdav.url(), true);
    Prefs.putString("webdav", "setting_0_name", "Хранилище", true);
    System.out.println("WebDAV store (rclone) at " + webdav.url() + " (login files, password secret)");
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
    Class<? extends Activity> launcherClass =
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
    stack.push(Robolectric.buildActivity(launcherClass, main).setup().get());
    started.push(main);
    settle();
    print();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.equals("quit"))
        break;
      String[] words = line.split(" ", 3);
      if (words[0].equals("type") && words.length == 3) {
        View field = byId(words[1]);
        if (field instanceof TextView)
          ((TextView) field).setText(words[2]);
      } else if (words[0].equals("pick") && words.length == 3) {
        View list = byId(words[1]);
        if (list instanceof Spinner) {
          Spinner spinner = (Spinner) list;
          // a finger on the list first, as a user's choice starts (screens tell it from a set value)
          spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
          for (int i = 0; i < spinner.getCount(); i++) {
            if (words[2].equals(String.valueOf(spinner.getItemAtPosition(i))))
              spinner.setSelection(i);
          }
        } else if (list instanceof android.widget.ListView) {
          // A row scrolled out of sight is chosen as a tap on it would.
          android.widget.ListView rows = (android.widget.ListView) list;
          for (int i = 0; i < rows.getCount(); i++) {
            if (words[2].equals(String.valueOf(rows.getItemAtPosition(i))))
              rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
          }
        }
      } else if (line.startsWith("tap ")) {
        View view = find(root(), line.substring(4).trim());
        if (view == null)
          view = byId(line.substring(4).trim());
        if (view == null && tapListItem(root(), line.substring(4).trim()))
          view = root();
        else if (view == null)
          System.out.println("no view shows \"" + line.substring(4).trim() + "\"");
        else if (view instanceof TabLayout.TabView)
          ((TabLayout.TabView) view).getTab().select();
        else if (rowOf(view) != null && !clickableInRow(view))
          tapRow(rowOf(view));
        else {
          // As a touch does: a view that takes no clicks hands the tap to its nearest clickable parent.
          View target = view;
          while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
          (target.isClickable() ? target : view).performClick();
        }
      } else if (line.equals("back")) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
          dialog.onBackPressed();
        else
          stack.peek().onBackPressed();
      }
      settle();
      print();
    }
  }

  private View byId(String name) {
    int id = RuntimeEnvironment.getApplication().getResources()
        .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    return id == 0 ? null : root().findViewById(id);
  }

  /**
   * Runs what is queued, for a second and a half of the app's time and of real time (the server
   * answers meanwhile), and follows activities started or finished meanwhile; a finished one hands
   * its result to the one below.
   */
  private void settle() throws InterruptedException {
    for (int i = 0; i < 30; i++) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
      Intent next;
      while ((next = Shadows.shadowOf(stack.peek()).getNextStartedActivity()) != null) {
        try {
          Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
          stack.push(Robolectric.buildActivity(cls, next).setup().get());
          started.push(next);
        } catch (ClassNotFoundException e) {
          System.out.println("cannot start " + next);
        }
      }
      while (stack.size() > 1 && stack.peek().isFinishing()) {
        Activity done = stack.pop();
        Intent intent = started.pop();
        Shadows.shadowOf(stack.peek()).receiveResult(intent, Shadows.shadowOf(done).getResultCode(),
            Shadows.shadowOf(done).getResultIntent());
      }
    }
  }

  private View root() {
    android.widget.PopupWindow popup = app.animation.PopupMenus.getCurrent();
    if (popup != null && popup.isShowing())
      return popup.getContentView();
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
      return dialog.getWindow().getDecorView();
    return stack.peek().getWindow().getDecorView();
  }

  private static View find(View view, String text) {
    if (view.getVisibility() != View.VISIBLE)
      return null;
    if (text.equals(label(view)))
      return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  private static String label(View view) {
    if (view instanceof EditText || view instanceof Spinner) {
      String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "?";
      return name + ": " + (view instanceof Spinner ? ((Spinner) view).getSelectedItem() : ((EditText) view).getText());
    }
    if (view instanceof TextView)
      return ((TextView) view).getText().toString().trim();
    if (view instanceof TabLayout.TabView && ((TabLayout.TabView) view).getTab() != null)
      return String.valueOf(((TabLayout.TabView) view).getTab().getText());
    if (view instanceof ImageButton && view.getContentDescription() != null)
      return view.getContentDescription().toString();
    return null;
  }

  private void print() {
    Activity activity = stack.peek();
    System.out.println("==== " + activity.getClass().getSimpleName() + ": "
        + (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
            ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle()));
    print(root(), "");
    System.out.flush();
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    String label = label(view);
    if (label != null && label.length() > 0 && !(view.getParent() instanceof TabLayout.TabView))
      System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + label);
    if (view instanceof ViewGroup && !(view instanceof Spinner)) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }

  /** The row of a list (ListView) that view is in, or null. */
  /** A list row not on the screen: the list's item that reads text is chosen. */
  private static boolean tapListItem(View view, String text) {
    if (view instanceof android.widget.AbsListView) {
      android.widget.AbsListView list = (android.widget.AbsListView) view;
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
        if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
          list.performItemClick(null, i, list.getAdapter().getItemId(i));
          return true;
        }
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (tapListItem(((ViewGroup) view).getChildAt(i), text))
          return true;
      }
    }
    return false;
  }

  private static View rowOf(View view) {
    while (view != null && view.getParent() instanceof View) {
      if (view.getParent() instanceof android.widget.AbsListView)
        return view;
      view = (View) view.getParent();
    }
    return null;
  }

  /** A view in a list row that takes the tap itself (or a parent of it inside the row does), as a name or a menu button. */
  private static boolean clickableInRow(View view) {
    for (View row = rowOf(view); view != null && view != row; view = (View) view.getParent())
      if (view.hasOnClickListeners())
        return true;
    return false;
  }

  private static void tapRow(View row) {
    android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
  }
}
