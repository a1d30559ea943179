package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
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
 * chooses in a list, "back" presses Back, "quit" ends; README's "Start" lists the others. Screens
 * come and go as on a device (a controller per screen on the stack).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.TextMeasure.class)
public class Start {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
  private final ArrayDeque<Intent> started = new ArrayDeque<Intent>();
  /** Another app's file picker that is open: the screen that asked and its intent ("file PATH" answers it). */
  private Activity picking;
  private Intent picker;
  private android.widget.Toast toast;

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
    server.addStandardWorld(webdav);
    // The manifest asks for USE_EXACT_ALARM, which a device grants.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
    Class<? extends Activity> launcherClass =
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
    stack.push(Robolectric.buildActivity(launcherClass, main).setup());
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
      } else if (line.startsWith("tap ") && popupMenu() != null && tapMenuItem(popupMenu(), line.substring(4).trim())) {
        // an item of the popup menu shown was chosen
      } else if ((line.startsWith("tap ") || line.startsWith("hold ")) && popupMenu() != null) {
        popupMenu().dismiss(); // a touch outside the popup menu closes it and goes no further, as on a device
      } else if (line.startsWith("tap ") && line.contains(" / ")) {
        // "tap ROW TEXT / ID": the view with that id in the list row that shows the text
        View view = byId(rowOf(locate(line.substring(4, line.indexOf(" / ")).trim())), line.substring(line.indexOf(" / ") + 3).trim());
        if (view == null)
          System.out.println("no such row or button: " + line.substring(4));
        else
          view.performClick();
      } else if (line.startsWith("tap ") && tapLink(root(), line.substring(4).trim())) {
        // a link in a text was tapped
      } else if (line.startsWith("tap ")) {
        View view = locate(line.substring(4).trim());
        if (view == null && (tapListItem(root(), line.substring(4).trim()) || tapNotification(line.substring(4).trim())))
          view = root();
        else if (view == null)
          System.out.println("no view shows \"" + line.substring(4).trim() + "\"");
        else if (view instanceof TabLayout.TabView && ((TabLayout.TabView) view).getTab().getCustomView() != null)
          ((TabLayout.TabView) view).getTab().getCustomView().performClick(); // the tab's own view takes the touch
        else if (view instanceof TabLayout.TabView)
          ((TabLayout.TabView) view).getTab().select();
        else if (rowOf(view) != null && !clickableInRow(view))
          tapRow(rowOf(view));
        else if (view instanceof Spinner) {
          // a finger on a list field: down and up (a screen may open its own chooser on the touch)
          view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
          view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        } else {
          // As a touch does: a view that takes no clicks hands the tap to its nearest clickable parent.
          View target = view;
          while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
          (target.isClickable() ? target : view).performClick();
        }
      } else if (line.startsWith("hold ")) {
        // A long press: the view's own long-click listener (or its parent's in the row), else the list's for the row.
        View view = locate(line.substring(5).trim());
        View row = rowOf(view);
        while (view != null && view != row && !view.isLongClickable() && view.getParent() instanceof View)
          view = (View) view.getParent();
        if (view == null)
          System.out.println("no view shows \"" + line.substring(5).trim() + "\"");
        else if (view == row && !row.isLongClickable()) {
          android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
          int position = list.getPositionForView(row);
          if (list.getOnItemLongClickListener() != null)
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else
          view.performLongClick();
      } else if (words[0].equals("menu")) {
        // The options menu: its shown items, or the one with that title chosen through the activity's menu.
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) top().getWindow().getDecorView()
            .findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        top().onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu); // as opening the overflow does
        for (int i = 0; i < menu.size(); i++) {
          android.view.MenuItem item = menu.getItem(i);
          if (item.isVisible() && words.length == 1)
            System.out.println("[menu] " + item.getTitle() + (item.isCheckable() ? (item.isChecked() ? " (on)" : " (off)") : ""));
          else if (item.isVisible() && line.substring(5).trim().equals(String.valueOf(item.getTitle())))
            menu.performIdentifierAction(item.getItemId(), 0);
        }
      } else if (words[0].equals("time") && words.length == 2) {
        // "time HH:MM" sets the time picker on the screen (then "tap OK")
        android.widget.TimePicker clock = timePicker(root());
        if (clock != null) {
          clock.setHour(Integer.parseInt(words[1].split(":")[0]));
          clock.setMinute(Integer.parseInt(words[1].split(":")[1]));
        }
      } else if (words[0].equals("file") && picker != null) {
        // "file PATH" answers another app's file picker with a file of this machine
        Shadows.shadowOf(picking).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(android.net.Uri.fromFile(new java.io.File(line.substring(5).trim()))));
        picker = null;
      } else if (line.equals("background")) {
        stack.peek().pause().stop();
      } else if (line.equals("foreground")) {
        stack.peek().restart().resume();
      } else if (line.equals("alarm")) {
        // The clock moves on to the next alarm the app set, which goes off; the notifications are printed.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null)
          System.out.println("no alarm is set");
        else {
          ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis())));
          alarms.fireAlarm(alarm);
          ShadowLooper.idleMainLooper();
          for (Notification n : notifications())
            System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
      } else if (line.equals("back")) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.PopupWindow popup = app.animation.PopupMenus.getCurrent();
        if (popup != null && popup.isShowing())
          popup.dismiss();
        else if (popupMenu() != null)
          popupMenu().dismiss();
        else if (dialog != null && dialog.isShowing())
          dialog.onBackPressed();
        else
          top().onBackPressed();
      }
      settle();
      if (top().isFinishing()) {
        System.out.println("the last screen closed: the app ends");
        break;
      }
      print();
    }
  }

  private View byId(String name) {
    return byId(root(), name);
  }

  private static View byId(View in, String name) {
    int id = RuntimeEnvironment.getApplication().getResources()
        .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    View shown = id == 0 || in == null ? null : shown(in, v -> v.getId() == id);
    return shown != null || id == 0 || in == null ? shown : in.findViewById(id);
  }

  private Activity top() {
    return stack.peek().get();
  }

  /** The view showing text (or with the id named so), the lists scrolled to a row below the screen that shows it. */
  private View locate(String text) {
    View view = find(root(), text);
    if (view == null)
      view = byId(text);
    if (view == null && scrollTo(root(), text)) {
      ShadowLooper.idleMainLooper();
      view = find(root(), text);
    }
    return view;
  }

  private static boolean scrollTo(View view, String text) {
    if (view instanceof android.widget.AbsListView) {
      android.widget.AbsListView list = (android.widget.AbsListView) view;
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
        if (find(list.getAdapter().getView(i, null, list), text) != null) {
          list.setSelection(i);
          return true;
        }
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (scrollTo(((ViewGroup) view).getChildAt(i), text))
          return true;
      }
    }
    return false;
  }

  /** Taps a link in a text that reads text: a touch on the text, down and up at the link. */
  private static boolean tapLink(View view, String text) {
    if (view == null || view.getVisibility() != View.VISIBLE)
      return false;
    if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned) {
      android.text.Spanned spanned = (android.text.Spanned) ((TextView) view).getText();
      for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
        if (text.equals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString())) {
          // the touch goes where the text's layout finds the link: the text's own touch handling looks it up so
          TextView field = (TextView) view;
          android.text.Layout layout = field.getLayout();
          int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
          for (int row = layout.getLineForOffset(start); row <= layout.getLineForOffset(end); row++) {
            for (float x = layout.getLineLeft(row); x <= layout.getLineRight(row); x++) {
              int at = layout.getOffsetForHorizontal(row, x);
              if (at >= start && at <= end) {
                float y = (layout.getLineTop(row) + layout.getLineBottom(row)) / 2f + field.getTotalPaddingTop() - field.getScrollY();
                x += field.getTotalPaddingLeft() - field.getScrollX();
                field.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                field.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
                return true;
              }
            }
          }
          System.out.println("the text's layout places no point on the link: not tapped");
          return true;
        }
      }
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (tapLink(((ViewGroup) view).getChildAt(i), text))
        return true;
    }
    return false;
  }

  /** The popup menu (android.widget.PopupMenu) shown over the screen, or null. */
  private static android.widget.PopupMenu popupMenu() {
    android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
    return menu != null && Shadows.shadowOf(menu).isShowing() ? menu : null;
  }

  /** Chooses the popup menu's shown item with that title, which closes the menu. */
  private static boolean tapMenuItem(android.widget.PopupMenu menu, String title) {
    for (int i = 0; i < menu.getMenu().size(); i++) {
      android.view.MenuItem item = menu.getMenu().getItem(i);
      if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
        menu.dismiss();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        return true;
      }
    }
    return false;
  }

  /** Opens the notification that shows text, as a tap on it does. */
  private static boolean tapNotification(String text) {
    for (Notification n : notifications()) {
      if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
          || text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
        try {
          n.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
          System.out.println("the notification's screen is gone");
        }
        return true;
      }
    }
    return false;
  }

  private static java.util.List<Notification> notifications() {
    return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  private static android.widget.TimePicker timePicker(View view) {
    if (view instanceof android.widget.TimePicker)
      return (android.widget.TimePicker) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      android.widget.TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
      if (found != null)
        return found;
    }
    return null;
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
      while ((next = Shadows.shadowOf(top()).getNextStartedActivity()) != null) {
        if (next.getComponent() == null) {
          // another app's screen: what would open is printed; a file picker waits for "file PATH"
          System.out.println("opens in another app: " + next.getAction() + " " + (next.getData() != null ? next.getData() + " " : "")
              + (next.getType() != null ? next.getType() : ""));
          if (Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
            picking = top();
            picker = next;
          }
          continue;
        }
        try {
          Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
          ActivityController<? extends Activity> below = stack.peek();
          below.pause();
          stack.push(Robolectric.buildActivity(cls, next).setup());
          below.stop();
          started.push(next);
        } catch (ClassNotFoundException e) {
          System.out.println("cannot start " + next);
        }
      }
      while (stack.size() > 1 && top().isFinishing()) {
        ActivityController<? extends Activity> done = stack.pop();
        Intent intent = started.pop();
        done.pause();
        Shadows.shadowOf(top()).receiveResult(intent, Shadows.shadowOf(done.get()).getResultCode(),
            Shadows.shadowOf(done.get()).getResultIntent());
        stack.peek().restart().resume();
        done.stop().destroy();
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
    return top().getWindow().getDecorView();
  }

  private static View find(View view, String text) {
    return shown(view, v -> text.equals(label(v)) || v instanceof TextView && label(v).startsWith(text + "\n")); // a text of lines by its first
  }

  /** The first visible view under view that matches, one on the screen first (a pager's pages not shown hold views too). */
  private static View shown(View view, java.util.function.Predicate<View> match) {
    java.util.List<View> found = new java.util.ArrayList<View>();
    collect(view, match, found);
    for (View v : found) {
      if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect()))
        return v;
    }
    return found.isEmpty() ? null : found.get(0);
  }

  private static void collect(View view, java.util.function.Predicate<View> match, java.util.List<View> found) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (match.test(view))
      found.add(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
      collect(((ViewGroup) view).getChildAt(i), match, found);
  }

  private static String label(View view) {
    if (view instanceof EditText || view instanceof Spinner) {
      String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "?";
      return name + ": " + (view instanceof Spinner ? ((Spinner) view).getSelectedItem() : ((EditText) view).getText());
    }
    if (view instanceof TextView)
      return ((TextView) view).getText().toString().trim();
    if (view instanceof TabLayout.TabView && ((TabLayout.TabView) view).getTab() != null)
      return tabLabel(((TabLayout.TabView) view).getTab());
    if ((view instanceof android.widget.ImageButton || view instanceof ImageView && view.hasOnClickListeners()) && view.getContentDescription() != null)
      return view.getContentDescription().toString();
    return null;
  }

  /**
   * A tab's text, else (a tab that shows only an icon) its icon's resource name (an icon of layers: its first
   * layer's that has one), else its place in the row ("tab 3").
   */
  private static String tabLabel(TabLayout.Tab tab) {
    View icon = tab.getText() == null && tab.getCustomView() != null
        ? shown(tab.getCustomView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null) : null;
    int res = icon == null ? 0 : resourceOf(((ImageView) icon).getDrawable());
    return tab.getText() != null ? tab.getText().toString()
        : res > 0 ? icon.getResources().getResourceEntryName(res) : "tab " + (tab.getPosition() + 1);
  }

  private static int resourceOf(android.graphics.drawable.Drawable drawable) {
    for (int i = 0; drawable instanceof android.graphics.drawable.LayerDrawable
        && i < ((android.graphics.drawable.LayerDrawable) drawable).getNumberOfLayers(); i++) {
      int res = resourceOf(((android.graphics.drawable.LayerDrawable) drawable).getDrawable(i));
      if (res > 0)
        return res;
    }
    return Shadows.shadowOf(drawable).getCreatedFromResId();
  }

  private void print() {
    Activity activity = top();
    androidx.appcompat.app.ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    // a bar that shows the screen's own header instead of its title: the header's name
    View header = bar != null && (bar.getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM) != 0
        && bar.getCustomView() != null ? bar.getCustomView().findViewById(R.id.AppBarUserName) : null;
    System.out.println("==== " + activity.getClass().getSimpleName() + ": "
        + (header != null ? label(header) : bar != null ? bar.getTitle() : activity.getTitle()));
    print(root(), "");
    for (int i = 0; popupMenu() != null && i < popupMenu().getMenu().size(); i++) {
      if (popupMenu().getMenu().getItem(i).isVisible())
        System.out.println("  [PopupMenu] " + popupMenu().getMenu().getItem(i).getTitle());
    }
    if (org.robolectric.shadows.ShadowToast.getLatestToast() != toast) {
      toast = org.robolectric.shadows.ShadowToast.getLatestToast();
      System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
    System.out.flush();
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    String label = label(view);
    if (label != null && label.length() > 0 && !(view.getParent() instanceof TabLayout.TabView))
      System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + label + (view instanceof TabLayout.TabView && view.isSelected() ? " (selected)" : ""));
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

  /** A view in a list row that takes the tap itself (or a parent of it inside the row, or the row does), as a name or a menu button. */
  private static boolean clickableInRow(View view) {
    for (View row = rowOf(view); view != null; view = view == row ? null : (View) view.getParent())
      if (view.hasOnClickListeners())
        return true;
    return false;
  }

  private static void tapRow(View row) {
    android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
  }

  /**
   * Robolectric's text measure (one pixel a character) made whole where a device's finds a character
   * under a touch: the advance up to an offset, each character's advance and the cursor's next place.
   * Without them a layout places a touch only at a line's start or end.
   */
  @Implements(android.graphics.Paint.class)
  public static class TextMeasure extends ShadowPaint {
    @Implementation
    protected static float nGetRunAdvance(long paint, char[] text, int start, int end, int contextStart, int contextEnd, boolean rtl, int offset) {
      return offset - start;
    }

    @Implementation
    protected static float nGetRunCharacterAdvance(long paint, char[] text, int start, int end, int contextStart, int contextEnd, boolean rtl,
        int offset, float[] advances, int index, android.graphics.RectF bounds, @ClassName("android.graphics.Paint$RunInfo") Object info) {
      if (advances != null)
        java.util.Arrays.fill(advances, index, index + end - start, 1f);
      return offset - start;
    }

    @Implementation
    protected int nGetTextRunCursor(long paint, char[] text, int contextStart, int contextLength, int dir, int offset, int cursorOpt) {
      return cursor(contextStart, contextStart + contextLength, offset, cursorOpt);
    }

    @Implementation
    protected int nGetTextRunCursor(long paint, String text, int contextStart, int contextEnd, int dir, int offset, int cursorOpt) {
      return cursor(contextStart, contextEnd, offset, cursorOpt);
    }

    private static int cursor(int start, int end, int offset, int cursorOpt) {
      return cursorOpt == android.graphics.Paint.CURSOR_AFTER ? Math.min(offset + 1, end)
          : cursorOpt == android.graphics.Paint.CURSOR_BEFORE ? Math.max(offset - 1, start) : offset;
    }
  }
}
