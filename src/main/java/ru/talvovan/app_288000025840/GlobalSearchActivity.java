/*
 * Hosts the global search screen: onCreate reads the search type, query, checkbox string, a
 * default element and page history from the launching intent (or from saved state on recreation)
 * and passes them to a GlobalSearchController. The controller is then bound to the tab layout and
 * to a ViewPager2 prepared by VerticalViewPager.setup. The activity hands back presses,
 * configuration changes, state saving and history popping to the controller. Whenever the
 * controller reports a change, the activity rebuilds a custom action bar whose subtitle shows the
 * controller's label. One FragmentManager reference is cached lazily for the controller's use.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import element.StyleSettings;
import app.element.GlobalSearchController;

import model.ChatFactory;
import model.Element;

import core.AppLog;

import java.util.HashMap;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.UrlBuilder;
import app.animation.ViewUtils;

import ru.talvovan.app_288000025840.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static form of the screen name, so callers can identify this screen without an instance;
     * getScreenName returns the same value.
     */
    public static String getScreenKey() {
        return "main:globalsearch";
    }

    /**
     * Filled lazily by the FragmentManagerProvider given to the controller, so later requests
     * reuse one reference; the anonymous provider in onCreate writes it directly.
     */
    FragmentManager fragmentManager = null;
    /**
     * Subtitle view of the custom action bar; it stays null until invalidateActionBar has inflated
     * the bar, and the label update is skipped while it is null.
     */
    private TextView areaNameView = null;
    /**
     * Both strings start empty and are refilled from the intent in onCreate before being passed to
     * the controller's constructor.
     */
    private String checkboxString = "";
    private String pageHistory = "";
    private ViewPager2 viewPager = null;

    /**
     * Null until onCreate builds it, so the delegating methods check it before use.
     */
    private GlobalSearchController representationController;

    @Override
    public String getScreenName() {
        return getScreenKey();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The custom bar is built only when the base class does not skip the action bar and all
        // three views exist; removeAllViews clears the container first so repeated calls do not
        // stack copies of the bar.
        if (!shouldSkipActionBar() && actionBarView != null && actionBarContainer != null && actionBarContent != null) {
            // 8 is View.GONE: the default bar view is hidden and the inflated layout takes its
            // place.
            actionBarView.setVisibility(8);
            actionBarContainer.removeAllViews();
            View inflate = getInflater(this).inflate(R.layout.global_search_action_bar_layout, null);
            ImageButton imageButton = (ImageButton) inflate.findViewById(R.id.globalSearchAppBarBackBtn);
            imageButton.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_menu_dots_icon"));
            // The back button gets its icon but is hidden, so the bar shows only the title and the
            // subtitle.
            imageButton.setVisibility(8);
            TextView textView = (TextView) inflate.findViewById(R.id.AppBarGlobalSearchName);
            ViewUtils.applyFont(textView, this);
            ViewUtils.applyStyle(textView, StyleSettings.getTitleStyle());
            // Style 1 is Typeface.BOLD, applied on top of the typeface set by the title style.
            textView.setTypeface(textView.getTypeface(), 1);
            textView.setText("\u041f\u043e\u0438\u0441\u043a");
            TextView textView2 = (TextView) inflate.findViewById(R.id.AppBarGlobalSearchAreaName);
            this.areaNameView = textView2;
            ViewUtils.applyFont(textView2, this);
            ViewUtils.applyStyle(this.areaNameView, StyleSettings.getSubtitleStyle());
            // 5 dp converted to pixels for this display, used as left and right padding of the
            // content and as left padding of the container.
            int dp5 = ViewUtils.dpToPx(5.0f, this);
            actionBarContent.setPadding(dp5, 0, dp5, 0);
            actionBarContainer.addView(inflate);
            actionBarContainer.setVisibility(View.VISIBLE);
            actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
            actionBarContainer.setPadding(dp5, 0, 0, 0);
            setCustomActionBarEnabled(true);
        }
        // Runs on every call, even when the bar was not rebuilt, so the subtitle follows the
        // controller's current label; without a controller the subtitle is set to an empty string
        // and the absence is logged.
        if (this.areaNameView != null) {
            GlobalSearchController globalSearchController = this.representationController;
            String empty_string = "";
            if (globalSearchController != null) {
                empty_string = globalSearchController.getLabel();
            } else {
                AppLog.logMissing("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }
            this.areaNameView.setText(empty_string);
        }
        refreshActionBar();
    }

    @Override
    public String getToolbarTitle() {
        // The toolbar title comes from UrlBuilder.build(), not from the controller label shown in
        // the subtitle.
        return UrlBuilder.build();
    }

    @Override
    public void reloadCurrentPage() {
        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            int currentItem = viewPager2.getCurrentItem();
            // Example: on page 3 the pager moves to 2 and back to 3, then history is popped twice;
            // on page 0 the target is clamped to 0, both calls stay on page 0, and no history is
            // popped.
            int i = currentItem - 1;
            if (i < 0) {
                i = 0;
            }
            // Step to the neighbouring page and back so the current page is shown again
            this.viewPager.setCurrentItem(i, false);
            this.viewPager.setCurrentItem(currentItem, false);
            GlobalSearchController globalSearchController = this.representationController;
            if (globalSearchController != null && i != currentItem) {
                globalSearchController.popHistory();
                this.representationController.popHistory();
            }
        }
    }

    @Override
    public void onBackPressed() {
        GlobalSearchController globalSearchController = this.representationController;
        // The controller gets the first chance to handle back; the default activity behaviour runs
        // only if the controller is missing or returns false.
        if (globalSearchController != null ? !globalSearchController.onBackPressed() : true) {
            super.onBackPressed();
        }
    }

    /**
     * Required by View.OnClickListener; clicks are not handled here.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        GlobalSearchController globalSearchController = this.representationController;
        if (globalSearchController != null) {
            // Forwarded so the controller can adapt to the new configuration; a missing controller
            // is only logged.
            globalSearchController.onConfigurationChanged(configuration);
        } else {
            AppLog.logMissing("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_global_search_pager);
        // Values used when there is no intent: type -1 and an empty query.
        int i = -1;
        String str = "";
        Intent intent = getIntent();
        // A recreated screen starts from what saveState wrote (page, query, history), not the intent.
        if (bundle != null && intent != null) {
            // replaceExtras discards the intent's own extras, so on recreation only keys present
            // in the saved bundle are read, with the defaults below for any that are absent.
            intent = new Intent(intent).replaceExtras(bundle);
        }
        this.checkboxString = "";
        this.pageHistory = "";
        new HashMap<>();
        Element element = null;
        if (intent != null) {
            i = BundleUtils.getInt(intent, "global_search_type", -1);
            str = BundleUtils.getString(intent, "global_search_string", "");
            this.checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");
            // The default element is built only when the parsed id is valid; otherwise the
            // controller receives null.
            AppLog.ElementId messageScroll = Element.parse(BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ""));
            if (Element.isValid(messageScroll)) {
                element = ChatFactory.create(messageScroll.type, messageScroll.id);
            } else {
                element = null;
            }
            this.pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }
        final GlobalSearchActivity activity = this;
        this.viewPager = null;
        TabLayout tabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);
        this.viewPager = (ViewPager2) findViewById(R.id.globalSearchViewPager);
        VerticalViewPager.setup(this.viewPager);
        ViewPager2 pager2 = this.viewPager;
        // The controller receives the screen width, a change callback, a lazy FragmentManager
        // source, the content container id and the values read above.
        this.representationController = new GlobalSearchController(activity, new GlobalSearchController.WidthProvider() {
            @Override
            public int getWidth() {
                return activity.getScreenSize().x;
            }
        }, new GlobalSearchController.ChangeListener() {
            @Override
            public void onChanged() {
                // The controller calls this when its state changes, so the subtitle label is
                // rebuilt through invalidateActionBar.
                activity.invalidateActionBar();
            }
        }, new GlobalSearchController.FragmentManagerProvider() {
            @Override
            public FragmentManager get() {
                // The first call caches getSupportFragmentManager(); later calls return the same
                // reference.
                if (activity.fragmentManager == null) {
                    activity.fragmentManager = activity.getSupportFragmentManager();
                }
                return activity.fragmentManager;
            }
        }, R.id.globalSearchContent, i, str, checkboxString, element, pageHistory);
        // The tab layout and pager are bound after construction; the first three arguments are
        // passed as null.
        this.representationController.bindViews(null, null, null, tabLayout, pager2);
    }

    @Override
    public void saveState(Bundle bundle) {
        // Nothing is saved without a bundle; otherwise the controller writes its state into it,
        // and onCreate later reads that state back as extras.
        if (bundle == null) {
            return;
        }
        try {
            GlobalSearchController globalSearchController = this.representationController;
            if (globalSearchController != null) {
                globalSearchController.saveState(bundle);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getLogInfo() {
        GlobalSearchController globalSearchController = this.representationController;
        // Example without a controller: "GlobalSearchActivity>no_info"; otherwise the controller's
        // fragment tag follows the '>'.
        return String.format("GlobalSearchActivity>%s", globalSearchController != null ? globalSearchController.getFragmentTag() : "no_info");
    }
}
