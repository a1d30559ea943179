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

        /** Extras the entry's screen is started with. */
        public final android.os.Bundle extras = new android.os.Bundle();

        public MenuEntry with(String key, int value) {
            extras.putInt(key, value);
            return this;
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
            startActivity(new Intent(this, entry.screen).putExtras(entry.extras));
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
        handleVersionInfo(msg);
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
        setFrontActivity(this, true);
        ru.talvovan.app_288000025840.utils.UpdateChecker.checkForUpdate(this);
    }

    @Override
    protected void onPause() {
        DelayedRunner.unregister(this);
        setFrontActivity(this, false);
        super.onPause();
    }

    /** Set by a screen that registers a user (web registration). */
    public boolean registerUserFlag = false;

    /** The action bar's title (default header), the header's own row and the bar's content. */
    public android.widget.TextView actionBarView;
    public android.widget.LinearLayout actionBarContainer;
    public android.widget.LinearLayout actionBarContent;

    /** The screen's arguments: the restored state, else the intent's extras. */
    public android.os.Bundle extractArgs(android.os.Bundle savedInstanceState) {
        if (savedInstanceState != null)
            return savedInstanceState;
        return getIntent() == null ? null : getIntent().getExtras();
    }

    public void storeAccount(boolean makeCurrent, String email, String password, int userId,
                             String token, String name) {
        saveAccount(makeCurrent, email, password, userId, token, name);
    }

    /** A line in the log under the screen's tag. */
    public void trace(String event) {
        Logger.info(getLogTag(), event);
    }

    public String getLogTag() {
        return getScreenName();
    }

    public String getLogInfo() {
        return getScreenName();
    }

    public String describe() {
        return getLogInfo();
    }

    /** The header's back icon, a drawable named as ResourceUtils.getDrawableByName reads it. */
    public String getBackIcon() {
        return "@drawable;vmg_ic_arrow_back";
    }

    /** Whether Home closes the screen at once rather than going back as Back does. */
    public boolean isCloseable() {
        return false;
    }

    public boolean isSendLogEnabled() {
        return false;
    }

    /** The screen writes what it needs to be restored. */
    public void saveToBundle(android.os.Bundle args) {
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        saveToBundle(outState);
    }

    public boolean shouldSkipActionBar() {
        return getSupportActionBar() == null;
    }

    public void setActionBarVisible(boolean visible) {
        ActionBar bar = getSupportActionBar();
        if (bar == null)
            return;
        if (visible)
            bar.show();
        else
            bar.hide();
    }

    /** Builds the header once (title and the screen's own row), then sets its title and icon. */
    public void invalidateActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar == null)
            return;
        if (actionBarContent == null) {
            actionBarContent = new android.widget.LinearLayout(this);
            actionBarContent.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            actionBarContent.setGravity(android.view.Gravity.CENTER_VERTICAL);
            actionBarView = new android.widget.TextView(this);
            actionBarView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
            actionBarView.setSingleLine(true);
            actionBarContainer = new android.widget.LinearLayout(this);
            actionBarContainer.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            actionBarContainer.setVisibility(View.GONE);
            actionBarContent.addView(actionBarView);
            actionBarContent.addView(actionBarContainer, new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            bar.setCustomView(actionBarContent);
        }
        actionBarView.setText(getTitle());
        bar.setDisplayHomeAsUpEnabled(true);
        android.graphics.drawable.Drawable icon = app.animation.ResourceUtils.getDrawableByName(getBackIcon());
        if (icon != null)
            bar.setHomeAsUpIndicator(icon);
    }

    /** An option of the screen's menu (see addOptionIds / createOption). */
    public static class OptionItem {
        public final int id;
        public final boolean enabled;
        public final boolean checked;
        public final boolean hidden;
        public final String icon;
        public final String caption;
        public final boolean checkable;
        public final boolean showAsAction;
        public final boolean divider;
        public final boolean marked;

        public OptionItem(int id, boolean enabled, boolean checked, boolean hidden, String icon, String caption,
                          boolean checkable, boolean showAsAction, boolean divider, boolean marked) {
            this.id = id;
            this.enabled = enabled;
            this.checked = checked;
            this.hidden = hidden;
            this.icon = icon;
            this.caption = caption;
            this.checkable = checkable;
            this.showAsAction = showAsAction;
            this.divider = divider;
            this.marked = marked;
        }
    }

    public OptionItem createOptionItem(int id, boolean enabled, boolean checked, boolean hidden, String icon,
                                       String caption, boolean checkable, boolean showAsAction, boolean divider,
                                       boolean marked) {
        return new OptionItem(id, enabled, checked, hidden, icon, caption, checkable, showAsAction, divider, marked);
    }

    /** The ids of the screen's options, in menu order. */
    public void addOptionIds(java.util.ArrayList<Integer> ids) {
    }

    public OptionItem createOption(int optionId) {
        return null;
    }

    public boolean isOptionVisible(int optionId) {
        return false;
    }

    public boolean onOptionClick(int optionId) {
        return false;
    }

    public String getOptionCaption(int optionId) {
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<Integer>();
        addOptionIds(ids);
        int order = 0;
        for (Integer id : ids) {
            OptionItem item = createOption(id);
            if (item == null || item.hidden || !isOptionVisible(id))
                continue;
            String caption = item.caption != null ? item.caption : getOptionCaption(id);
            android.view.MenuItem menuItem = menu.add(item.divider ? 1 : 0, id, order++, caption);
            menuItem.setEnabled(item.enabled);
            if (item.checkable) {
                menuItem.setCheckable(true);
                menuItem.setChecked(item.checked);
            }
            android.graphics.drawable.Drawable icon = app.animation.ResourceUtils.getDrawableByName(item.icon);
            if (icon != null)
                menuItem.setIcon(icon);
            menuItem.setShowAsAction(item.showAsAction ? android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
                    : android.view.MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isCloseable())
                finish();
            else
                onBackPressed();
            return true;
        }
        if (onOptionClick(item.getItemId()))
            return true;
        return super.onOptionsItemSelected(item);
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** The dialog a screen shows over itself (the update screen), null when none. */
    public static Dialog currentDialog = null;

    public static LayoutInflater inflaterFor(Context context) {
        return LayoutInflater.from(context);
    }

    public static LayoutInflater getLayoutInflater(Activity activity) {
        return LayoutInflater.from(activity);
    }

    public static void dismissDialog(Dialog dialog) {
        dismissSafely(dialog);
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null)
            return;
        view.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Starts intent from activity; tag names the caller in the log. False when nothing can open it. */
    public static boolean startActivityLogged(Activity activity, Intent intent, String tag) {
        Logger.info("START", tag + " -> " + intent);
        try {
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Logger.logException(e);
            return false;
        }
    }

    public static boolean startActivityTagged(Activity activity, Intent intent, String tag) {
        return startActivityLogged(activity, intent, tag);
    }

    public boolean startChildActivity(Activity activity, Intent intent, String tag) {
        return startActivityLogged(activity, intent, tag);
    }

    /** The screen a user sees now, by name, for the log (a dialog over activity, e.g. "vd"). */
    public static void setScreen(Activity activity, String screen) {
        Logger.logEvent("screen " + (activity == null ? "" : activity.getClass().getSimpleName()) + ":" + screen);
    }

    public String getActivityName() {
        return getClass().getSimpleName();
    }

    public android.graphics.Point getScreenSize() {
        android.graphics.Point size = new android.graphics.Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** An element tapped in the screen's lists: its screen opens, when one is known. */
    public void handleElementClick(model.Element element, int position) {
        Logger.info(getLogTag(), "element click " + (element == null ? "null" : element.kind + ":" + element.id) + " at " + position);
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
        if (actionBarView != null)
            actionBarView.setText(title);
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setTitle(title);
    }

    /** The action bar's title and buttons are set again. */
    public void refreshActionBar() {
        updateActionBarButtons();
    }

    public void updateActionBarButtons() {
        invalidateOptionsMenu();
    }

    /** Screens that set up their own action bar (override these hooks) have them called once created. */
    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (overrides("invalidateActionBar"))
            invalidateActionBar();
        if (overrides("refreshActionBar"))
            refreshActionBar();
    }

    private boolean overrides(String hook) {
        try {
            return getClass().getMethod(hook).getDeclaringClass() != BaseActivity.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** The activity in front, which offers a newer version when its info comes. */
    private static BaseActivity frontActivity = null;

    public static void setFrontActivity(BaseActivity activity, boolean front) {
        if (front)
            frontActivity = activity;
        else if (frontActivity == activity)
            frontActivity = null;
    }

    /** Message 189: the version info has come; the activity in front offers a newer version. */
    public boolean handleVersionInfo(Message msg) {
        if (msg.what == 189 && frontActivity == this && ru.talvovan.app_288000025840.utils.UpdateChecker.infoReceived)
            ru.talvovan.app_288000025840.utils.UpdateChecker.checkForUpdate(this);
        return false;
    }

    static {
        MAIN_MENU.put("about_application", new MenuEntry("О приложении", AboutApplicationActivity.class));
        MAIN_MENU.put("tech_info", new MenuEntry("Техническая информация", TechInfoActivity.class));
        MAIN_MENU.put("font_adjustment_contacts", new MenuEntry("Шрифт контактов", FontAdjustmentActivity.class).with("font_adjustment_type", 0));
        MAIN_MENU.put("font_adjustment_messages", new MenuEntry("Шрифт сообщений", FontAdjustmentActivity.class).with("font_adjustment_type", 1));
        MAIN_MENU.put("font_adjustment_marks", new MenuEntry("Шрифт пометок", FontAdjustmentActivity.class).with("font_adjustment_type", 2));
    }
}
