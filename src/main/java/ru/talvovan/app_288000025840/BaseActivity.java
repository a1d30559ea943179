package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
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
import model.Element;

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

    /** The screen that opens each kind of element (model.Element kinds), as the areas add them. */
    public static final HashMap<Integer, Class<? extends Activity>> ELEMENT_SCREENS = new HashMap<Integer, Class<? extends Activity>>();

    private boolean loadingState = false;

    /** Sets up the action bar; screens override it to set their title. */
    public void invalidateActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && !isTaskRoot())
            bar.setDisplayHomeAsUpEnabled(true);
    }

    public void setActionBarTitle(String title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setTitle(title);
        else
            setTitle(title);
    }

    /** The action bar's items are built again. */
    public void refreshActionBar() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        invalidateActionBar();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Starts intent; tag names the caller in the log. A missing target is logged. */
    public static boolean startActivityWithTag(Activity activity, Intent intent, String tag) {
        Logger.info("START", tag + " -> " + intent);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
            return false;
        }
    }

    /** Opens element's screen (ELEMENT_SCREENS) with "element_kind" and "element_id". */
    public boolean openElement(Element element, int requestCode) {
        Class<? extends Activity> screen = element == null ? null : ELEMENT_SCREENS.get(element.kind);
        if (screen == null) {
            Logger.warn("OPEN", "no screen for " + (element == null ? "null" : element.kind + ":" + element.id));
            return false;
        }
        Intent intent = new Intent(this, screen).putExtra("element_kind", element.kind).putExtra("element_id", element.id);
        startActivityForResult(intent, requestCode);
        return true;
    }

    public Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** The saved state when there is one, else the intent's extras. */
    public Bundle getParameters(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            return savedInstanceState;
        return getIntent() == null ? null : getIntent().getExtras();
    }

    /** The key of the screen (the main menu's key for the screens it opens). */
    public String getScreenId() {
        return getClass().getSimpleName();
    }

    /** How the screen shows its content; 0 is the plain mode. */
    public int getViewMode() {
        return 0;
    }

    public void setLoadingState(boolean loading) {
        loadingState = loading;
    }

    public boolean isLoadingState() {
        return loadingState;
    }

    /** Shows the current content again. */
    public void reloadCurrentPage() {
        recreate();
    }

    /** Screens put what they need to come back into outState. */
    public void saveState(Bundle outState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /** A window feature asked for by the screen; true when handled. */
    public boolean handleFeatureRequest(int featureId) {
        try {
            return supportRequestWindowFeature(featureId);
        } catch (RuntimeException e) {
            // too late: the content is set already
            Logger.logException(e);
            return false;
        }
    }

    static {
        MAIN_MENU.put(AttentionOnActivity.getAllMarksScreenId(), new MenuEntry("Пометки", AttentionOnActivity.class));
        MAIN_MENU.put("talvovan_notifications", new MenuEntry("Уведомления", TalvovanNotificationsActivity.class));
    }
}
