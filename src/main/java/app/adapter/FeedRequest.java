package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.contacts.ElementInfoFragment;
import app.contacts.ForumFragment;
import app.contacts.MessagesFragment;
import app.contacts.OneElementMarksFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.contacts.UserInfoFragment;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The pages of an element's (or a user's) screen: one page per enabled tab id ("messages_tab",
 * "feed_tab", "public_files_tab", "marks_tab", "info_tab"), each made from the params the screen
 * gave for that tab.
 */
public class FeedRequest extends FragmentStateAdapter {
    /** The start values of one tab's page. */
    public static class FeedRequestParams {
        public boolean fromPush;
        /** The element as "type:id". */
        public String element;
        public String startFragment;
        public String tryOpenReminder;
        public String searchString;
        public int folderId = -1;
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumMsgRootSerId = -1;
        public int forumMsgRootNumId = -1;
        public String forumsSearchString;
        public String tabTag;
        public boolean scrollToMsgFromMark;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;
        /** 1: a files page. */
        public int requestType;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;
        public int folderMode = -1;
        public Element folderElement;
        public String messagesSearchString;
        public boolean scrollToTypeMsg;
        public int scrollSerId = -1;
        public int scrollNumId = -1;

        public FeedRequestParams() {
        }

        public FeedRequestParams(boolean fromPush, String element, String startFragment, String tryOpenReminder,
                                 String searchString, int folderId, int forumMsgSerId, int forumMsgNumId,
                                 int forumMsgRootSerId, int forumMsgRootNumId, String forumsSearchString) {
            this.fromPush = fromPush;
            this.element = element;
            this.startFragment = startFragment;
            this.tryOpenReminder = tryOpenReminder;
            this.searchString = searchString;
            this.folderId = folderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumMsgRootSerId = forumMsgRootSerId;
            this.forumMsgRootNumId = forumMsgRootNumId;
            this.forumsSearchString = forumsSearchString;
        }
    }

    private final BaseActivity activity;
    private final boolean isUser;
    private final boolean publicFilesEnabled;
    private boolean feedEnabled;
    private final HashMap<Integer, FeedRequestParams> tabStates;
    private ArrayList<String> tabIds;
    private FeedRequestParams pendingParams;
    /** The page made for each tab id. */
    private final HashMap<String, Fragment> pages = new HashMap<String, Fragment>();
    /** The tab strip's height in pixels. */
    public int tabHeight;

    public FeedRequest(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                       boolean publicFilesEnabled, boolean feedEnabled, boolean largeTabs,
                       HashMap<Integer, FeedRequestParams> tabStates, ArrayList<String> tabIds) {
        super(fragmentManager, lifecycle);
        this.activity = activity;
        this.isUser = isUser;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;
        this.tabStates = tabStates != null ? tabStates : new HashMap<Integer, FeedRequestParams>();
        this.tabIds = tabIds != null ? tabIds : new ArrayList<String>();
        this.tabHeight = ViewUtils.dpToPx(largeTabs ? 56 : 44, activity);
    }

    private String tabAt(int position) {
        return position < 0 || position >= tabIds.size() ? null : tabIds.get(position);
    }

    /** The page made for position so far, or null. */
    public Fragment getFragmentAt(int position) {
        String tabId = tabAt(position);
        return tabId == null ? null : pages.get(tabId);
    }

    /** Params for the next page made for their tab (a launch with options). */
    public void setPendingParams(FeedRequestParams params) {
        pendingParams = params;
    }

    public void setFeedEnabled(boolean feedEnabled) {
        this.feedEnabled = feedEnabled;
    }

    public void setTabIds(ArrayList<String> ids) {
        if (ids != null && ids != tabIds)
            tabIds = new ArrayList<String>(ids);
    }

    /** The tabs changed: pages of tabs no longer shown are forgotten. */
    public void notifyTabsChanged() {
        pages.keySet().retainAll(tabIds);
    }

    private FeedRequestParams paramsFor(String tabId) {
        if (pendingParams != null && tabId.equals(pendingParams.tabTag)) {
            FeedRequestParams p = pendingParams;
            pendingParams = null;
            return p;
        }
        for (FeedRequestParams p : tabStates.values())
            if (p != null && tabId.equals(p.tabTag))
                return p;
        return null;
    }

