/*
 * Hosts one contact's screen, whose tabs for messages, forum, public files, marks and info are
 * paged by a ViewPager2 and driven by a OneElementTabsController. onCreate turns the launch bundle
 * into per-tab FeedRequestParams, two tab-tag lists and a string map, then works out the first
 * page. It then builds the controller with callbacks back into this activity and launches the
 * requested tab; onNewIntent launches a tab again from new extras. Most queries (badges, options,
 * back, menus) ask the current fragment through the controller first and fall back to the base
 * activity. The controller exists only once the contact loads, so almost every method allows for
 * it being null.
 */
package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.contacts.BaseFragment;
import app.contacts.ForumFragment;
import app.contacts.MessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.contacts.UserInfoFragment;

import model.ChatFactory;
import app.model.Contact;
import model.Element;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import app.element.ElementMarksController;
import app.element.OneElementTabsController;
import element.UiSettings;

import app.adapter.FeedRequest;

import counter.ComplexScheme;
import counter.CounterUtil;

import util.StringUtils;

import app.core.Accounts;
import core.AppLog;
import core.Codes;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ActivityCallbacks;
import app.animation.AppFeatures;
import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.MenuItemData;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.animation.WebDavOpener;

import ru.talvovan.app_288000025840.utils.VerticalViewPager;

