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
        setTitle(title);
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

    /** Sets up the action bar: the back arrow on a screen above another, the header's views. */
    public void invalidateActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && !isTaskRoot())
            bar.setDisplayHomeAsUpEnabled(true);
        ensureHeaderViews();
        actionBarView.setText(getTitle());
    }

    /**
     * The header's views: its title (actionBarView) and a row (actionBarContainer) that a screen
     * fills, in actionBarContent; shown in place of the bar's title once enabled.
     */
    private void ensureHeaderViews() {
        if (actionBarContent != null)
            return;
        actionBarContent = new android.widget.LinearLayout(this);
        actionBarContent.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        actionBarContent.setGravity(android.view.Gravity.CENTER_VERTICAL);
        actionBarView = new android.widget.TextView(this);
        actionBarView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        actionBarView.setTextColor(android.graphics.Color.WHITE);
        actionBarView.setSingleLine(true);
        actionBarContainer = new android.widget.LinearLayout(this);
        actionBarContainer.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        actionBarContainer.setVisibility(View.GONE);
        actionBarContent.addView(actionBarView);
        actionBarContent.addView(actionBarContainer, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the header in place of the bar's title, with the screen's back icon. */
    public void buildHeader() {
        ensureHeaderViews();
        actionBarView.setText(getTitle());
        setCustomActionBarEnabled(true);
        ActionBar bar = getSupportActionBar();
        android.graphics.drawable.Drawable icon = app.animation.ResourceUtils.getDrawableByName(getBackIcon());
        if (bar != null && icon != null)
            bar.setHomeAsUpIndicator(icon);
    }

    private boolean customActionBarEnabled = false;

    public boolean isCustomActionBarEnabled() {
        return customActionBarEnabled;
    }

    /** Shows the header's views in place of the action bar's title. */
    public void setCustomActionBarEnabled(boolean enabled) {
        customActionBarEnabled = enabled;
        ActionBar bar = getSupportActionBar();
        if (bar == null)
            return;
        ensureHeaderViews();
        if (enabled && bar.getCustomView() != actionBarContent)
            bar.setCustomView(actionBarContent);
        bar.setDisplayShowCustomEnabled(enabled);
        bar.setDisplayShowTitleEnabled(!enabled);
    }

    /** The app's colour for the action bar. */
    public void applyActionBarStyle() {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary)));
    }

    public boolean isActionBarHidden() {
        ActionBar bar = getSupportActionBar();
        return bar == null || !bar.isShowing();
    }

    /** The back arrow: the screen is done. */
    public void onBackIconClick() {
        onOkPressed();
    }

    /** The screen is done: it goes back. */
    public void onOkPressed() {
        onBackPressed();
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

        /** The items of the option's sub-menu (MenuItemData), or null. */
        public java.util.ArrayList<app.animation.MenuItemData> children;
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
        Integer menuRes = SCREEN_MENUS.get(getClass());
        if (menuRes != null)
            getMenuInflater().inflate(menuRes, menu);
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
            if (item.children != null)
                for (app.animation.MenuItemData child : item.children) {
                    if (child.hidden || !isOptionVisible(child.id))
                        continue;
                    android.view.MenuItem sub = menu.add(item.divider ? 1 : 0, child.id, order++,
                            child.caption != null ? child.caption : getOptionCaption(child.id));
                    sub.setCheckable(true);
                    sub.setChecked(child.isChecked());
                }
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

    private boolean loading = false;

    /** The screen's setup once its views exist (after onCreate); screens override it. */
    public void initActivity() {
        Logger.debug(getLogTag(), "init");
    }

    /** The screen's data is prepared: the screen is reported as opened. */
    public void initData() {
        trackEvent("open:" + getScreenName());
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initActivity();
        invalidateActionBar();
        refreshActionBar();
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setTitle(title);
        if (actionBarView != null)
            actionBarView.setText(title);
    }

    /** A screen's background work started (true) or ended; onLoadingChanged shows it. */
    public void setLoading(boolean loading) {
        if (this.loading == loading)
            return;
        this.loading = loading;
        onLoadingChanged(loading);
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows or hides the screen's preloader; screens with one override it. */
    public void onLoadingChanged(boolean loading) {
        Logger.debug(getLogTag(), "loading " + loading);
    }

    /** Writes the screen's state; screens with state override it. */
    public void saveState(android.os.Bundle bundle) {
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveState(outState);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /** Runs r on the main thread (now, when called there) while the fragment is added. */
    public static void runOnUi(final Fragment fragment, final Runnable r) {
        if (fragment == null || r == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (fragment.isAdded())
                r.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded())
                    r.run();
            }
        });
    }

    /** Runs r on the main thread (now, when called there) while the activity is alive. */
    public static void runOnUi(final Activity activity, final Runnable r) {
        if (activity == null || r == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isAlive(activity))
                r.run();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAlive(activity))
                    r.run();
            }
        });
    }

    /** Starts the intent from the fragment; a screen that is not there is logged under tag. */
    public static boolean launch(Fragment fragment, Intent intent, String tag) {
        if (fragment == null || !fragment.isAdded() || intent == null)
            return false;
        try {
            fragment.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Logger.error(tag, "no screen for " + intent, e);
            return false;
        }
    }

    /** The element screen (OneElementActivity, its own area) of type:id, on its startFragment tab. */
    public static boolean openElementScreen(Activity activity, int type, int id, String startFragment) {
        if (!isAlive(activity))
            return false;
        if (type == Element.USER)
            return openUserScreen(activity, id, startFragment, null);
        if (isShownOn(activity, type, id, startFragment))
            return false;
        Intent intent = new Intent(activity, OneElementActivity.class);
        intent.putExtra("bundle_param_element", type + ":" + id);
        intent.putExtra("one_element_start_fragment", startFragment);
        try {
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Logger.error("BA", "no element screen", e);
            return false;
        }
    }

    public static void openServiceInfo(BaseActivity activity, int serviceId, int localId) {
        openElementScreen(activity, serviceId, localId, "info");
    }

    public static void showInfo(BaseActivity activity, model.Element element) {
        if (element != null)
            openElementScreen(activity, element.getType(), element.getId(), "info");
    }

    public static void openForum(BaseActivity activity, model.Element element) {
        if (element != null)
            openElementScreen(activity, element.getType(), element.getId(), "forum");
    }

    public static void showMarks(BaseActivity activity, model.Element element, boolean edit) {
        if (element != null)
            openElementScreen(activity, element.getType(), element.getId(), edit ? "marks_edit" : "marks");
    }

    /** The element's shared files: mode 1 the department's, with a folder title and start URL if given. */
    public static void openFiles(BaseActivity activity, model.Element element, int mode, String title, String url) {
        if (element == null || !isAlive(activity))
            return;
        if (element.getType() == Element.USER) {
            openFiles(activity, element.getId(), Element.USER, mode, title, null);
            return;
        }
        Intent intent = new Intent(activity, OneElementActivity.class);
        intent.putExtra("bundle_param_element", element.getType() + ":" + element.getId());
        intent.putExtra("one_element_start_fragment", "files");
        intent.putExtra("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", element.getType() + ":" + element.getId());
        intent.putExtra("files_mode", mode);
        if (title != null)
            intent.putExtra("files_title", title);
        if (url != null)
            intent.putExtra("WEBDAV_USER_PUBLIC_FILES_START_URL", url);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.error("BA", "no files screen", e);
        }
    }

    /** The element has shared files: its "share_files" field from the sync. */
    public static boolean canShareFiles(int type, int id) {
        model.Element element = model.ChatFactory.find(type, id);
        return element != null && "true".equals(element.get("share_files"));
    }

    /** Opens a service's start URL in the web screen (WebAppUrlActivity, its own area). */
    public static void openApp(model.Element element, BaseActivity activity) {
        if (element == null || !isAlive(activity))
            return;
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", element.name);
        intent.putExtra("web_app_start_url_param", util.StringUtils.orDefault(element.get("start_url"), ""));
        intent.putExtra("web_app_own_urls_param", util.StringUtils.orDefault(element.get("own_urls"), ""));
        intent.putExtra("web_app_element_ids_param", element.getType() + ":" + element.getId());
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.error("BA", "no web screen", e);
        }
    }

    /** Rocks an alarm image to and fro until its animation is cleared. */
    public static void startAlarm(View view) {
        if (view == null)
            return;
        android.view.animation.RotateAnimation rock = new android.view.animation.RotateAnimation(-15, 15,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0f);
        rock.setDuration(300);
        rock.setRepeatMode(android.view.animation.Animation.REVERSE);
        rock.setRepeatCount(android.view.animation.Animation.INFINITE);
        view.startAnimation(rock);
    }

    /** The window's size in pixels. */
    public android.graphics.Point getDisplaySize() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The height of the status and action bars above the content. */
    public int getTopInset() {
        View content = findViewById(android.R.id.content);
        if (content == null)
            return 0;
        int[] location = new int[2];
        content.getLocationInWindow(location);
        return location[1];
    }

    /** The height below the content (navigation bar). */
    public int getBottomInset() {
        View content = findViewById(android.R.id.content);
        if (content == null || content.getRootView() == null)
            return 0;
        int[] location = new int[2];
        content.getLocationInWindow(location);
        return Math.max(0, content.getRootView().getHeight() - location[1] - content.getHeight());
    }

    /** The screen that opens each kind of element (model.Element kinds), as the areas add them. */
    public static final HashMap<Integer, Class<? extends Activity>> ELEMENT_SCREENS = new HashMap<Integer, Class<? extends Activity>>();

    /** The action bar's items are built again. */
    public void refreshActionBar() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackIconClick();
        return true;
    }

    /** Starts intent; tag names the caller in the log. A missing target is logged. */
    public static boolean startActivityWithTag(Activity activity, Intent intent, String tag) {
        Logger.info("START", tag + " -> " + intent);
        try {
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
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
        intent.putExtra("bundle_param_element", Element.formatElementId(element.getType(), element.getId()));
        startActivityForResult(intent, requestCode);
        return true;
    }

    /** The saved state when there is one, else the intent's extras. */
    public android.os.Bundle getParameters(android.os.Bundle savedInstanceState) {
        return extractArgs(savedInstanceState);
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
        setLoading(loading);
    }

    /** Shows the current content again. */
    public void reloadCurrentPage() {
        recreate();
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

    public String getActivityName() {
        return getClass().getSimpleName();
    }

    public android.graphics.Point getScreenSize() {
        return app.animation.DisplayUtils.getDisplaySize(this);
    }

    /** Starts intent for a result; a failure is logged under tag. */
    public static boolean startForResult(Activity activity, Intent intent, int requestCode, String tag) {
        if (!isAlive(activity) || intent == null)
            return false;
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            Logger.error("BASE", "cannot start " + tag, e);
            return false;
        }
    }

    public static boolean startSafely(Context context, Intent intent, String tag) {
        if (context == null || intent == null)
            return false;
        try {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error("BASE", "cannot start " + tag, e);
            return false;
        }
    }

    /**
     * The screen of element id of category type (4: a community): OneElementActivity with
     * "bundle_param_element" = "type:id"; startFragment names its first tab ("" for the default).
     */
    public static Intent createCommunityIntent(Context context, int id, int type, boolean fromDefault, String startFragment) {
        if (context == null || id < 0)
            return null;
        Intent intent = new Intent(context, OneElementActivity.class);
        intent.putExtra("bundle_param_element", type + ":" + id);
        intent.putExtra("from_default", fromDefault);
        if (startFragment != null && startFragment.length() > 0)
            intent.putExtra("one_element_start_fragment", startFragment);
        return intent;
    }

    /** The height of all the list's rows and dividers, each row measured at the list's width. */
    public static int getListContentHeight(android.widget.ListView list) {
        android.widget.ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter == null)
            return 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 0),
                list.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, null, list);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        return height + list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
    }

    static {
        MAIN_MENU.put("create_community", new MenuEntry("Создать сообщество", CreateTalvovanCommunityActivity.class));
        MAIN_MENU.put("edit_startpage", new MenuEntry("Домашняя страница", ActivityEditAdminStartpage.class));
    }

    // ---- forums ----

    public String pendingCallUrl;
    public boolean suppressFocusRequests = false;

    /** The saved state if there is one, else the intent's extras. */
    public android.os.Bundle getParamsBundle(android.os.Bundle savedInstanceState) {
        return extractArgs(savedInstanceState);
    }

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

    /** Opens the element's web application (its "app_url"). */
    public static void openApplication(model.Element entity, BaseActivity activity) {
        if (entity == null || activity == null)
            return;
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", entity.name);
        intent.putExtra("web_app_start_url_param", core.AppLog.prepareUrl(entity.get("app_url")));
        intent.putExtra("web_app_tag_for_log_param", "APP" + entity.getMinitelId());
        startActivitySafe(activity, intent, "openApplication");
    }

    /** Files are shared for users, departments and communities when the files feature is on. */
    public static boolean canOpenFiles(int id, int type) {
        return app.animation.AppFeatures.isFilesEnabled() && id > 0 && (type == 2 || type == 3 || type == 4);
    }

    public static void openMarks(BaseActivity activity, int id, int type, boolean tryOpenReminder) {
        if (activity == null)
            return;
        if (type == Element.USER) {
            android.os.Bundle extras = new android.os.Bundle();
            extras.putString("marks_try_open_reminder", tryOpenReminder ? "1" : "");
            openUserScreen(activity, id, "marks", extras);
            return;
        }
        Intent intent = new Intent(activity, OneElementActivity.class);
        intent.putExtra("bundle_param_element", model.Element.formatElementId(type, id));
        intent.putExtra("one_element_start_fragment", "marks");
        intent.putExtra("marks_try_open_reminder", tryOpenReminder ? "1" : "");
        startActivitySafe(activity, intent, "openMarks");
    }

    public static void openInfo(BaseActivity activity, int id, int type) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, OneElementActivity.class);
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

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    /** Runs r on the activity's main thread. */
    public static void postToUi(Activity activity, Runnable r) {
        if (activity != null && r != null)
            activity.runOnUiThread(r);
    }

    /** The activity that hosts dialogs and screens started from this one. */
    public BaseActivity getHostActivity() {
        return this;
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
                Intent intent = new Intent(activity, WebAppUrlActivity.class);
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
        Intent intent = new Intent(activity, OneElementActivity.class);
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
        MAIN_MENU.put("add_service", new MenuEntry("Добавить сервис", AddApplicationActivity.class));
    }

    public static LayoutInflater inflaterFor(Context context) {
        return getInflater(context);
    }

    /** The element's files in the given mode (7 own, 2 shared with a user, 1 a group's). */
    public static void openFiles(BaseActivity activity, int id, int type, int mode, String title, String filesMode) {
        if (activity == null || !canOpenFiles(id, type))
            return;
        if (type == Element.USER) {
            android.os.Bundle extras = new android.os.Bundle();
            extras.putInt("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);
            openUserScreen(activity, id, "files", extras);
            return;
        }
        Intent intent = new Intent(activity, OneElementActivity.class);
        intent.putExtra("bundle_param_element", model.Element.formatElementId(type, id));
        intent.putExtra("one_element_start_fragment", "files");
        intent.putExtra("WEBDAV_FILES_MODE", mode);
        startActivitySafe(activity, intent, "openFiles");
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** The dialog a screen shows over itself (the update screen), null when none. */
    public static Dialog currentDialog = null;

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

    /** An element tapped in the screen's lists: its screen opens, when one is known. */
    public void handleElementClick(model.Element element, int position) {
        Logger.info(getLogTag(), "element click " + (element == null ? "null" : element.kind + ":" + element.id) + " at " + position);
    }

    public void updateActionBarButtons() {
        invalidateOptionsMenu();
    }

    /** The activity in front, which offers a newer version when its info comes. */
    private static BaseActivity frontActivity = null;

    public static void setFrontActivity(BaseActivity activity, boolean front) {
        if (front && activity != null)
            lastFrontHandler = activity.getHandler();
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

    // ---- notes ----

    /** The handler of the screen in front last (still the one being left while it pauses). */
    private static Handler lastFrontHandler;

    public static Handler getLastFrontHandler() {
        return frontActivity != null ? frontActivity.getHandler() : lastFrontHandler;
    }

    /** A screen's own menu resource, inflated before its option items. */
    public static final HashMap<Class<? extends Activity>, Integer> SCREEN_MENUS = new HashMap<Class<? extends Activity>, Integer>();

    static {
        MAIN_MENU.put(NotesActivity.getAllNotesTag(), new MenuEntry("Заметки", NotesActivity.class));
        SCREEN_MENUS.put(OneNoteActivity.class, R.menu.one_note_menu);
    }

    /** The screen's tag (the main menu's key of the screens it opens). */
    public String getTag() {
        return getScreenId();
    }

    /** The screen's parameters for the log, e.g. "note=42". */
    public String getLogParams() {
        return "";
    }

    /** Closes the screen. */
    public void closeActivity() {
        finish();
    }

    /** A screen's tab pageId was chosen. */
    public void onTabSelected(int pageId) {
        Logger.info(getLogTag(), "tab " + pageId + (getLogParams().length() > 0 ? " " + getLogParams() : ""));
    }

    // ---- global search ---------------------------------------------------------------------

    /** The back stack entry's name of a tab's fragment: its tab name, "init:" before the first one. */
    public static String backStackName(String tabName, boolean init) {
        return (init ? "init:" : "") + tabName;
    }

    static {
        MAIN_MENU.put(GlobalSearchActivity.getScreenKey(), new MenuEntry("Поиск", GlobalSearchActivity.class).with("global_search_type", 0));
    }
    // ---- element marks -----------------------------------------------------------------------

    /** A dialog over this activity closed (FolderDialogs): the keyboard it opened goes with it. */
    public void onDialogDismissed() {
        hideKeyboard(this, null);
    }
    // ---- marks ----

    /** An option of the screen's menu with its icon; visible ones are shown on the bar. */
    public OptionItem buildOptionItem(int id, boolean enabled, boolean hidden, boolean visible, String icon) {
        return createOptionItem(id, enabled, false, hidden, icon, null, false, visible, false, false);
    }

    /** A date and time chosen on the screen (a reminder's), for the log. */
    public void onDateSelected(int hour, int minute, int second, long date) {
        trace(String.format(java.util.Locale.ROOT, "date selected %d %02d:%02d:%02d", date, hour, minute, second));
    }

    // ---- the element screen (OneElementActivity and its tabs controller) ----------------------

    /** A view over the screen (an overlay); while shown, Back closes the screen. */
    public View overlayView;
    /** The layer that dims the screen under a search bar. */
    public View dimLayer;

    /** The element's screen (OneElementActivity) of id of category type, on its info tab. */
    public static boolean openElement(BaseActivity activity, int id, int type) {
        return openElementScreen(activity, type, id, "");
    }

    /** The space under a search bar's field, in pixels: a sixth of the screen's height. */
    public int getSearchExtraHeight() {
        return getScreenSize().y / 6;
    }

    /** The handler that contact operations report their results to: the screen's own. */
    public Handler getContactsHandler() {
        return getHandler();
    }

    /** A new folder in the marks tab that is showing (option "Создать папку пометок"). */
    public void createMarksFolder() {
        for (Fragment fragment : new LinkedHashSet<Fragment>(activeFragments)) {
            if (fragment instanceof app.contacts.OneElementMarksFragment) {
                ((app.contacts.OneElementMarksFragment) fragment).showCreateFolderDialog();
                return;
            }
            if (fragment instanceof app.contacts.OtherUserMarksFragment) {
                ((app.contacts.OtherUserMarksFragment) fragment).showCreateFolderDialog();
                return;
            }
        }
    }

    /** The "more" of a group added as a service: its web application when it has one, else its info. */
    public static void showElementMore(Element element, BaseActivity activity) {
        if (element == null || !isAlive(activity))
            return;
        if (counters.ServiceCheck.canOpenApp(element))
            openApplication(element, activity);
        else
            openInfo(activity, element.getId(), element.getType());
    }

    /** The colours of a settled count badge (white on red). */
    public static int counterTextColor = 0xFFFFFFFF;
    public static int counterBackgroundColor = 0xFFE53935;

    /** A count badge's padding: a third of its text's size around it. */
    public static void styleCounter(View layout, android.widget.TextView countText) {
        if (layout == null || countText == null)
            return;
        int pad = (int) (countText.getTextSize() / 3);
        layout.setPadding(pad, 0, pad, 0);
    }

    /**
     * An option entry as createOption gives it. The options menu has no collapsed groups, so an
     * option that its group would fold under an earlier one (topLevel false) is shown in the group
     * too; a tick when checked, a divider above it when no option of its group is above it (grouped
     * false), and the children of a sub-menu.
     */
    public OptionItem createMenuEntry(int id, boolean topLevel, boolean grouped, boolean hasMore, String tick,
                                      java.util.ArrayList<app.animation.MenuItemData> children, boolean showAsAction,
                                      boolean marked, boolean collapsible) {
        OptionItem item = createOptionItem(id, true, tick != null, false, tick, null, tick != null,
                showAsAction, !grouped, marked);
        item.children = children;
        return item;
    }

    /** Back first goes to the shown fragment; true when it took it. */
    public boolean handleBackInFragment() {
        return false;
    }

    /** Back: a fragment stacked over the screen closes first, else the shown fragment may take it. */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || !handleBackInFragment())
            super.onBackPressed();
    }

    /** The link of what the screen shows (for sharing), "" when none. */
    public String getCurrentObjectLink() {
        return getToolbarTitle();
    }

    /** The same link under the name the global search gives it. */
    public String getToolbarTitle() {
        return "";
    }

    /** The kind of global search started from the screen (0: everything). */
    public int getGlobalSearchType() {
        return 0;
    }

    /** The text of a link to an element in the screen's list; null when the screen has none. */
    public String getElementLinkText(core.AppLog.ElementId id) {
        return null;
    }

    /** Unread messages of the user's channels and services, as the counters tell. */
    public int getUnreadCount() {
        int total = 0;
        for (int kind : new int[]{Element.CHANNEL, Element.SERVICE})
            for (Element e : model.ChatFactory.getAll(kind))
                total += counter.CounterUtil.getUnread(e);
        return total;
    }

    /** Whether opening element id of category leaves what this screen shows (false: it is shown). */
    public boolean canLeaveElement(int elementId, int categoryId) {
        return true;
    }

    public boolean canSwitchElement(int elementId, int categoryId) {
        return true;
    }

    /** Whether a mark's folder of element id of category may be opened over this screen. */
    public boolean canOpenItem(int elementId, int categoryId, int folderId) {
        return true;
    }

    /** Whether the chat with user elementId may be opened over this screen. */
    public boolean canOpenTab(int elementId) {
        return true;
    }

    /** Redraws the pager's page after a change behind it. */
    public void movePagerBack() {
    }

    /** A fragment's search started (true) or ended. */
    public void setFragmentSearchMode(boolean activate) {
    }

    /** The marks shown on the screen changed: they are read again. */
    public void refreshFormFragment() {
    }

    /** The element the screen's lists act on; null for none. */
    public Element getActiveElement() {
        return null;
    }

    /** The screen's name in the log, with what it shows. */
    public String getTitleName() {
        return getScreenName();
    }

    /** Whether the counters dialog covers the header: the app shows none, so never. */
    public boolean isCountersDialogShown() {
        return false;
    }

    static {
        for (int kind : new int[]{Element.CHANNEL, Element.GROUP, Element.COMMUNITY, Element.SERVICE})
            ELEMENT_SCREENS.put(kind, OneElementActivity.class);
    }

    /** The files tab is locked while the files feature is off. */
    public boolean isFilesLocked() {
        return !app.animation.AppFeatures.isFilesEnabled();
    }
    // ---- settings (web pages area) ----
    static {
        MAIN_MENU.put("app_settings", new MenuEntry("Настройки", ApplicationSettingsActivity.class));
    }

    /** The name the screen's settings go under; a screen may name its own. */
    public String getSettingsName() {
        return getScreenId();
    }

    // ---- the contacts tab ----

    /** The number of important notifications (tab "Важные") from the last sync. */
    public static int getImportantCount() {
        android.database.Cursor cursor = null;
        try {
            cursor = storage.LocalDatabase.queryNotifications(data.Tables.ImportantNotifications.query());
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /** Whether the user may change contact groups: signed in and online. */
    public static boolean canEditGroups(BaseActivity activity) {
        if (!app.core.Accounts.isLoggedIn())
            return false;
        if (!app.core.Accounts.isOnline()) {
            if (isAlive(activity))
                android.widget.Toast.makeText(activity, "Нет связи с сервером", android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** Lets a preloader image pulse (fade out and in) until its animation is cleared. */
    public static void startPulse(android.widget.ImageView view) {
        if (view == null)
            return;
        android.view.animation.AlphaAnimation pulse = new android.view.animation.AlphaAnimation(1f, 0.2f);
        pulse.setDuration(600);
        pulse.setRepeatMode(android.view.animation.Animation.REVERSE);
        pulse.setRepeatCount(android.view.animation.Animation.INFINITE);
        view.startAnimation(pulse);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A screen of 600dp and more on its shorter side. */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The window gained (true) or lost the focus: the screen became visible to the user or hidden. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onVisibilityChanged(hasFocus);
    }

    public void onVisibilityChanged(boolean isVisible) {
    }

    /** A user's screen (OtherUserActivity) on its info tab; other elements on the element screen's info. */
    public static void openProfile(BaseActivity activity, model.Element element) {
        if (activity == null || element == null)
            return;
        if (element.getType() != model.Element.USER) {
            openInfo(activity, element.getId(), element.getType());
            return;
        }
        openUserScreen(activity, element.getId(), activity.getString(R.string.action_other_user_info), null);
    }
    /** The info screen of the element with this id and type code (2: a user, e.g. the account's own). */
    public static void openUserInfo(BaseActivity activity, int id, int type) {
        openProfile(activity, model.ChatFactory.getElement(id, type));
    }

    /** Leaves the screen the way its back button does (screens that return elsewhere override it). */
    public void goBack() {
        finish();
    }

    // ---- the other user's screen (OtherUserActivity) ----

    static {
        ELEMENT_SCREENS.put(Element.USER, OtherUserActivity.class);
    }

    /**
     * The other user's screen of userId on a tab: the element screen's keys ("messages", "forum",
     * "files", "marks", "info"; "" for messages) or a user tab key (R.string.action_*_with_user).
     */
    public static boolean openUserScreen(Activity activity, int userId, String tab, android.os.Bundle extras) {
        if (!isAlive(activity) || userId <= 0 || isShownOn(activity, Element.USER, userId, tab))
            return false;
        Intent intent = new Intent(activity, OtherUserActivity.class);
        intent.putExtra("bundle_param_element", Element.formatElementId(Element.USER, userId));
        intent.putExtra("user_activity", userTabKey(activity, tab));
        if (extras != null)
            intent.putExtras(extras);
        return startActivitySafe(activity, intent, "openUser");
    }

    /**
     * Whether the screen already shows element type:id on the tab that tab names, by its own rules
     * (canSwitchElement for the info, canLeaveElement for the channel, canOpenTab for a user's chat):
     * it is then not opened again over itself.
     */
    static boolean isShownOn(Activity activity, int type, int id, String tab) {
        if (!(activity instanceof BaseActivity))
            return false;
        BaseActivity screen = (BaseActivity) activity;
        String key = userTabKey(activity, tab);
        if ("info".equals(key) || key.equals(activity.getString(R.string.action_other_user_info)))
            return !screen.canSwitchElement(id, type);
        if ("forum".equals(key) || key.equals(activity.getString(R.string.action_forum_with_user)))
            return !screen.canLeaveElement(id, type);
        return type == Element.USER && key.equals(activity.getString(R.string.action_messages_with_user)) && !screen.canOpenTab(id);
    }

    /** The user tab key of an element screen's tab key; other keys stay as they are. */
    static String userTabKey(Context context, String tab) {
        if (tab == null || tab.length() == 0 || tab.equals(context.getString(R.string.action_element_messages)))
            return context.getString(R.string.action_messages_with_user);
        if (tab.equals(context.getString(R.string.action_element_forums)))
            return context.getString(R.string.action_forum_with_user);
        if (tab.equals(context.getString(R.string.action_element_public_files)))
            return context.getString(R.string.action_public_files_with_user);
        if (tab.equals(context.getString(R.string.action_element_marks)))
            return context.getString(R.string.action_marks_with_user);
        if (tab.equals(context.getString(R.string.action_element_info)))
            return context.getString(R.string.action_other_user_info);
        return tab;
    }

    /** The info of the element id of type code type (a user's on their screen). */
    public static void openElementInfo(BaseActivity activity, int id, int type) {
        openElementScreen(activity, type, id, activity == null ? "" : activity.getString(R.string.action_element_info));
    }

    /** Closes what is shown over the screen (the overlay). */
    public void dismissPopups() {
        if (overlayView != null)
            overlayView.setVisibility(View.GONE);
    }

    /** The launcher's badge: how many of the user's channels and services have unread items. */
    public int getBadgeCount() {
        int count = 0;
        for (int kind : new int[]{Element.CHANNEL, Element.SERVICE})
            for (Element e : model.ChatFactory.getAll(kind))
                if (counter.CounterUtil.getUnread(e) > 0)
                    count++;
        return count;
    }

    /** The element a global search started from this screen is limited to: the element it shows. */
    public Element getSearchElement() {
        return getActiveElement();
    }

    /** The forums tab's badge: how many of the user's channels have unread items. */
    public int getTabBadgeCount() {
        int count = 0;
        for (Element e : model.ChatFactory.getAll(Element.CHANNEL))
            if (counter.CounterUtil.getUnread(e) > 0)
                count++;
        return count;
    }
}