    @Override
    public Fragment createFragment(int position) {
        String tabId = tabAt(position);
        // A tab that is shown but has no page (the element's messages): an empty page, which the
        // pager never shows (it keeps to its pages).
        if (tabId == null)
            return new app.contacts.BaseFragment();
        Fragment made = pages.get(tabId);
        // A page made ahead of time (the controller asked for it) is handed over until it is added.
        if (made != null && !made.isAdded())
            return made;
        FeedRequestParams params = paramsFor(tabId);
        Fragment page = makePage(tabId, params);
        pages.put(tabId, page);
        return page;
    }

    private Fragment makePage(String tabId, FeedRequestParams params) {
        android.os.Bundle args = new android.os.Bundle();
        if (params != null && params.element != null)
            args.putString("bundle_param_element", params.element);
        Fragment page;
        switch (tabId) {
            case "messages_tab":
                page = isUser ? new MessagesFragment() : new OneElementMessagesFragment();
                if (params != null) {
                    args.putString("messages_start_search_string", params.messagesSearchString);
                    args.putBoolean("need_to_scroll_type_msg", params.scrollToTypeMsg);
                    if (params.scrollSerId > 0 || params.scrollNumId > 0)
                        args.putString("msg_to_scroll_to_on_start", params.scrollSerId + ":" + params.scrollNumId);
                }
                break;
            case "feed_tab":
                page = new ForumFragment();
                if (params != null) {
                    args.putInt("forum_msg_ser_id", params.forumMsgSerId);
                    args.putInt("forum_msg_num_id", params.forumMsgNumId);
                    args.putInt("forum_msg_root_ser_id", params.forumMsgRootSerId);
                    args.putInt("forum_msg_root_num_id", params.forumMsgRootNumId);
                    args.putString("forums_start_search_string", params.forumsSearchString);
                    args.putBoolean("scroll_to_msg_from_corresponding_mark", params.scrollToMsgFromMark);
                }
                break;
            case "public_files_tab":
                return OtherUserPublicFilesFragment.newInstance(params, params == null || params.folderMode < 0
                        ? (isUser ? 2 : 1) : params.folderMode);
            case "marks_tab":
                return isUser ? OtherUserMarksFragment.newInstance(params) : OneElementMarksFragment.newInstance(params);
            default:
                page = isUser ? new UserInfoFragment() : new ElementInfoFragment();
                break;
        }
        page.setArguments(args);
        return page;
    }

    @Override
    public int getItemCount() {
        return tabIds.size();
    }

    /** Pages are known by their tab, so a page keeps its fragment when tabs are added before it. */
    @Override
    public long getItemId(int position) {
        String tabId = tabAt(position);
        return tabId == null ? -1 - position : tabId.hashCode() & 0xffffffffL;
    }

    @Override
    public boolean containsItem(long itemId) {
        for (String tabId : tabIds)
            if ((tabId.hashCode() & 0xffffffffL) == itemId)
                return true;
        return false;
    }

    /** The tab's view: its icon, a count badge (hidden) and an alarm icon (hidden); dimmed when disabled. */
    public View createTabView(String tabId, boolean otherUser, boolean enabled) {
        View view = LayoutInflater.from(activity).inflate(R.layout.tab_indicator_with_number, null, false);
        ImageView icon = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
        String name;
        if ("messages_tab".equals(tabId))
            name = "vmg_new_messages";
        else if ("feed_tab".equals(tabId))
            name = "vmg_forums_white";
        else if ("public_files_tab".equals(tabId))
            name = otherUser ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
        else if ("marks_tab".equals(tabId))
            name = "vmg_flag_important";
        else
            name = "vmg_tabs_info";
        icon.setImageDrawable(ResourceUtils.getDrawable(name));
        icon.setAlpha(enabled ? 1.0f : 0.3f);
        view.findViewById(R.id.tabWithNumberRelativeLayout).setVisibility(View.GONE);
        view.findViewById(R.id.tabWithNumberAlarmImg).setVisibility(View.GONE);
        view.setEnabled(enabled);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight));
        return view;
    }
}
