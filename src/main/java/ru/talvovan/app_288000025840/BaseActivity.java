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

    // ---- community and home page: the screens' action bar hooks and start helpers ----

    /** The custom view of the action bar, its default title and the layout screens fill themselves. */
    protected android.widget.LinearLayout actionBarView;
    protected android.widget.TextView defaultActionBarView;
    protected android.widget.LinearLayout customActionBarLayout;
    private boolean customActionBarEnabled = false;

    /** Called once the content view is set: screens set their action bar up here. */
    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isFinishing())
            setupActionBar();
    }

    /** Builds the action bar's custom views; they are shown once a screen enables them. */
    public void setupActionBar() {
        if (actionBarView != null)
            return;
        actionBarView = new android.widget.LinearLayout(this);
        actionBarView.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        actionBarView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        defaultActionBarView = new android.widget.TextView(this);
        defaultActionBarView.setTextColor(android.graphics.Color.WHITE);
        defaultActionBarView.setText(getTitle());
        actionBarView.addView(defaultActionBarView);
        customActionBarLayout = new android.widget.LinearLayout(this);
        customActionBarLayout.setVisibility(View.GONE);
        actionBarView.addView(customActionBarLayout, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** The app's colour for the action bar. */
    public void applyActionBarStyle() {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary)));
    }

    public boolean isCustomActionBarEnabled() {
        return customActionBarEnabled;
    }

    /** Shows the custom views in place of the action bar's title. */
    public void setCustomActionBarEnabled(boolean enabled) {
        customActionBarEnabled = enabled;
        ActionBar bar = getSupportActionBar();
        if (bar == null || actionBarView == null)
            return;
        if (enabled && bar.getCustomView() != actionBarView)
            bar.setCustomView(actionBarView);
        bar.setDisplayShowCustomEnabled(enabled);
        bar.setDisplayShowTitleEnabled(!enabled);
    }

    public boolean isActionBarHidden() {
        ActionBar bar = getSupportActionBar();
        return bar == null || !bar.isShowing();
    }

    /** The action bar's back arrow. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackIconClick();
        return true;
    }

    public void onBackIconClick() {
        onOkPressed();
    }

    /** The screen is done (its back arrow): it closes. */
    public void onOkPressed() {
        finish();
    }

    public String getActivityName() {
        return getClass().getSimpleName();
    }

    public android.graphics.Point getScreenSize() {
        return app.animation.DisplayUtils.getDisplaySize(this);
    }

    /** Runs r on the main thread: at once when called there, else posted. */
    public static void runOnUi(Activity activity, Runnable r) {
        if (r == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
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
        Intent intent = new Intent();
        intent.setClassName(context, "ru.talvovan.app_288000025840.OneElementActivity");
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
        MAIN_MENU.put("add_material", new MenuEntry("Добавить материал", AddTalvovanMaterialActivity.class));
        MAIN_MENU.put("edit_startpage", new MenuEntry("Домашняя страница", ActivityEditAdminStartpage.class));
    }
}