/**
 * Activity for a single contact. Its state is split between the few fields below and the
 * OneElementTabsController, which owns the fragments, tabs and header views. Lifecycle callbacks,
 * back presses, option clicks and handler messages are forwarded to that controller when it
 * exists.
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Contact loaded from factory 2 by elementId. It is reloaded in onCreate, onStart and
     * onResume, so it follows changes to the factory's data. It stays null when elementId is not
     * positive or when no element is found; onCreate then finishes the activity.
     */
    private Contact currentElement = null;
    /**
     * Cached lazily by the FragmentManagerProvider passed to the controller; it is filled from
     * getSupportFragmentManager on the first request.
     */
    FragmentManager fragmentManager = null;

    public int elementId;

    /**
     * Set from the bundle or derived from the launch action. onBackIconClick uses it to open
     * ContactsMainMenuActivity on its messages tab instead of finishing; saveState writes it back.
     */
    private boolean goBackToMessages = false;
    /**
     * Counterpart of goBackToMessages for the forums tab. When both flags are set, onBackIconClick
     * gives this one priority.
     */
    private boolean goBackToForums = false;
    /**
     * Read from "from_default". When true, it stops onCreate from deriving the go-back flags from
     * the action.
     */
    private boolean fromDefault = false;
    /**
     * When true, onBackIconClick always just finishes, whatever the two go-back flags hold.
     */
    private boolean goBackByDefaultOnly = false;
    /**
     * Pager history string read from the bundle and handed unchanged to the controller's
     * constructor.
     */
    private String onePagerHistory = "";

    /**
     * Found and set up only when the contact loads. movePagerBack does nothing while it is null.
     */
    private ViewPager2 viewPager = null;
    private Location lastLocation = null;
    private LocationRequest locationRequest;
    /**
     * Returned by isLocationAllowed. requestLocation clears it when the settings check fails with
     * status 8502.
     */
    private boolean locationAllowed = false;
    private FusedLocationProviderClient locationClient;
    private SettingsClient settingsClient;
    private LocationSettingsRequest settingsRequest;
    /**
     * Created at the end of onCreate only when the contact was found, and left null otherwise. It
     * is public so that outside code can reach the tab controller directly.
     */
    public OneElementTabsController userController;

    private void loadCurrentElement()
    {
        // A non-positive id short-circuits to null without asking the factory. The cast assumes
        // factory 2 returns Contact elements.
        currentElement = (elementId > 0) ? (Contact)ChatFactory.getFactory(2).getElement(elementId) : null;
    }

    /**
     * Null-tolerant bundle reader. A missing bundle or key gives false.
     */
    private boolean readBoolean(Bundle bundle, String key)
    {
        boolean res = false;
        if(bundle != null)
        {
            res = BundleUtils.getBoolean(bundle, key, false);
        }
        return res;
    }

    private int readInt(Bundle bundle, String key)
    {
        // -1 is both the null-bundle result and the missing-key default. Forum and mark ids read
        // with it therefore arrive as -1 when absent, matching the -1 placeholders used elsewhere
        // in FeedRequestParams.
        int res = -1;
        if(bundle != null)
        {
            res = BundleUtils.getInt(bundle, key, -1);
        }
        return res;
    }

    private String readString(Bundle bundle, String key)
    {
        // The empty string is used both when the bundle is null and as the missing-key default
        // passed to BundleUtils.
        String res = "";
        if(bundle != null)
        {
            res = BundleUtils.getString(bundle, key, res);
        }
        return res;
    }

    /**
     * Lets the base activity hand the back press to the messages or forum fragment first. It
     * returns true only for those two fragment types, after calling their own back handlers; any
     * other fragment, or none, returns false.
     */
    @Override
    public boolean handleBackInFragment()
    {
        boolean res = false;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            if (currentFragment instanceof MessagesFragment)
            {
                res = true;
                ((MessagesFragment) currentFragment).handleBack();
            } else if (currentFragment instanceof ForumFragment)
            {
                res = true;
                ((ForumFragment) currentFragment).onBackPressed();
            }
        }
        return res;
    }

    /**
     * Rebuilds the custom header every time, unless the counters dialog is showing or the action
     * bar views are missing. The stock actionBarView is hidden, the container is cleared, and
     * msg_form_action_bar_layout is inflated into it. Each clickable header part is routed to
     * userController.
     */
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        if(!isCountersDialogShown())
        {
            if(actionBarView != null)
            {
                if ((actionBarContainer != null) && (actionBarContent != null))
                {
                    actionBarView.setVisibility(View.GONE);
                    actionBarContainer.removeAllViews();
                    LayoutInflater inflater = inflaterFor(this);
                    View view = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                    LinearLayout titleHtml = view.findViewById(R.id.AppBarUserClickableLayout);
                    LinearLayout linearLayout3 = view.findViewById(R.id.AppBarUserLeftLayout);
                    LinearLayout linearLayout4 = view.findViewById(R.id.AppBarUserRightLayout);
                    ImageButton buttonBack = view.findViewById(R.id.AppBarBackBtn);
                    // The back button is hidden here, while the menu-dots drawable is still set on
                    // it.
                    buttonBack.setVisibility(View.GONE);
                    buttonBack.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                    ImageView userAvar = view.findViewById(R.id.AppBarUserPhoto);
                    ImageView userStatus = view.findViewById(R.id.AppBarUserStatus);
                    ImageView userDim = view.findViewById(R.id.AppBarUserDraftImg);
                    ImageView userAlarm = view.findViewById(R.id.AppBarUserAlarmAnimation);
                    ImageView userTyping = view.findViewById(R.id.AppBarUserTypingAnimation);
                    TextView userName = view.findViewById(R.id.AppBarUserName);
                    ViewUtils.applyFont(userName, this);
                    ViewUtils.applyStyle(userName, UiSettings.getTitleSize());
                    userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                    // userController is used directly as the click listener for the name and the
                    // three header layouts, so taps land in the controller rather than in this
                    // activity's onClick.
                    userName.setOnClickListener(userController);
                    TextView userInfo = view.findViewById(R.id.AppBarUserExStatus);
                    ViewUtils.applyFont(userInfo, this);
                    ViewUtils.applyStyle(userInfo, UiSettings.getSubtitleSize());

                    // 5 dp on both sides, converted to pixels for the current display density. The
                    // container gets only the left padding, while the content gets both.
                    int pad_left = ViewUtils.dpToPx(5.0F, this);
                    int pad_right = ViewUtils.dpToPx(5.0F, this);
                    actionBarContent.setPadding(pad_left, 0, pad_right, 0);
                    if (titleHtml != null)
                    {
                        titleHtml.setOnClickListener(userController);
                    }
                    if (linearLayout3 != null)
                    {
                        linearLayout3.setOnClickListener(userController);
                    }
                    if (linearLayout4 != null)
                    {
                        linearLayout4.setOnClickListener(userController);
                    }
                    actionBarContainer.addView(view);
                    actionBarContainer.setVisibility(View.VISIBLE);
                    actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                    actionBarContainer.setPadding(pad_left, 0, 0, 0);
                    // The controller must receive the freshly inflated header views and be marked
                    // ready before refreshAll. Otherwise it would keep drawing into views that
                    // were just removed from the container.
                    if (userController != null)
                    {
                        userController.setHeaderViews(null, userAvar, userStatus, userDim, userAlarm, userTyping, titleHtml, linearLayout3, linearLayout4, userName, userInfo);
                        userController.setReady(true);
                        userController.refreshAll();
                    } else
                    {
                        AppLog.logMissing("userRepresentationController", "user.invalidateActionBarForActivity - init");
                    }
                }
            }
            // Runs even when actionBarView or the containers are null, as long as the counters
            // dialog is not shown.
            setCustomActionBarEnabled(true);
        }
        // This refresh runs on every call, including when the counters dialog blocked the rebuild,
        // so the existing header still gets updated counters. After a rebuild the controller is
        // refreshed twice.
        if (userController != null)
        {
            userController.refreshAll();
        } else
        {
            AppLog.logMissing("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }
        // Forces a new measure and redraw, because views were swapped in the container.
        if (actionBarContainer != null)
        {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * Builds the link for the currently shown tab through the controller. It falls back to an
     * empty string, and logs, when the controller is missing.
     */
    @Override
    public String getCurrentObjectLink()
    {
        String res;
        if (userController != null)
        {
            res = userController.buildTabUrl();
        } else
        {
            AppLog.logMissing("userRepresentationController", "user.getCurrentObjectLink");
            res = "";
        }
        return res;
    }

    /**
     * No element is offered for search from this screen.
     */
    @Override
    public Element getSearchElement()
    {
        return null;
    }

    /**
     * Uses search type 3 while the marks fragment is current, and the base type otherwise. Without
     * a controller, getCurrentFragment is null anyway, so the fallback gives the same base type.
     */
    @Override
    public int getGlobalSearchType()
    {
        int res;
        if (userController != null)
        {
            res = isMarksFragment() ? 3 : super.getGlobalSearchType();
        }
        else
        {
            AppLog.logMissing("userRepresentationController", "user.getGlobalSearchType");
            res = super.getGlobalSearchType();
        }
        return res;

    }

    /**
     * Asks whichever of the messages or forum fragments is current to render a title or link for
     * the element. Any other fragment, or none, gives null.
     */
    @Override
    public String getElementLinkText(AppLog.ElementId element)
    {
        String res = null;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            if(currentFragment instanceof MessagesFragment)
            {
                res = ((MessagesFragment) currentFragment).getTitleFor(element);
            }
            else if(currentFragment instanceof ForumFragment)
            {
                res = ((ForumFragment) currentFragment).buildElementLink(element);
            }
        }

        return res;
    }

    /**
     * True only when the forum fragment is current, has a forum element, and CounterUtil reports
     * more than zero unread for it. It feeds one of the controller's StateCheck callbacks.
     */
    public boolean hasUnreadItems()
    {
        boolean res = false;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            if(currentFragment instanceof ForumFragment)
            {
                Element forum = ((ForumFragment) currentFragment).getForum();
                if(forum != null)
                {
                    res = (CounterUtil.getUnread(forum) > 0);
                }
            }
        }

        return res;
    }

    /**
     * Each is*Fragment check tests the type of the controller's current fragment and is false when
     * there is no fragment or controller.
     */
    public boolean isForumFragment()
    {
        boolean res;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            res = currentFragment instanceof ForumFragment;
        }
        else
            res = false;
        return res;
    }

    /**
     * While the messages tab is shown, this contact's own unread messages are taken out of the
     * overall unread total, so the count reflects other conversations only. For example, a base of
     * 12 with 5 unread here gives 7. A base of 3 with 5 here gives -2, which is clamped to 0.
     */
    @Override
    public int getUnreadCount()
    {
        int unCount = super.getUnreadCount();
        if(isMessagesFragment())
        {
            if (currentElement != null)
            {
                if (Contact.unreadCounters != null)
                {
                    Integer unread_messages = Contact.unreadCounters.get(currentElement);
                    // A missing map entry becomes 0, so nothing is subtracted. The clamp below
                    // then leaves a non-negative base unchanged.
                    int messagesFromSharedFiles = Codes.valueOr(unread_messages, 0);
                    if(messagesFromSharedFiles > 0)
                    {
                        unCount -= messagesFromSharedFiles;
                    }

                    if (unCount < 0)
                    {
                        unCount = 0;
                    }
                }
            }
        }

        return unCount;
    }

    public boolean isUserInfoFragment()
    {
        boolean res;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            res = currentFragment instanceof UserInfoFragment;
        }
        else
            res = false;
        return res;
    }

    /**
     * Like getUnreadCount, but it drops exactly one from the badge whenever this contact has any
     * unread messages, whatever their number. A base of 4 with 7 unread here gives 3. A base of 0
     * gives -1, which is clamped to 0.
     */
    @Override
    public int getBadgeCount()
    {
        int count = super.getBadgeCount();
        if(isMessagesFragment())
        {
            if (currentElement != null)
            {
                if (Contact.unreadCounters != null)
                {
                    Integer unread_messages = Contact.unreadCounters.get(currentElement);
                    int messagesFromSharedFiles = Codes.valueOr(unread_messages, 0);
                    if(messagesFromSharedFiles > 0)
                    {
                        // One is subtracted here, not messagesFromSharedFiles; that differs from
                        // the unread total above.
                        count--;
                    }

                    if (count < 0)
                    {
                        count = 0;
                    }
                }
            }
        }

        return count;
    }

    public boolean isMarksFragment()
    {
        boolean res;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            res = currentFragment instanceof OtherUserMarksFragment;
        }
        else
            res = false;
        return res;
    }

    /**
     * The forum version of getBadgeCount. While the forum fragment is shown and
     * CounterUtil.forumCounters lists unread items for this contact, the tab badge drops by one,
     * never going below 0.
     */
    @Override
    public int getTabBadgeCount()
    {
        int messagesCount = super.getTabBadgeCount();
        if(isForumFragment())
        {
            if (currentElement != null)
            {
                if (CounterUtil.forumCounters != null)
                {
                    Integer unread_messages = CounterUtil.forumCounters.get(currentElement);
                    int messagesFromSharedFiles = Codes.valueOr(unread_messages, 0);
                    if(messagesFromSharedFiles > 0)
                    {
                        messagesCount--;
                    }

                    if (messagesCount < 0)
                    {
                        messagesCount = 0;
                    }
                }
            }
        }

        return messagesCount;
    }

    public boolean isMessagesFragment()
    {
        boolean res;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null)
        {
            res = currentFragment instanceof MessagesFragment;
        }
        else
            res = false;
        return res;
    }

    /**
     * Unlike the other checks, this one asks the controller's findFragment(true) instead of
     * getCurrentFragment. It is not limited to the fragment currently on screen.
     */
    public boolean isPublicFilesFragment()
    {
        boolean res;
        Fragment currentFragment = getFragment(true);
        if(currentFragment != null)
        {
            res = currentFragment instanceof OtherUserPublicFilesFragment;
        }
        else
            res = false;
        return res;
    }

    /**
     * Refuses to leave element type 2 with this contact's id only while its forum is shown. Every
     * other id/type pair, or any other tab, is allowed.
     */
    @Override
    public boolean canLeaveElement(int id, int type)
    {
        boolean res = true;
        if(isForumFragment())
        {
            res = !(id == elementId && type == 2);
        }

        return res;

    }

    /**
     * Blocks switching to this same contact (type 2, same id) only while its info tab is visible.
     * Other cases return true.
     */
    @Override
    public boolean canSwitchElement(int id, int type)
    {
        boolean res = true;
        if(isUserInfoFragment())
        {
            res = !(id == elementId && type == 2);
        }

        return res;
    }

    /**
     * The controller's title wins. A null from it, or a missing controller, falls back to the base
     * activity's caption.
     */
    @Override
    public String getOptionCaption(int optionId)
    {
        String res = null;
        if(userController != null)
        {
            res = userController.getActionTitle(optionId);
        }
        else
        {
            AppLog.logMissing("userRepresentationController", "user.getOptionCaptionById");
        }
        if(res == null)
        {
            res = super.getOptionCaption(optionId);
        }
        return res;
    }

    /**
     * Single source for every fragment-type check in this class. Without a controller it is always
     * null, so those checks all return false.
     */
    public Fragment getCurrentFragment()
    {
        Fragment res = null;
        if(userController != null)
        {
            res = userController.getCurrentFragment();
        }
        return res;
    }

    /**
     * For this contact (type 2), opening is refused only when the marks fragment is current and
     * already shows the folder given in option. For example, a controller folder of 5 with option
     * 5 gives false, and option 6 gives true. Other ids or types are always allowed.
     */
    @Override
    public boolean canOpenItem(int id, int type, int option)
    {
        boolean res = true;
        if(id == elementId)
        {
            if(type == 2)
            {
                OtherUserMarksFragment options = getMarksFragment();
                res = options == null || options.getControllerFolderId() != option;
            }
        }
        return res;
    }

    /**
     * Jumps one page back and returns at once, both without animation, to make the pager re-bind
     * the current page. From page 2 the pager goes to 1 and back to 2, then the fragment is
     * refreshed twice. On page 0 both jumps target 0, mIdx equals idx, and the refresh is skipped.
     */
    @Override
    public void movePagerBack()
    {
        if(viewPager != null)
        {
            int idx = viewPager.getCurrentItem();
            int mIdx = idx - 1;
            if(mIdx < 0)
                mIdx = 0;

            viewPager.setCurrentItem(mIdx, false);
            viewPager.setCurrentItem(idx, false);
            if(userController != null)
                if(mIdx != idx)
                {
                    userController.refreshFragment();
                    userController.refreshFragment();
                }
        }

    }

    /**
     * Looks up a fragment by the controller's isInfo flag rather than by what is on screen. It is
     * null without a controller.
     */
    public Fragment getFragment(boolean isInfo)
    {
        Fragment res = null;
        if(userController != null)
        {
            res = userController.findFragment(isInfo);
        }
        return res;
    }

    /**
     * The parameter shadows the field; this.elementId is the contact's id. Opening a tab for the
     * same id is refused only while messages are shown.
     */
    @Override
    public boolean canOpenTab(int elementId)
    {
        boolean res = true;
        if(isMessagesFragment())
        {
            res = this.elementId != elementId;
        }
        return res;
    }

    /**
     * Narrowed view of getCurrentFragment. It is null when the marks fragment is not current.
     */
    public OtherUserMarksFragment getMarksFragment()
    {
        OtherUserMarksFragment res = null;
        Fragment currentFragment = getCurrentFragment();
        if(currentFragment != null && (currentFragment instanceof OtherUserMarksFragment))
        {
            res = (OtherUserMarksFragment)currentFragment;
        }
        return res;
    }

    /**
     * Fully delegated: the base implementation is not called, so nothing changes when the
     * controller is null.
     */
    @Override
    public void setActionBarVisible(boolean isVisible)
    {
        if(userController != null)
            userController.setActionBarVisible(isVisible);
    }

    /**
     * While the controller's header search is visible, a down or up touch outside its bounds
     * closes popups and is consumed here, so the touch never reaches the views below. Bounds are
     * compared with raw screen coordinates. Any other action, a hidden header or null bounds goes
     * through the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean res;
        if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP)
        {
            if(userController != null)
            {
                if(userController.isHeaderVisible())
                {
                    Rect rect = userController.getSearchBounds();
                    if(rect != null)
                    {
                        if(!rect.contains((int)ev.getRawX(), (int)ev.getRawY()))
                        {
                            dismissPopups();
                            return true;
                        }
                    }
                }
            }
        }
        res = super.dispatchTouchEvent(ev);
        return res;
    }

    /**
     * True when objectId is 2 and the id matches this contact.
     */
    public boolean isSameElement(int objectId, int elementId)
    {
        return objectId == 2 && (this.elementId == elementId);
    }

    public boolean isLocationAllowed()
    {
        return locationAllowed;
    }

    /**
     * Options form two chains: 10007, 10020, 10021, 10010, 10011, 10012, 10013, and 10014 through
     * 10019. A visible option in a chain is enabled only when no option before it in that chain is
     * visible, so only the first visible one is enabled. For example, with 10007 hidden and 10020
     * visible, 10020 is enabled and 10021 is not. Hidden options are never enabled.
     */
    public boolean isMenuItemEnabled(int id)
    {
        boolean res = isOptionVisible(id);
        if(res)
        {
            switch (id)
            {
                // Chain heads 10007 and 10014, plus 10022, are enabled whenever they are visible.
                case 10007:
                {
                    res = true;
                    break;
                }
                case 10010:
                {
                    res = !isOptionVisible(10007) &&
                            !isOptionVisible(10020) &&
                            !isOptionVisible(10021);
                    break;
                }
                case 10011:
                {
                    res = !isOptionVisible(10007) &&
                            !isOptionVisible(10020) &&
                            !isOptionVisible(10021) &&
                            !isOptionVisible(10010);
                    break;
                }
                case 10012:
                {
                    res = !isOptionVisible(10007) &&
                            !isOptionVisible(10020) &&
                            !isOptionVisible(10021) &&
                            !isOptionVisible(10010) &&
                            !isOptionVisible(10011);
                    break;
                }
                case 10013:
                {
                    res = !isOptionVisible(10007) &&
                            !isOptionVisible(10020) &&
                            !isOptionVisible(10021) &&
                            !isOptionVisible(10010) &&
                            !isOptionVisible(10011) &&
                            !isOptionVisible(10012);
                    break;
                }

                case 10014:
                {
                    res = true;
                    break;
                }
                case 10015:
                {
                    res = !isOptionVisible(10014);
                    break;
                }
                case 10016:
                {
                    res = !isOptionVisible(10014) &&
                            !isOptionVisible(10015);
                    break;
                }
                case 10017:
                {
                    res = !isOptionVisible(10014) &&
                            !isOptionVisible(10015) &&
                            !isOptionVisible(10016);
                    break;
                }
                case 10018:
                {
                    res = !isOptionVisible(10014) &&
                            !isOptionVisible(10015) &&
                            !isOptionVisible(10016) &&
                            !isOptionVisible(10017);
                    break;
                }
                case 10019:
                {
                    res = !isOptionVisible(10014) &&
                            !isOptionVisible(10015) &&
                            !isOptionVisible(10016) &&
                            !isOptionVisible(10017) &&
                            !isOptionVisible(10018);
                    break;
                }

                case 10020:
                {
                    res = !isOptionVisible(10007);
                    break;
                }
                case 10021:
                {
                    res = !isOptionVisible(10007) &&
                            !isOptionVisible(10020);
                    break;
                }
                case 10022:
                {
                    res = true;
                    break;
                }

                // Any other visible id, including 10008 and 10009, is reported as disabled.
                default:
                {
                    res = false;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * The base activity gets the message first. Only if it declines does the controller get a
     * turn, and without a controller the message counts as unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean res;
        if (super.handleMessage(msg))
        {
            res = true;
        }
        else
        {
            if (userController != null)
            {
                res = userController.handleMessage(msg);
            }
            else
            {
                AppLog.logMissing("userRepresentationController", "user.handleMessage");
                res = false;
            }
        }
        return res;
    }

    /**
     * Options the controller can handle are visible. Otherwise the base activity decides, so the
     * controller can only add options, never hide ones the base shows.
     */
    @Override
    public boolean isOptionVisible(int optionId)
    {
        boolean res;
        if(userController != null)
        {
            res = userController.canHandleAction(optionId);
            if(!res)
            {
                res = super.isOptionVisible(optionId);
            }
        }
        else
        {
            AppLog.logMissing("userRepresentationController", "user.isOptionVisible");
            res = super.isOptionVisible(optionId);
        }

        return res;
    }

    /**
     * Forces a refresh, with the flag set to true, only when the marks fragment is current. Other
     * tabs are left alone.
     */
    @Override
    public void refreshFormFragment()
    {
        Fragment fragment = getCurrentFragment();
        if(fragment != null && (fragment instanceof OtherUserMarksFragment))
        {
            ((OtherUserMarksFragment)fragment).onRefreshRequested(true);
        }
    }

    /**
     * True when any later option in the same chain is visible. createOption passes this as the
     * deletable argument. For example, 10012 is true exactly when 10013 is visible. 10013, 10019
     * and unknown ids always give false, since nothing follows them.
     */
    public boolean isMenuItemChecked(int id)
    {
        switch(id)
        {
            case 10007:
            {
                return isOptionVisible(10010) ||
                        isOptionVisible(10011) ||
                        isOptionVisible(10012) ||
                        isOptionVisible(10013);
            }
            case 10008:
            {
                return isOptionVisible(10009);
            }
            case 10010:
            {
                return isOptionVisible(10011) ||
                        isOptionVisible(10012) ||
                        isOptionVisible(10013);
            }
            case 10011:
            {
                return isOptionVisible(10012) ||
                        isOptionVisible(10013);
            }
            case 10012:
            {
                return isOptionVisible(10013);
            }

            case 10014:
            {
                return isOptionVisible(10015) ||
                        isOptionVisible(10016) ||
                        isOptionVisible(10017) ||
                        isOptionVisible(10018) ||
                        isOptionVisible(10019);
            }
            case 10015:
            {
                return isOptionVisible(10016) ||
                        isOptionVisible(10017) ||
                        isOptionVisible(10018) ||
                        isOptionVisible(10019);
            }
            case 10016:
            {
                return isOptionVisible(10017) ||
                        isOptionVisible(10018) ||
                        isOptionVisible(10019);
            }
            case 10017:
            {
                return isOptionVisible(10018) ||
                        isOptionVisible(10019);
            }
            case 10018:
            {
                return isOptionVisible(10019);
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Tick marks follow the current state rather than visibility. Each tab option is ticked when
     * its fragment is current. 10011 follows ComplexScheme for this contact, and 10022 is always
     * ticked.
     */
    public boolean isMenuItemTicked(int id)
    {
        switch(id)
        {
            case 10011:
            {
                return ComplexScheme.isEnabled(2, elementId);
            }
            case 10022:
            {
                return true;
            }
            case 10014:
            {
                return isMessagesFragment();
            }
            case 10015:
            {
                return isForumFragment();
            }
            // The public-files tick is split by ownership. With elementId 42 and current user 42,
            // 10017 is ticked and 10016 is not; for any other user the reverse holds. A
            // non-positive id ticks neither.
            case 10016:
            {
                return elementId > 0 && elementId != Accounts.getCurrentUserId() && isPublicFilesFragment();
            }
            case 10017:
            {
                return elementId > 0 && elementId == Accounts.getCurrentUserId() && isPublicFilesFragment();
            }
            case 10018:
            {
                return isMarksFragment();
            }
            case 10019:
            {
                return isUserInfoFragment();
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * The mirror image of isMenuItemChecked: true when an earlier option in the same chain is
     * visible. For example, 10011 is true if 10010 or 10007 is visible. 10008 and 10009 look at
     * 10007, 10020 and 10021, and 10009 also at 10008. Chain heads 10007, 10014 and 10022 fall to
     * the default and are never selectable.
     */
    public boolean isMenuItemSelectable(int id)
    {
        boolean res;
        switch(id)
        {
            case 10008:
            {
                res = isOptionVisible(10007) ||
                        isOptionVisible(10020) ||
                        isOptionVisible(10021);
                break;
            }
            case 10009:
            {
                res = isOptionVisible(10007) ||
                        isOptionVisible(10020) ||
                        isOptionVisible(10021) ||
                        isOptionVisible(10008);
                break;
            }
            case 10010:
            {
                res = isOptionVisible(10007);
                break;
            }
            case 10011:
            {
                res = isOptionVisible(10010) ||
                        isOptionVisible(10007);
                break;
            }
            case 10012:
            {
                res = isOptionVisible(10011) ||
                        isOptionVisible(10010) ||
                        isOptionVisible(10007);
                break;
            }
            case 10013:
            {
                res = isOptionVisible(10012) ||
                        isOptionVisible(10011) ||
                        isOptionVisible(10010) ||
                        isOptionVisible(10007);
                break;
            }

            case 10015:
            {
                res = isOptionVisible(10014);
                break;
            }
            case 10016:
            {
                res = isOptionVisible(10015) ||
                        isOptionVisible(10014);
                break;
            }
            case 10017:
            {
                res = isOptionVisible(10016) ||
                        isOptionVisible(10015) ||
                        isOptionVisible(10014);
                break;
            }
            case 10018:
            {
                res = isOptionVisible(10017) ||
                        isOptionVisible(10016) ||
                        isOptionVisible(10015) ||
                        isOptionVisible(10014);
                break;
            }
            case 10019:
            {
                res = isOptionVisible(10018) ||
                        isOptionVisible(10017) ||
                        isOptionVisible(10016) ||
                        isOptionVisible(10015) ||
                        isOptionVisible(10014);
                break;
            }

            case 10020:
                res = isOptionVisible(10007);
                break;
            case 10021:
            {
                res = isOptionVisible(10007) ||
                        isOptionVisible(10020);
                break;
            }

            default:
            {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Back-step inside the forum tab. It returns false unless the forum fragment is current.
     */
    public boolean tryPopForumFragment()
    {
        return tryPopFragment(1);
    }

    // 1 pops inside the forum fragment, 0 inside the messages fragment
    public boolean tryPopFragment(int elementType)
    {
        // Any exception from the fragment's back handling is swallowed and reported as false, the
        // same as "not handled".
        try
        {
            Fragment fragment = getCurrentFragment();
            if (fragment != null)
            {
                if (elementType == 1)
                {
                    if (fragment instanceof ForumFragment)
                    {
                        ((ForumFragment) fragment).onBackPressed();
                        return true;
                    }
                }
                if(elementType == 0)
                {
                    if (fragment instanceof MessagesFragment)
                    {
                        ((MessagesFragment) fragment).popBackStack();
                        return true;
                    }
                }
            }
        }
        catch(Exception ignored) { }
        return false;
    }

    /**
     * Pops the messages fragment's back stack. It returns false unless the messages fragment is
     * current.
     */
    public boolean tryPopMessagesFragment()
    {
        return tryPopFragment(0);
    }

    /**
     * Checks the device location settings against settingsRequest. On success it asks
     * locationClient for updates using locationRequest, no callback, and the looper of the thread
     * running the listener. Both listeners are registered with the activity, so the Tasks API
     * removes them when the activity stops.
     */
    public void requestLocation()
    {
        settingsClient.checkLocationSettings(settingsRequest).
                addOnSuccessListener(OtherUserActivity.this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                    {
                        locationClient.requestLocationUpdates(locationRequest, null, Looper.myLooper());
                    }
                }).addOnFailureListener(OtherUserActivity.this, new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                // Both branches below rely on the failure being an ApiException. Status codes
                // other than 6 and 8502 are ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode)
                {
                    // Code 6 is handled as resolvable: the system resolution dialog is started
                    // with request code 1. A failure to send that intent is ignored.
                    case 6:
                    {
                        try
                        {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(OtherUserActivity.this, 1);
                        }
                        catch (IntentSender.SendIntentException sendEx)
                        {
                        }
                        break;
                    }
                    case 8502:
                    {
                        // The user-facing text stays in Russian, as in the rest of the app's UI
                        // strings here.
                        String errorMessage = "Не удается получить доступ к геолокации, измените разрешения в Настройках";
                        Toast.makeText(OtherUserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        // Location is marked as not allowed only in this branch.
                        locationAllowed = false;
                        break;
                    }
                }
            }
        });

    }

    /**
     * Results are routed to whichever fragment is current. A successful mark edit that returns an
     * increment id above 0 refilters the marks fragment to it; an id of 0, -1 or a missing one is
     * ignored. A file-pick result goes to the public-files presenter whatever the resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ElementMarksController.REQUEST_EDIT_MARK && resultCode == Activity.RESULT_OK)
        {
            int incrementId = BundleUtils.getIntExtra(data, "mark_edit_increment_id_param", -1);
            AppLog.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(incrementId));
            if(incrementId <= 0)
            {
                return;
            }

            Fragment currentFragment = getCurrentFragment();
            if(currentFragment != null)
            {
                if(currentFragment instanceof OtherUserMarksFragment)
                {
                    OtherUserMarksFragment fragment = (OtherUserMarksFragment)currentFragment;
                    fragment.changeFilter(incrementId);
                }
            }
        }
        else if(requestCode == WebDavOpener.REQUEST_PICK_FILE)
        {
            Fragment currentFragment = getCurrentFragment();
            if(currentFragment != null)
            {
                if(currentFragment instanceof OtherUserPublicFilesFragment)
                {
                    ActivityCallbacks.handleResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment)currentFragment).presenter);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open overlay takes the back press first, and only closes popups. Next the controller
        // may consume it, and only then does the base activity act.
        boolean processed = overlayView != null && overlayView.getVisibility() == View.VISIBLE;
        if(processed)
        {
            dismissPopups();
        }
        else
        {
            processed = (userController != null) ? userController.onBackPressed() : false;
            if(!processed)
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
    }

    /**
     * Tab widths come from the screen-size WidthProvider, so they are recomputed after rotation or
     * a resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (userController != null)
        {
            userController.updateTabsWidth();
        }
        else
        {
            AppLog.logMissing("userRepresentationController", "user.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Start time of onCreate's timing log, closed by "OUA.create<" only on the success path.
        long start = AppLog.logTiming("OUA.create>", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);

        HashMap<String, String> loadInitParams = new HashMap<>();
        ArrayList<String> internal = null;
        ArrayList<String> external = null;
        HashMap<Integer, FeedRequest.FeedRequestParams> fragmentsParams = null;

        // Defaults for a fresh launch. The flags are reset even when the activity object is
        // reused, and saved state may override them below.
        boolean firstLaunch = true;
        elementId = -1;
        goBackToMessages = false;
        goBackToForums = false;
        fromDefault = false;
        goBackByDefaultOnly = false;
        boolean hasForum = false;
        // The public-files tab depends only on the app-wide feature switch, not on the contact.
        boolean hasPublicFiles = AppFeatures.isFilesEnabled();
        String action = "";



        // Without a bundle none of the tab setup below runs, currentElement stays null, and the
        // activity finishes.
        Bundle bundle = extractArgs(savedInstanceState);
        if(null != bundle)
        {
            fromDefault = BundleUtils.getBoolean(bundle, "from_default", false);
            // saveState always writes false here, so a recreated activity passes firstLaunch false
            // to launchFragment.
            firstLaunch = BundleUtils.getBoolean(bundle, "first_launch_tag", firstLaunch);
            goBackToMessages = BundleUtils.getBoolean(bundle, "go_back_to_messages_tag", false);
            goBackToForums = BundleUtils.getBoolean(bundle, "go_back_to_forums_tag", false);
            goBackByDefaultOnly = BundleUtils.getBoolean(bundle, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            onePagerHistory = BundleUtils.getString(bundle, "USER_PAGER_HISTORY_TAG", "");
            int mode = 0;

            mode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);

            AppLog.ElementId elementId1 = Element.parseElementId(BundleUtils.getString(bundle, "bundle_param_element", ""));
            // Only element type 2 is accepted. Any other type leaves elementId at 0, which makes
            // loadCurrentElement yield null and ends in finish().
            elementId = (elementId1.type == 2) ? elementId1.id : 0;
            if(elementId > 0)
            {
                loadInitParams.put("bundle_param_element", Element.formatElementId(2, elementId));
            }

            Element publicFilesElement = null;

            String extra = BundleUtils.getString(bundle, "bundle_param_from_push", "");
            // Case-insensitive match against "true": "TRUE" is stored as "true", and "yes" or a
            // missing value as "false".
            loadInitParams.put("bundle_param_from_push", String.valueOf(extra.toLowerCase().equals("true")));

            // Loaded before hasForum is needed; that flag controls both the forum tab and the page
            // index math below.
            loadCurrentElement();
            if(currentElement != null)
            {
                hasForum = currentElement.hasForum();
            }

            loadInitParams.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));

            // A public-files element is looked up only when both its type and id are positive;
            // otherwise it stays null in the tab params.
            AppLog.ElementId elementId2 = Element.parseElementId(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if(elementId2 != null && elementId2.type > 0 && elementId2.id > 0)
            {
                publicFilesElement = ChatFactory.findElement(elementId2.id, elementId2.type);
                loadInitParams.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toSavedString(publicFilesElement));
            }

            action = BundleUtils.getString(bundle, "user_activity", "");

            // The go-back target comes from the action only when the launch did not come from the
            // default page and no explicit go-back flag was given.
            if(!fromDefault && !goBackToMessages && !goBackToForums && action.length() > 0)
            {
                if(action.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
                {
                    goBackToMessages = true;
                }
                else if(action.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
                {
                    goBackToForums = true;
                }
            }

            // Every tab's params carry this same "type 2 + id" key.
            String elementIdKey = Element.formatElementId(2, elementId);
            // fragmentsParams always receives all five entries, keys 0 to 4, whatever the
            // settings. internal and external are the lists that decide which tabs actually
            // appear.
            fragmentsParams = new HashMap<>();
            internal = new ArrayList<>();
            external = new ArrayList<>();

            FeedRequest.FeedRequestParams messagesParams = new FeedRequest.FeedRequestParams(false, elementIdKey, action, "",
                    "", -1, -1, -1, -1, -1, "");

            messagesParams.messagesSearchString = BundleUtils.getString(bundle, "messages_start_search_string", "");
            messagesParams.scrollToTypeMsg = BundleUtils.getBoolean(bundle, "need_to_scroll_type_msg", false);
            messagesParams.scrollToMsgFromMark = BundleUtils.getBoolean(bundle, "scroll_to_msg_from_mark", false);

            String msg_to_scroll_to_extra = BundleUtils.getString(bundle, "msg_to_scroll_to_on_start", "");
            if(msg_to_scroll_to_extra.length() > 0)
            {
                loadInitParams.put("msg_to_scroll_to_on_start", msg_to_scroll_to_extra);
                Element.MessageScroll messageScroll = Element.parseMessageScroll(msg_to_scroll_to_extra);
                // A scroll target is applied only if at least one of its two ids is positive.
                // Otherwise the -1 placeholders from the constructor stay.
                if(messageScroll.serId > 0 || messageScroll.numId > 0)
                {
                    messagesParams.scrollSerId = messageScroll.serId;
                    messagesParams.scrollNumId = messageScroll.numId;
                }
            }
            loadInitParams.put("scroll_to_msg_from_mark", String.valueOf(messagesParams.scrollToMsgFromMark));


            messagesParams.tabTag = "messages_tab";

            fragmentsParams.put(0, messagesParams);

            // The messages tab is in both lists unconditionally, so it is always present,
            // including in restricted mode.
            internal.add("messages_tab");
            external.add("messages_tab");

            loadInitParams.put("messages_start_search_string", messagesParams.messagesSearchString);
            loadInitParams.put("need_to_scroll_type_msg", String.valueOf(messagesParams.scrollToTypeMsg));

            int forumMsgSerId = readInt(bundle, "forum_msg_ser_id");
            int forumMsgNumId = readInt(bundle, "forum_msg_num_id");
            int forumMsgRootSerId = readInt(bundle, "forum_msg_root_ser_id");
            int forumMsgRootNumId = readInt(bundle, "forum_msg_root_num_id");
            String forumsSearch = readString(bundle, "forums_start_search_string");
            FeedRequest.FeedRequestParams feedParams = new FeedRequest.FeedRequestParams(false, elementIdKey, action, "",
                    "", -1, forumMsgSerId, forumMsgNumId, forumMsgRootSerId, forumMsgRootNumId, forumsSearch);
            feedParams.tabTag = "feed_tab";
            feedParams.scrollToMsgFromMark = readBoolean(bundle, "scroll_to_msg_from_corresponding_mark");
            fragmentsParams.put(1, feedParams);

            loadInitParams.put("forum_msg_ser_id", String.valueOf(feedParams.forumMsgSerId));
            loadInitParams.put("forum_msg_num_id", String.valueOf(feedParams.forumMsgNumId));
            loadInitParams.put("forum_msg_root_ser_id", String.valueOf(feedParams.forumMsgRootSerId));
            loadInitParams.put("forum_msg_root_num_id", String.valueOf(feedParams.forumMsgRootNumId));
            loadInitParams.put("forums_start_search_string", feedParams.forumsSearchString);

            // The forum tab is added only outside restricted mode and when the contact has a
            // forum. This is the same hasForum that shifts the page indices later.
            if(!AppLog.isRestrictedMode() && hasForum)
            {
                internal.add("feed_tab");
                external.add("feed_tab");
            }

            // Unlike the other tabs, the public-files params get an empty action.
            FeedRequest.FeedRequestParams feedRequestParams = new FeedRequest.FeedRequestParams(false, elementIdKey, "", "",
                    "", -1, -1, -1, -1, -1, "");
            feedRequestParams.folderMode = mode;
            feedRequestParams.folderElement = publicFilesElement;
            feedRequestParams.startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            feedRequestParams.currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            feedRequestParams.topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

            // These URLs default to null, so loadInitParams can hold null values for these keys.
            loadInitParams.put("WEBDAV_USER_PUBLIC_FILES_START_URL", feedRequestParams.startUrl);
            loadInitParams.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", feedRequestParams.currentUrl);
            loadInitParams.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", feedRequestParams.topParentUrl);

            String marksString = readString(bundle, "marks_try_open_reminder");
            String markSearchString = readString(bundle, "marks_search_string");
            int markFolder = readInt(bundle, "marks_folder_id");
            FeedRequest.FeedRequestParams marksRequestParams = new FeedRequest.FeedRequestParams(false, elementIdKey, action, marksString,
                    markSearchString, markFolder, -1, -1, -1, -1, "");
            marksRequestParams.startMarkIncrementId = readInt(bundle, "start_mark_increment_id");
            marksRequestParams.startMarkSerId = readInt(bundle, "start_mark_ser_id");
            marksRequestParams.startMarkNumId = readInt(bundle, "start_mark_num_id");

            loadInitParams.put("marks_try_open_reminder", marksRequestParams.tryOpenReminder);
            loadInitParams.put("marks_search_string", marksRequestParams.searchString);
            loadInitParams.put("marks_folder_id", String.valueOf(marksRequestParams.folderId));
            loadInitParams.put("start_mark_increment_id", String.valueOf(marksRequestParams.startMarkIncrementId));
            loadInitParams.put("start_mark_ser_id", String.valueOf(marksRequestParams.startMarkSerId));
            loadInitParams.put("start_mark_num_id", String.valueOf(marksRequestParams.startMarkNumId));

            FeedRequest.FeedRequestParams infoParams = new FeedRequest.FeedRequestParams(false, elementIdKey, action, "",
                    "", -1, -1, -1, -1, -1, "");

            feedRequestParams.tabTag = "public_files_tab";
            fragmentsParams.put(2, feedRequestParams);

            if(!AppLog.isRestrictedMode() && hasPublicFiles)
            {
                internal.add("public_files_tab");
                external.add("public_files_tab");
            }

            marksRequestParams.tabTag = "marks_tab";
            fragmentsParams.put(3, marksRequestParams);

            // Marks is always an internal tab but is offered externally only outside restricted
            // mode.
            internal.add("marks_tab");
            if(!AppLog.isRestrictedMode())
            {
                external.add("marks_tab");
            }

            infoParams.tabTag = "info_tab";
            fragmentsParams.put(4, infoParams);

            // The info tab is in both lists unconditionally, like messages.
            internal.add("info_tab");
            external.add("info_tab");
        }

        if(currentElement != null)
        {
            AppLog.trackElement(currentElement);

            // Tag such as " e->2:42", built from the contact's type and id and passed to the
            // controller.
            String secondaryString1 = String.format(" e->%d:%d",
                    currentElement.getTypeId(), currentElement.getId());

            viewPager = (ViewPager2)findViewById(R.id.activityOtherUserPagerViewPager);
            VerticalViewPager.setup(viewPager);
            TabLayout tabLayout = (TabLayout)findViewById(R.id.activityOtherUserPagerTabLayout);

            // The page index matches the order tabs were added: messages, optional forum, optional
            // public files, marks, info. -1 leaves the choice to the controller.
            int pageToShow = -1;
            if(action.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
            {
                pageToShow = 0;
            }
            else if(action.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
            {
                pageToShow = hasForum ? 1 : -1;
            }
            else if(action.equals(StringUtils.getString(this, R.string.action_public_files_with_user)))
            {
                // Public files sit at 1 without a forum and at 2 with one. hasPublicFiles is not
                // consulted for this case.
                pageToShow = (!hasForum) ? 1 : 2;
            }
            else if(action.equals(StringUtils.getString(this, R.string.action_marks_with_user)))
            {
                // Marks follow public files when files are enabled. With both files and forum the
                // page is 3; with files only, 2; with forum only, 2; with neither, 1.
                int offset = 2;
                if(hasPublicFiles)
                {
                    offset = 3;
                }
                pageToShow = (!hasForum) ? offset - 1 : offset;
            }
            else if(action.equals(StringUtils.getString(this, R.string.action_other_user_info)))
            {
                // Info is the last page: 4 with both files and forum, 3 with one of them, and 2
                // with neither.
                int offset = 3;
                if(hasPublicFiles)
                {
                    offset = 4;
                }
                pageToShow = (!hasForum) ? offset - 1 : offset;
            }

            // In restricted mode the pager holds only the messages and info tabs (forum, public
            // files and marks are left out of the external list above).
            if(AppLog.isRestrictedMode() && pageToShow > 0)
            {
                // For example, a computed marks page of 3 becomes -1, while info becomes 1.
                // Messages at 0 is never touched, because of the pageToShow > 0 test.
                pageToShow = action.equals(StringUtils.getString(this, R.string.action_other_user_info)) ? 1 : -1;
            }

            // Popup edit-text views from the activity layout, passed straight to the controller.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText editText = (EditText) findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout editLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);

            // Header clicks routed through the controller land here. The back icon runs
            // onBackIconClick. Taps on the name or user layouts open the info tab, unless it is
            // already shown.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null)
                    {
                        int id = v.getId();
                        switch (id)
                        {
                            case R.id.AppBarBackBtn:
                                onBackIconClick();
                                break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                if (!isUserInfoFragment())
                                {
                                    userController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info),
                                            null, false);
                                }
                                break;
                        }
                    }
                }
            };

            // The controller gets the contact, the content container id and this listener, plus
            // callbacks that read live activity state. They cover the fragment manager, screen
            // width, per-option enabling, and whether the forum, unread, messages, marks or info
            // state holds. It also gets the pager, tabs, start page, per-tab params and the two
            // tab lists.
            userController = new OneElementTabsController(this,
                    null,
                    currentElement,
                    secondaryString1,
                    R.id.otherUserFragmentContent,
                    null,
                    null,
                    null,
                    null,
                    onClickListener,
                    new OneElementTabsController.FragmentManagerProvider()
                    {
                        @Override
                        public FragmentManager provideFragmentManager()
                        {
                            // Fetched on first use and then reused for the activity's lifetime.
                            if(fragmentManager == null)
                            {
                                fragmentManager = getSupportFragmentManager();
                            }
                            return fragmentManager;
                        }
                    },
                    new OneElementTabsController.WidthProvider()
                    {
                        @Override
                        public int getWidth() {
                            // Width is read on every call, so updateTabsWidth after a
                            // configuration change sees the new size.
                            return getScreenSize().x;
                        }
                    },
                    new OneElementTabsController.StateCheck()
                    {
                        // Reports whether the forum fragment is current.
                        @Override
                        public boolean isAvailable() {
                            return isForumFragment();
                        }
                    },
                    new OneElementTabsController.ItemEnabledCheck() {
                        @Override
                        public boolean isItemEnabled(int position)
                        {
                            boolean res = true;
                            if(currentElement != null)
                            {
                                // Option 10015 is the forum tab and is enabled only if the contact
                                // has a forum. Without a contact every option stays enabled.
                                if (position == 10015)
                                {
                                    res = currentElement.hasForum();
                                }
                            }
                            return res;
                        }
                    },
                    new OneElementTabsController.StateCheck()
                    {
                        // Reports whether the shown forum has unread items.
                        @Override
                        public boolean isAvailable() {
                            return hasUnreadItems();
                        }
                    },
                    new OneElementTabsController.StateCheck()
                    {
                        @Override
                        public boolean isAvailable() {
                            return isMessagesFragment();
                        }
                    },
                    new OneElementTabsController.StateCheck() {
                        @Override
                        public boolean isAvailable() {
                            return isMarksFragment();
                        }
                    },
                    new OneElementTabsController.StateCheck() {
                        @Override
                        public boolean isAvailable() {
                            return isUserInfoFragment();
                        }
                    },
                    this,
                    viewPager,
                    tabLayout,
                    pageToShow,
                    fragmentsParams,
                    internal,
                    external,
                    onePagerHistory,
                    hasPublicFiles,
                    hasForum,
                    linearLayout,
                    editText,
                    editLayout
                    );

            // Tabs must exist before launchFragment selects one.
            userController.setupTabs(null, -1);

            // An empty action falls back to the messages tab.
            action = (action.length() > 0) ? action : StringUtils.getString(this, R.string.action_messages_with_user);
            userController.launchFragment(action, loadInitParams, firstLaunch);

            AppLog.logTiming("OUA.create<", start);
        }
        else
        {
            // A missing contact is logged with the bundle's contents, and the activity closes
            // without any tab setup.
            Logger.warn("OUA", "!!!user==null!!! intent=" + BundleUtils.describe(bundle));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(intent != null)
        {
            // Only values that are present are put in the map, apart from the reminder type and
            // the element and id keys copied below, so the tab launch receives just the new
            // intent's overrides.
            HashMap<String, String> params = new HashMap<>();

            boolean fromDef =                                   BundleUtils.getBooleanExtra(intent, "from_default", false);
            int userId =                                        Element.parseElementId(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).type;
            String tab =                                        BundleUtils.getStringExtra(intent, "user_activity", "");
            String type =                                       BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
            boolean scrollToUnread =                            BundleUtils.getBooleanExtra(intent, "need_to_scroll_to_first_unread", false);
            boolean scrollToType =                              BundleUtils.getBooleanExtra(intent, "need_to_scroll_type_msg", false);
            boolean handled = false;
            // Always stored, even when empty.
            params.put("marks_try_open_reminder", type);

            String start_search_string = BundleUtils.getStringExtra(intent, "messages_start_search_string", "");
            if(start_search_string.length() > 0)
            {
                params.put("messages_start_search_string", start_search_string);
            }
            if(scrollToType)
            {
                // Stored as the string "true", matching how onCreate writes booleans into the
                // params map.
                String needScrollTypeMsg = String.valueOf(true);
                params.put("need_to_scroll_type_msg", needScrollTypeMsg);
            }
            String marksStartSearchString = BundleUtils.getStringExtra(intent, "marks_search_string", "");
            if(marksStartSearchString.length() > 0)
            {
                params.put("marks_search_string", marksStartSearchString);
            }

            String msgToScroll = BundleUtils.getStringExtra(intent, "msg_to_scroll_to_on_start", "");
            if(msgToScroll.length() > 0)
            {
                params.put("msg_to_scroll_to_on_start", msgToScroll);
            }
            BundleUtils.copyExtra(intent, params, "bundle_param_element");
            BundleUtils.copyExtra(intent, params, "marks_folder_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_ser_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_num_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_root_num_id");
            BundleUtils.copyExtra(intent, params, "forums_start_search_string");

            // For a messages-tab intent asking to scroll to the first unread message, an already
            // shown messages fragment just scrolls. Nothing is relaunched and other extras are not
            // applied.
            if(scrollToUnread)
            {
                if(tab != null && tab.length() > 0)
                {
                    if(tab.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
                    {
                        Fragment fragment = getCurrentFragment();
                        if(fragment != null)
                        {
                            if(fragment instanceof MessagesFragment)
                            {
                                MessagesFragment messagesFragment = (MessagesFragment)fragment;
                                messagesFragment.scrollToFirstUnread();
                                handled = true;
                            }
                        }
                    }
                }
            }

            // Otherwise the tab is launched again with firstLaunch set to true. An empty tab falls
            // back to messages.
            if(!handled)
            {
                if(userController != null)
                {
                    tab = (tab != null && tab.length() > 0) ? tab : StringUtils.getString(this, R.string.action_messages_with_user);
                    userController.launchFragment(tab, params, true);
                }
                else
                {
                    AppLog.logMissing("userRepresentationController", "user.onNewIntent");
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The controller's state is cleared on every pause and only restored through its own
        // onResume.
        super.onPause();
        if(userController != null)
        {
            userController.clearState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        // The contact is refreshed before the base onResume and before the controller's onResume,
        // so both see current data.
        long start = AppLog.logTiming("OUA.resume>", 0L);
        loadCurrentElement();
        super.onResume();
        if(userController != null)
        {
            userController.onResume();
        }
        start = AppLog.logTiming("OUA.end<", start);
    }

    @Override
    public void onStart()
    {
        long start = AppLog.logTiming("OUA.start>", 0L);
        // Same reload-then-forward order as onResume, using the controller's onStart.
        loadCurrentElement();
        super.onStart();
        if(userController != null)
        {
            userController.onStart();
        }
        AppLog.logTiming("OUA.start<", start);
    }

    @Override
    public void onStop()
    {
        // Pairs with onStart: the controller releases its state after the base onStop.
        super.onStop();
        if(userController != null)
        {
            userController.releaseState();
        }
    }

    @Override
    public void onUserInteraction()
    {
        // Forwards each user interaction to the messages or forum fragment when one of them is
        // current, labelled with its source "onUserInteraction".
        super.onUserInteraction();
        Fragment fragment = getCurrentFragment();
        if(fragment != null)
        {
            if(fragment instanceof MessagesFragment)
            {
                MessagesFragment messagesFragment = (MessagesFragment)fragment;
                messagesFragment.onUserInteraction("onUserInteraction");
            }
            else if(fragment instanceof ForumFragment)
            {
                ForumFragment forumFragment = (ForumFragment)fragment;
                forumFragment.notifyUserInteraction("onUserInteraction");
            }
        }
    }

    /**
     * Switches to the forum tab without launch params and as a non-first launch. It only logs when
     * there is no controller.
     */
    public void switchToForumsTab()
    {
        if(userController != null)
        {
            String startParams = StringUtils.getString(this, R.string.action_forum_with_user);
            userController.launchFragment(startParams, null, false);
        }
        else
        {
            AppLog.logMissing("userRepresentationController", "user.switchToForumsTab");
        }
    }

    /**
     * Same as switchToForumsTab, but for the messages tab.
     */
    public void switchToMessagesTab()
    {
        if(userController != null)
        {
            String startParams = StringUtils.getString(this, R.string.action_messages_with_user);
            userController.launchFragment(startParams, null, false);
        }
        else
        {
            AppLog.logMissing("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    @Override
    public void saveState(Bundle outBundle)
    {
        // A null bundle is ignored. Any exception while writing is swallowed, so a partial bundle
        // is possible.
        if(outBundle == null)
            return;

        try
        {
            // Written as false so the restored onCreate treats the launch as a repeat one.
            BundleUtils.putBoolean(outBundle, "first_launch_tag", false);
            BundleUtils.putBoolean(outBundle, "from_default", fromDefault);
            // The element is written as type 2 with the current id, which onCreate parses back. An
            // id of 0 or -1 is written as it stands.
            BundleUtils.putString(outBundle, "bundle_param_element",
                    Element.formatElementId(2, elementId));
            BundleUtils.putBoolean(outBundle, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean(outBundle, "go_back_to_forums_tag", goBackToForums);
            if (userController != null)
            {
                // Tab state from the controller is appended after the activity's own keys.
                userController.saveState(outBundle, true);
            }
        }
        catch(Exception ignored) { }
    }

    @Override
    public void onBackIconClick()
    {
        // goBackByDefaultOnly wins over both flags. When both go-back flags are set, the forums
        // start tab is chosen.
        if(!goBackByDefaultOnly && (goBackToMessages || goBackToForums))
        {
            Intent defaultPage = new Intent(this, ContactsMainMenuActivity.class);
            if(goBackToForums)
            {
                BundleUtils.putExtra(defaultPage,"start_tab_activity", ContactsMainMenuActivity.startTabValue("forums_last_fragment"));
            }
            else if(goBackToMessages)
            {
                BundleUtils.putExtra(defaultPage,"start_tab_activity", ContactsMainMenuActivity.startTabValue("messages_last_fragment"));
            }
            // The main menu is started as a new task, and this activity is not finished on that
            // path.
            defaultPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, defaultPage, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        }
        else
            finish();
    }

    @Override
    public void dismissPopups()
    {
        // The controller's search filter is closed before the base popups are dismissed.
        if(userController != null)
        {
            userController.showSearchFilter(
                    null,
                    false,
                    null,
                    null);
        }

        super.dismissPopups();
    }

    /**
     * Hidden options give null. The listed ids are built from the four menu predicates. Note that
     * isMenuItemChecked feeds the deletable argument and isMenuItemTicked feeds the tick icon. Any
     * other visible id is left to the base activity.
     */
    @Override
    public OptionItem createOption(int id)
    {
        OptionItem somePopupItem;
        if(isOptionVisible(id))
        {
            switch(id)
            {
                case 10007:
                case 10010:
                case 10011:
                case 10012:
                case 10013:
                case 10014:
                case 10015:
                case 10016:
                case 10017:
                case 10018:
                case 10019:
                case 10020:
                case 10021:
                case 10022:
                {
                    boolean enabled = isMenuItemEnabled(id);
                    boolean checked = isMenuItemTicked(id);
                    boolean checkable = isMenuItemSelectable(id);
                    boolean deletable = isMenuItemChecked(id);

                    // The tick icon is replaced for 10007, by the add or remove icon depending on
                    // whether the contact is already in contacts. It is also replaced for 10020
                    // and 10021 by their fixed icons.
                    String actionImageName = checked ? "vmg_menu_tick" : null;

                    switch (id)
                    {
                        case 10007:
                        {
                            if (currentElement != null)
                            {
                                actionImageName = currentElement.isInContacts() ? "vmg_context_menu_delete" : "vmg_plus_white";
                            }
                            break;
                        }
                        case 10020:
                        {
                            actionImageName = "vmg_context_menu_complaint";
                            break;
                        }
                        case 10021:
                        {
                            actionImageName = "vmg_context_menu_black_list";
                            break;
                        }
                    }

                    boolean hasSubItems = false;
                    ArrayList<MenuItemData> subItems = null;
                    // 10022 carries a submenu in the order messages, forum, then 10016 and 10017
                    // when visible, then marks and info. The submenu's ticks mark whichever tab is
                    // current.
                    if(id == 10022)
                    {
                        String messagesIcon = isMenuItemTicked(10014) ? "vmg_menu_tick" : null;
                        String forumIcon = isMenuItemTicked(10015) ? "vmg_menu_tick" : null;
                        String marksIcon = isMenuItemTicked(10018) ? "vmg_menu_tick" : null;
                        String infoIcon = isMenuItemTicked(10019) ? "vmg_menu_tick" : null;
                        MenuItemData messagesItem = new MenuItemData(10014,
                                false,
                                false,
                                true,
                                messagesIcon,
                                null,
                                false,
                                true);
                        MenuItemData forumItem = new MenuItemData(10015,
                                false,
                                true,
                                true,
                                forumIcon,
                                null,
                                false,
                                true);
                        MenuItemData marksItem = new MenuItemData(10018,
                                false,
                                true,
                                true,
                                marksIcon,
                                null,
                                false,
                                true);
                        MenuItemData infoItem = new MenuItemData(10019,
                                false,
                                true,
                                false,
                                infoIcon,
                                null,
                                false,
                                true);

                        subItems = new ArrayList<MenuItemData>();
                        subItems.add(messagesItem);
                        subItems.add(forumItem);

                        // 10016 and 10017 are added only when visible, so the submenu has four to
                        // six entries.
                        if(isOptionVisible(10016))
                        {
                            String deleteIcon = isMenuItemTicked(10016) ? "vmg_menu_tick" : null;
                            subItems.add(new MenuItemData(10016,
                                    false,
                                    true,
                                    true,
                                    deleteIcon,
                                    null,
                                    false,
                                    true));
                        }
                        if(isOptionVisible(10017))
                        {
                            String deleteIcon = isMenuItemTicked(10017) ? "vmg_menu_tick" : null;
                            subItems.add(new MenuItemData(10017,
                                    false,
                                    true,
                                    true,
                                    deleteIcon,
                                    null,
                                    false,
                                    true));
                        }

                        subItems.add(marksItem);
                        subItems.add(infoItem);
                        hasSubItems = true;
                    }

                    somePopupItem = createMenuEntry(id, enabled, checkable, deletable, actionImageName, subItems, false, false, hasSubItems);
                    break;
                }

                default:
                {
                    somePopupItem = super.createOption(id);
                    break;
                }
            }
        }
        else
        {
            somePopupItem = null;
        }
        return somePopupItem;
    }

    /**
     * Top-level order: 10022 first, then 10007, 10020, 10021 and 10010 to 10013. Ids 10014 to
     * 10019 appear only inside 10022's submenu, and nothing is added when the list is null.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> ids)
    {
        if(ids != null)
        {
            ids.add(10022);
            ids.add(10007);
            ids.add(10020);
            ids.add(10021);

            ids.add(10010);
            ids.add(10011);
            ids.add(10012);
            ids.add(10013);
        }
    }

    /**
     * No active element is reported for this screen.
     */
    @Override
    public Element getActiveElement()
    {
        return null;
    }

    /**
     * Title used for logging, such as "OtherUserActivity>" followed by the current fragment's
     * description.
     */
    @Override
    public String getTitleName()
    {
        return String.format(
                "OtherUserActivity>%s",
                BaseFragment.describeFragment(getCurrentFragment()));
    }

    /**
     * The controller gets the click first; the base activity acts only if the controller declines
     * or is missing.
     */
    @Override
    public boolean onOptionClick(int id)
    {
        boolean res;
        if(userController != null)
        {
            res = userController.handleAction(id);
        }
        else
        {
            res = false;
            AppLog.logMissing("userRepresentationController", "user.processOptionClick");
        }
        if(!res)
        {
            res = super.onOptionClick(id);
        }
        return res;
    }
}
