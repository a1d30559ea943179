package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import app.animation.BadgeAnimator;
import app.animation.DelayedRunner;
import app.animation.Logger;
import app.core.Accounts;

/**
 * The app's activity base: the action bar, the app's messages (DelayedRunner) handed on to the
 * active fragments, and the keyed-object registry that animated views are released through.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
    /** A main-menu entry: its caption and the screen it opens. */
    public static class MenuEntry {
        public final String caption;
        public final Class<? extends Activity> screen;

        public MenuEntry(String caption, Class<? extends Activity> screen) {
            this.caption = caption;
            this.screen = screen;
        }
    }

    /** The main menu's entries by key, in their order. */
    public static final LinkedHashMap<String, MenuEntry> MAIN_MENU = new LinkedHashMap<String, MenuEntry>();

    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final LinkedHashSet<Fragment> activeFragments = new LinkedHashSet<Fragment>();

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    public static void trackEvent(String event) {
        Logger.logEvent(event);
    }

    /** Saves the account that signs in next; makeCurrent replaces the current one. */
    public static void saveAccount(boolean makeCurrent, String email, String password, int userId,
                                   String token, String name) {
        if (makeCurrent)
            Accounts.save(email, password, userId, token);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null)
            return;
        if (view == null)
            view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Before an overlay covers the activity: the keyboard goes. */
    public static void prepareOverlay(Activity activity) {
        hideKeyboard(activity, null);
    }

    public static void dismissPopup(PopupWindow popup) {
        try {
            if (popup != null && popup.isShowing())
                popup.dismiss();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void dismissSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /** Registers (active) or drops obj under key in map. */
    public static void addPending(int key, Object obj, boolean active, HashMap<Integer, HashSet<Object>> map) {
        if (map == null || obj == null)
            return;
        synchronized (map) {
            HashSet<Object> set = map.get(key);
            if (set == null) {
                set = new HashSet<Object>();
                map.put(key, set);
            }
            if (active)
                set.add(obj);
            else
                set.remove(obj);
        }
    }

    /** Stops the animation of every view registered in map; tag names the caller in the log. */
    public static void releaseKeyedObjects(HashMap<Integer, HashSet<Object>> map, String tag) {
        if (map == null)
            return;
        synchronized (map) {
            for (Map.Entry<Integer, HashSet<Object>> entry : map.entrySet()) {
                for (Object obj : entry.getValue()) {
                    if (obj instanceof View)
                        BadgeAnimator.updateTarget(entry.getKey(), (View) obj, false, tag, null);
                }
            }
            map.clear();
        }
    }

    public void openMainMenu() {
        startActivityForResult(new Intent(this, MainMenuActivity.class), MainMenuActivity.REQUEST);
    }

    /** The main menu's answer: its entry's screen opens. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != MainMenuActivity.REQUEST || resultCode != RESULT_OK || data == null)
            return;
        String chosen = data.getStringExtra("chosen_item_fragment");
        MenuEntry entry = chosen == null ? null : MAIN_MENU.get(chosen.replace("base_activity_", ""));
        if (entry != null)
            startActivity(new Intent(this, entry.screen));
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public Handler getHandler() {
        return handler;
    }

    /** Fragments report here when they become active or inactive; active ones get the messages. */
    public void setFragmentActive(Fragment fragment, boolean active) {
        if (active)
            activeFragments.add(fragment);
        else
            activeFragments.remove(fragment);
    }

    @Override
    public boolean handleMessage(Message msg) {
        for (Fragment fragment : new LinkedHashSet<Fragment>(activeFragments)) {
            if (fragment instanceof Handler.Callback && ((Handler.Callback) fragment).handleMessage(msg))
                return true;
        }
        return false;
    }

    /** Shows the action bar with title, with the back arrow when back is true. */
    public void setupToolbar(String title, boolean back) {
        ActionBar bar = getSupportActionBar();
        if (bar == null)
            return;
        bar.setTitle(title);
        bar.setDisplayHomeAsUpEnabled(back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DelayedRunner.register(this);
    }

    @Override
    protected void onPause() {
        DelayedRunner.unregister(this);
        super.onPause();
    }

    // ---- forums ----

    /** Runs r on the main thread while the fragment is attached to an activity (now, when called there). */
    public static void runOnFragment(final Fragment fragment, final Runnable r) {
        if (fragment == null || r == null)
            return;
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() != null && isAlive(fragment.getActivity()))
                    r.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            guarded.run();
        else
            new Handler(Looper.getMainLooper()).post(guarded);
    }

    public static LayoutInflater inflaterFor(Context context) {
        return getInflater(context);
    }

    /** Starts the intent; a screen that cannot start is logged under tag. */
    public static boolean startActivitySafe(Activity activity, Intent intent, String tag) {
        if (activity == null || intent == null)
            return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.warn("BA", "cannot start " + intent.getComponent() + " for " + tag + ": " + e);
            return false;
        }
    }

    /** A screen of another part of the app, named by class (it may not be in this build). */
    private static Intent screenIntent(Context context, String simpleName) {
        return new Intent().setClassName(context, "ru.talvovan.app_288000025840." + simpleName);
    }

    /** Opens the element's web application (its "app_url"). */
    public static void openApplication(model.Element entity, BaseActivity activity) {
        if (entity == null || activity == null)
            return;
        Intent intent = screenIntent(activity, "WebAppUrlActivity");
        intent.putExtra("web_app_title_param", entity.name);
        intent.putExtra("web_app_start_url_param", core.AppLog.prepareUrl(entity.get("app_url")));
        intent.putExtra("web_app_tag_for_log_param", "APP" + entity.getMinitelId());
        startActivitySafe(activity, intent, "openApplication");
    }

    /** Files are shared for users, departments and communities when the files feature is on. */
    public static boolean canOpenFiles(int id, int type) {
        return app.animation.AppFeatures.isFilesEnabled() && id > 0 && (type == 2 || type == 3 || type == 4);
    }

    /** The element's files in the given mode (7 own, 2 shared with a user, 1 a group's). */
    public static void openFiles(BaseActivity activity, int id, int type, int mode, String title, String filesMode) {
        if (activity == null || !canOpenFiles(id, type))
            return;
        Intent intent = screenIntent(activity, "OneElementActivity");
        intent.putExtra("bundle_param_element", model.Element.formatElementId(type, id));
        intent.putExtra("one_element_start_fragment", "files");
        intent.putExtra("WEBDAV_FILES_MODE", mode);
        startActivitySafe(activity, intent, "openFiles");
    }

    public static void openMarks(BaseActivity activity, int id, int type, boolean tryOpenReminder) {
        if (activity == null)
            return;
        Intent intent = screenIntent(activity, "OneElementActivity");
        intent.putExtra("bundle_param_element", model.Element.formatElementId(type, id));
        intent.putExtra("one_element_start_fragment", "marks");
        intent.putExtra("marks_try_open_reminder", tryOpenReminder ? "1" : "");
        startActivitySafe(activity, intent, "openMarks");
    }

    public static void openInfo(BaseActivity activity, int id, int type) {
        if (activity == null)
            return;
        Intent intent = screenIntent(activity, "OneElementActivity");
        intent.putExtra("bundle_param_element", model.Element.formatElementId(type, id));
        intent.putExtra("one_element_start_fragment", "info");
        startActivitySafe(activity, intent, "openInfo");
    }

    /** The display's size in pixels, the bound popups keep within. */
    public android.graphics.Point getScreenPoint() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The space taken at the top (the action bar), which popups keep clear of. */
    public int getTopOffset() {
        ActionBar bar = getSupportActionBar();
        return bar != null && bar.isShowing() ? bar.getHeight() : 0;
    }

    public int getBottomOffset() {
        return 0;
    }

    /** The saved state if there is one, else the intent's extras. */
    public android.os.Bundle getParamsBundle(android.os.Bundle savedInstanceState) {
        if (savedInstanceState != null)
            return savedInstanceState;
        return getIntent() != null ? getIntent().getExtras() : null;
    }

    /** A screen writes what it needs to come back into outState. */
    public void saveState(android.os.Bundle outState) {
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /** A screen shows or hides its loading state. */
    public void setLoading(boolean loading) {
    }

    private String actionBarTitle;

    /** The title hook: screens set their title here (setActionBarTitle) and apply it. */
    public void invalidateActionBar() {
    }

    public void setActionBarTitle(String title) {
        actionBarTitle = title;
    }

    public void applyActionBar() {
        if (actionBarTitle != null)
            setupToolbar(actionBarTitle, !(this instanceof ContactsMainMenuActivity));
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        invalidateActionBar();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    /** Runs r on the activity's main thread. */
    public static void postToUi(Activity activity, Runnable r) {
        if (activity != null && r != null)
            activity.runOnUiThread(r);
    }

    /** A phone link waiting for the call permission. */
    public String pendingCallUrl;

    /** The activity that hosts dialogs and screens started from this one. */
    public BaseActivity getHostActivity() {
        return this;
    }

    public android.graphics.Point getScreenSize() {
        return getScreenPoint();
    }

    /** The image tags ("<img_url_0>..</img_url_0>...<img_count>n</img_count>") of a shown message, or null. */
    public String getImageInfo(core.AppLog.ElementId messageId) {
        for (Fragment fragment : activeFragments) {
            if (fragment instanceof app.contacts.ForumFragment) {
                String info = ((app.contacts.ForumFragment) fragment).getImageTags(messageId);
                if (info != null)
                    return info;
            }
        }
        return null;
    }

    public static boolean startActivityLogged(Activity activity, Intent intent, String log) {
        Logger.info("BA", log);
        return startActivitySafe(activity, intent, log);
    }

    /** The app's own pages inside the app: "defSendLogInnerUrl" asks to send the logs. */
    public void openInnerUrl(String name) {
        if ("defSendLogInnerUrl".equals(name))
            tools.ReportSender.send(this, getScreenName() + ">send_log_link", "логов", false, null, null);
    }

    /** A link of the form "talvovan-app:<service id>" names one of the user's services. */
    public static String resolveAppUrl(String link) {
        if (link != null && link.matches("talvovan-app:\\d+"))
            return "TalvovanAppUrlPrefix:" + link.substring("talvovan-app:".length());
        return null;
    }

    /** Opens the service "TalvovanAppUrlPrefix:<id>" names. */
    public static void openAppUrl(String appUrl, BaseActivity activity) {
        int id = util.StringUtils.parseIntOr(appUrl.substring(appUrl.indexOf(':') + 1), -1);
        for (model.Element e : model.ChatFactory.getAll(model.Element.SERVICE))
            if (e.id == id) {
                Intent intent = screenIntent(activity, "WebAppUrlActivity");
                intent.putExtra("web_app_title_param", e.name);
                intent.putExtra("web_app_start_url_param", core.AppLog.prepareUrl(e.get("start_url")));
                startActivitySafe(activity, intent, "openAppUrl");
                return;
            }
    }

    /** A reposted message: its forum's element screen at the message. */
    public static Intent buildRepostIntent(BaseActivity activity, int id, int type, boolean newTask, String title,
                                           int msgSer, int msgNum) {
        if (activity == null || id < 0 || type < 0)
            return null;
        Intent intent = screenIntent(activity, "OneElementActivity");
        intent.putExtra("bundle_param_element", model.Element.formatElementId(type, id));
        intent.putExtra("one_element_start_fragment", "forum");
        intent.putExtra("forum_msg_ser_id", msgSer);
        intent.putExtra("forum_msg_num_id", msgNum);
        return intent;
    }

    public static void openForumInfo(BaseActivity activity, int id, int type) {
        openInfo(activity, id, type);
    }

    static {
        MAIN_MENU.put("manage_forums", new MenuEntry("Добавить канал", ManageForumsActivity.class));
    }

    /** While set, lists do not take the focus when they scroll (e.g. while the user types). */
    public boolean suppressFocusRequests = false;
}
