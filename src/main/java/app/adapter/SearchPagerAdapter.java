package app.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.BundleUtils;
import app.contacts.ContactsFragment;
import app.element.GlobalSearchController;
import ru.talvovan.app_288000025840.R;

/**
 * The global search's pages: one ContactsFragment per PageInfo, its search type given by the
 * page's table tag (GlobalSearchController.typeForTag).
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

    /** What a page starts with: its query, checkbox state, default element ("type:id") and tag. */
    public static class PageInfo {
        public final String query;
        public final String checkbox;
        public final String defaultElement;
        public final String tag;

        public PageInfo(String query, String checkbox, String defaultElement, String tag) {
            this.query = query;
            this.checkbox = checkbox;
            this.defaultElement = defaultElement;
            this.tag = tag;
        }
    }

    private final FragmentManager fragmentManager;
    private final FragmentActivity activity;
    private final ArrayList<String> tableTags;
    private final ArrayList<PageInfo> pages;
    private final HashMap<Integer, Fragment> created = new HashMap<Integer, Fragment>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, FragmentActivity activity,
                              ArrayList<String> tableTags, ArrayList<PageInfo> pages) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.tableTags = tableTags;
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = created.get(position);
        if (fragment == null || fragment.isAdded())
            fragment = newPage(position);
        created.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /** The page's fragment as the pager shows it (tag "f" + position), or null when not shown yet. */
    public Fragment findFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /** The page's fragment: the shown one, else the one made for it (made now if none). */
    public Fragment getFragment(int position) {
        Fragment fragment = findFragment(position);
        if (fragment != null)
            return fragment;
        fragment = created.get(position);
        if (fragment == null) {
            fragment = newPage(position);
            created.put(position, fragment);
        }
        return fragment;
    }

    public String getPageTitle(int position) {
        switch (GlobalSearchController.typeForTag(tableTags.get(position))) {
            case 1:
                return activity.getString(R.string.action_global_search_messages);
            case 2:
                return activity.getString(R.string.action_global_search_forums);
            case 3:
                return activity.getString(R.string.action_global_search_marks);
            default:
                return activity.getString(R.string.action_global_search_elements);
        }
    }

    private Fragment newPage(int position) {
        PageInfo page = pages.get(position);
        Bundle args = new Bundle();
        BundleUtils.putInt(args, "search_fragment_type", GlobalSearchController.typeForTag(tableTags.get(position)));
        BundleUtils.putString(args, "search_fragment_search_string", page.query);
        BundleUtils.putString(args, "search_fragment_checkbox_string", page.checkbox);
        BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", page.defaultElement);
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
