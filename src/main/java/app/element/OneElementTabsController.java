/*
 * Runs the tabbed screen for one element, which is either a user contact or another element kind.
 * It builds the tab strip, sends tab choices and option actions to fragments, refreshes the header
 * and the tab badges, and reports which option actions apply to the current tab. In pager mode the
 * TabLayout shows one tab per id in allTabIds, while the ViewPager2 pages, supplied by the
 * FeedRequest adapter, follow enabledTabIds; the two lists are joined by id and never by index.
 * The non-pager path builds a TabStripController or a TabHost and swaps fragments in a container
 * through FragmentManager transactions. The caller constructs the controller, calls setHeaderViews
 * and setupTabs, then calls setReady(true); until then refreshAll does nothing, and refreshAll can
 * rebuild the tabs when the element's forum availability changes.
 */
package app.element;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import account.AccountType;

import app.adapter.FeedRequest;
import app.adapter.FileMenuItems;
import app.adapter.TabBadge;

import app.animation.AddToContactsDialog;
import app.animation.AppFeatures;
import app.animation.BackgroundUtils;
import app.animation.BadgeAnimator;
import app.animation.BundleUtils;
import app.animation.ImageLoader;
import app.animation.MoveFromContactsDialog;
import app.animation.DelayedRunner;
import app.animation.ElementNames;
import app.animation.Logger;
import app.animation.MessageSender;
import app.animation.Prefs;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.SearchHighlighter;
import app.animation.ElementActions;
import app.animation.UrlBuilder;
import app.animation.ViewUtils;

import app.contacts.BaseFragment;
import app.contacts.ElementInfoFragment;
import app.contacts.ForumFragment;
import app.contacts.ForumsFragment;
import app.contacts.MessagesFragment;
import app.contacts.OneElementMarksFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserMarksFragment;
import app.contacts.OtherUserMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;
import app.contacts.UserInfoFragment;

import app.core.Accounts;
import core.AppLog;
import core.Codes;

import model.ChatFactory;
import app.model.Contact;
import app.model.ContactOps;
import model.Element;
import app.model.ElementKind;

import counter.ComplexScheme;
import counter.CounterUtil;
import app.favorites.FavoritesManager;
import counters.ServiceCheck;

import ui.TabViewFactory;

import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.OneElementActivity;
import ru.talvovan.app_288000025840.OtherUserActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.AppUtils;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;

/**
 * Implements View.OnClickListener only to pass clicks on to the clickListener given to the
 * constructor.
 */
public class OneElementTabsController implements View.OnClickListener {

    /**
     * Chooses the TabStripController over the TabHost in the non-pager paths of setupTabs,
     * getTabView, selectTab and updateTabsWidth. It starts true and no code here assigns it again.
     */
    private boolean useTabsController = true;

    /**
     * getFragmentManager asks this provider only while no manager is cached, then keeps the result
     * in fragmentManager.
     */
    public interface FragmentManagerProvider {
        // Provides the FragmentManager used by OneElement* screens.
        androidx.fragment.app.FragmentManager provideFragmentManager();
    }

    /**
     * Read by getScreenWidth; when none is given, the activity's screen width is used to size
     * TabHost tabs.
     */
    public interface WidthProvider {
        // Provides available tab width for measurement patterns.
        int getWidth();
    }

    /**
     * Answers "is this tab selected" questions in the non-pager path, where no tab id list exists,
     * and also decides canMarkAllRead.
     */
    public interface StateCheck {
        boolean isAvailable();
    }

    /**
     * Consulted by checkOption; a missing check makes every option it governs report disabled.
     */
    public interface ItemEnabledCheck {
        boolean isItemEnabled(int itemId);
    }

    private BaseActivity      activity;
    private TabHost           tabHost             ;
    /**
     * Cached manager, filled lazily by getFragmentManager and by launchFragment. Package-private,
     * and may stay null when no provider was given.
     */
    androidx.fragment.app.FragmentManager             fragmentManager     = null;
    private Element           element             ;
    private String            elementKey          ;
    /**
     * Container into which the non-pager launchFragment adds and hides fragments. findFragment
     * instead looks in R.id.oneElementFragmentContent.
     */
    private int               fragmentContainerId ;
    private LinearLayout      headerLayout        ;
    private ImageView         statusView          ;
    private ImageView         onlineView          ;
    private ImageView         avatarView          ;
    private ImageView         statusIconView      ;
    private ImageView         extraIconView       ;
    private LinearLayout      headerInfoLayout    ;
    private LinearLayout      headerNameLayout    ;
    private LinearLayout      headerSubLayout     ;
    private TextView          nameText            ;
    private TextView          subtitleText        ;
    private LinearLayout      tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private LinearLayout      moreButtonLayout = null;
    private TextView          moreButton = null;
    private View.OnClickListener clickListener    ;
    /**
     * Null until setupTabs runs its TabStripController branch; getTabView then returns null.
     */
    private TabStripController tabsController = null;
    /**
     * Created by the first pager-mode setupTabs call; later calls reuse it and only update its tab
     * ids.
     */
    private FeedRequest         pagerAdapter= null;
    private ViewPager2           tabPager   = null;
    private TabLayout           tabLayout   = null;
    /**
     * History of earlier page positions, newest on top, created in setupTabs and null before it.
     * onBackPressed pops it, and saveState writes it as text under a history key.
     */
    private Stack<Integer>      backStack            ;
    /**
     * Page shown before the current selection; starts at -1, so the first push into backStack can
     * be -1, which onBackPressed treats as the end of history.
     */
    private int                 currentTabIndex = -1            ;
    /**
     * Tab captions in the order the non-pager paths added the tabs, so an index here equals the
     * tab's index in the strip.
     */
    private ArrayList<String>   tabTags         = new ArrayList<>() ;
    private FragmentManagerProvider fragmentManagerProvider;
    private WidthProvider widthProvider;
    private StateCheck feedCondition;
    /**
     * Set by selectTab just before a programmatic TabHost switch, so the change listener skips
     * launchFragment once and then clears the flag.
     */
    private        boolean            suppressTabChange    = false;
    /**
     * Gate for refreshAll; the constructor sets it false, and only setReady changes it.
     */
    private        boolean            initialized;
    /**
     * Badge state of the messages tab, refreshed by invalidateMessagesTab; the layout and count
     * view are looked up again on each refresh.
     */
    private TabBadge messagesBadge = null;
    private RelativeLayout    messagesTabLayout = null;
    private TextView messagesCountText = null;
    /**
     * Badge state of the feed tab, refreshed by invalidateForumTab in the same way as the messages
     * badge.
     */
    private TabBadge forumBadge = null;
    private RelativeLayout    forumTabLayout = null;
    private TextView forumCountText = null;
    private int               initialTabIndex;
    /**
     * Serialized page history; setupTabs parses it with StringUtils.parseIntStack, and saveState
     * writes the live stack back with formatIntStack.
     */
    private String            historyKey;
    /**
     * Chooses the ViewPager2 and TabLayout path; it starts true and no code here assigns it again.
     */
    private boolean           usePager = true;
    /**
     * Saved page parameters keyed by position, handed to the FeedRequest adapter when it is
     * created.
     */
    private HashMap<Integer,FeedRequest.FeedRequestParams> tabStates;
    /**
     * allTabIds lists every tab shown in the TabLayout, in order; enabledTabIds lists only the
     * tabs that have a page, in pager order. A position in one list is not a position in the
     * other: translate through indexOf on the id.
     */
    private ArrayList<String> allTabIds;
    private ArrayList<String> enabledTabIds;
    /**
     * The folder menu opened from the files tab; its dismiss listener sets this back to null, and
     * a new menu dismisses any earlier one first.
     */
    private PopupWindow popupWindow = null;
    private StateCheck markAllCondition;
    private StateCheck messagesCondition;
    private StateCheck marksCondition;
    private StateCheck infoCondition;
    private LinearLayout searchBar;
    private EditText searchInput;
    private LinearLayout searchExtra;
    /**
     * When true, onPageSelected pushes the page being left onto backStack. Programmatic jumps
     * (back navigation, direct launches) set it false so that they add no entry, and
     * onPageSelected then sets it true again.
     */
    private boolean recordHistory;
    /**
     * Folder mode last applied to the files tab icon by updateFolderMode; -1 means none. Both
     * files launch paths use it as the default mode when no mode is requested.
     */
    private int forcedFolderMode = -1;
    /**
     * Element whose files were opened last; reused as the target when the files tab is opened
     * again without a chosen element.
     */
    private Element lastFolderElement = null;
    private ItemEnabledCheck optionCheck;
    /**
     * Owner key passed to every BadgeAnimator.updateTarget call made by the header and the tab
     * badges.
     */
    private Object badgeOwner;
    /**
     * Auto-refresh timer state. Only setAutoRefresh and its runnable read or change these four
     * fields.
     */
    Runnable               refreshRunnable = null;
    boolean                refreshActive   = true;
    boolean refreshScheduled   = false;
    int refreshTarget      = 0;
    /**
     * Whether the feed tab exists; refreshAll recomputes it from element.hasForum() and rebuilds
     * the tabs when it changes.
     */
    private boolean           feedEnabled;
    private boolean           publicFilesEnabled;
    /**
     * Set after the first setupMoreButton call, so the button is styled and wired only once while
     * its visibility is updated on every call.
     */
    private boolean           moreButtonSetUp = false;

    /**
     * Only stores references and builds nothing. Tabs come from setupTabs and header views from
     * setHeaderViews, and refreshAll stays inactive until setReady(true).
     */
    public OneElementTabsController(BaseActivity activity_, TabHost tabHost_, Element element_, String elementKey, int containerId,
                                    LinearLayout tabsContainer, HorizontalScrollView tabsScroll,
                                    LinearLayout moreButtonLayout, TextView moreButton,
                                    View.OnClickListener clickListener,
                                    FragmentManagerProvider fragmentManagerProvider_,
                                    WidthProvider widthProvider_,
                                    StateCheck feedCondition_,
                                    ItemEnabledCheck optionCheck_,
                                    StateCheck markAllCondition_,
                                    StateCheck messagesCondition_,
                                    StateCheck marksCondition_,
                                    StateCheck infoCondition_,
                                    Object badgeOwner_,
                                    ViewPager2 pager_, TabLayout tabLayout_,
                                    int initialTab_, HashMap<Integer,FeedRequest.FeedRequestParams> tabStates_,
                                    ArrayList<String> allTabIds_,
                                    ArrayList<String> enabledTabIds_,
                                    String historyKey_,
                                    boolean publicFilesEnabled_,
                                    boolean feedEnabled_,
                                    LinearLayout searchBar,
                                    EditText searchInput,
                                    LinearLayout searchExtra) {
        this.activity             = activity_;
        this.tabHost              = tabHost_;
        this.element              = element_;
        this.elementKey           = elementKey;
        this.fragmentContainerId  = containerId;
        this.tabsContainer        = tabsContainer;
        this.tabsScroll           = tabsScroll;
        this.moreButtonLayout     = moreButtonLayout;
        this.moreButton           = moreButton;
        this.clickListener        = clickListener;
        this.fragmentManagerProvider = fragmentManagerProvider_;
        this.widthProvider        = widthProvider_;
        this.feedCondition        = feedCondition_;
        this.optionCheck          = optionCheck_;
        this.markAllCondition     = markAllCondition_;
        this.messagesCondition    = messagesCondition_;
        this.marksCondition       = marksCondition_;
        this.infoCondition        = infoCondition_;
        this.initialized          = false;
        this.badgeOwner           = badgeOwner_;
        this.tabPager             = pager_;
        this.tabLayout            = tabLayout_;
        this.initialTabIndex      = initialTab_;
        this.tabStates            = tabStates_;
        this.allTabIds            = allTabIds_;
        this.enabledTabIds        = enabledTabIds_;
        this.historyKey           = historyKey_;
        this.publicFilesEnabled   = publicFilesEnabled_;
        this.feedEnabled          = feedEnabled_;
        this.searchBar            = searchBar;
        this.searchInput          = searchInput;
        this.searchExtra          = searchExtra;
    }

    /**
     * Adds a fully opaque TabHost tab; addTabIcon with false gives the faded variant.
     */
    private         void                     addTab                        (String tag, String icon_name)  { addTabIcon(tag, icon_name, true);                  }
    /**
     * Elements of type 2 count as users; code here casts such elements to Contact and relies on
     * that.
     */
    public static   boolean                  isUserElement                 (Element elem)                  { return elem!=null && elem.getType()==2;     }

    /**
     * Builds a TabHost tab whose indicator shows only an icon. The tag is also recorded in tabTags
     * so that later lookups by caption find the tab's index.
     */
    private void addTabIcon(String tag, String icon_name, boolean opaque) {
        if (tabHost!=null) {
            TabHost.TabSpec spec     = tabHost.newTabSpec(tag);

            // mutate() on a fresh copy from the constant state gives this tab its own drawable, so
            // later changes to it do not reach other users of the same resource.
            Drawable        icon     = ResourceUtils.getDrawable(icon_name).getConstantState().newDrawable().mutate();

            View tab_indicator   = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator,
                    null, false);
            View textView        = tab_indicator.findViewById(R.id.tabIndicatorText);

            // The text part of the indicator layout is hidden, so the icon alone identifies the
            // tab.
            if (textView!=null)
                textView.setVisibility(View.GONE);

            ImageView imgView = (ImageView) tab_indicator.findViewById(R.id.tabIndicatorImg);
            // The icon is half the tab size in each direction; for example, a 120x80 tab gets a
            // 60x40 icon.
            ResourceUtils.setSize(imgView,
                    (int) (0.5f * (float) ResourceUtils.getTabSize().width),
                    (int) (0.5f * (float) ResourceUtils.getTabSize().height));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            // A tab added with opaque false shows its icon at 30% alpha, so it reads as inactive.
            imgView.setAlpha(opaque ? 1.0f : 0.3f);
            imgView.setImageDrawable(icon);

            spec.setIndicator(tab_indicator);
            spec.setContent(android.R.id.tabcontent);

            tabHost.addTab(spec);

            // Adding the tag right after tabHost.addTab keeps tabTags indexes aligned with the
            // TabWidget children that getTabView reads.
            tabTags.add(tag);

            int  num_tabs = tabHost.getTabWidget().getTabCount();

            // The child at count-1 is the tab just added, so the background and enabled state
            // apply only to it.
            tabHost.getTabWidget().getChildAt(num_tabs-1).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(num_tabs-1).setEnabled(true);
        }
        else
            Logger.warn("OERC", elementKey + "addTab !!! no tab host !!!");
    }

    /**
     * Fills and sizes the header icons and returns the size they were scaled to: the larger of the
     * passed maximums and the measured icon. It also shows or hides the draft overlay, alarm and
     * typing indicators. updateHeader passes extraIconView as typingView, statusView as iconView,
     * onlineView as draftView and statusIconView as alarmView, so read the names here as roles.
     */
    public static Point measureHeaderIcons(Element            elem,
                                           ImageView         typingView, ImageView iconView,
                                           ImageView         draftView, ImageView avatarView,
                                           ImageView         alarmView,
                                           int maxWidth_, int maxHeight_, Object badgeOwner_) {
        boolean isUser      = isUserElement(elem);
        // The draft overlay is only for users whose contact holds a draft; in every other case
        // draftView is hidden.
        boolean do_extras   = isUser && ((Contact) elem).hasDraft();

        if (!isUser)
            typingView.setVisibility(View.GONE);

        // Users show their avatar spec; other elements show their icon path, both turned into a
        // drawable by ResourceUtils.
        Drawable avatar     = ResourceUtils.getDrawable(
                (isUser ? ((Contact) elem).getAvatarSpec()
                        : elem.getIconPath()).toString()
        );

        iconView.setImageDrawable(avatar);
        iconView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (do_extras) {
            draftView.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            draftView.setVisibility(View.VISIBLE);
        }
        else draftView.setVisibility(View.GONE);

        // The measured size of the main icon can raise the maximums passed in, which are the
        // avatar size when called from updateHeader.
        int h = iconView.getMeasuredHeight();

        int w = iconView.getMeasuredWidth();

        // Example: maximums of 48x48 and an icon measured at 64x40 give 64x48, and avatar, icon
        // and draft overlay are all resized to that.
        if (h>maxHeight_)
            maxHeight_ = h;

        if (w>maxWidth_)
            maxWidth_  = w;

        // A zero in either dimension makes the product zero, so nothing is resized from an
        // unmeasured view.
        if (maxWidth_*maxHeight_ != 0) {
            ResourceUtils.resizeImage(avatarView, maxWidth_, maxHeight_);
            ResourceUtils.resizeImage(iconView,   maxWidth_, maxHeight_);
            ResourceUtils.resizeImage(draftView,  maxWidth_, maxHeight_);
        }

        iconView.setVisibility(View.VISIBLE);

        // h now holds the element's alarm count for the argument 3; a positive count shows the
        // alarm indicator.
        h = elem.getAlarmCount(3);

        if (h>0) {
            // The BadgeAnimator result drives the view. A negative result leaves it alone. Zero
            // makes it visible and starts the alarm. A positive result first sets the clock image
            // at one third of the icon size.
            h = BadgeAnimator.updateTarget(0x6F, alarmView, true,
                                             "oneElementAppBarAlarm", badgeOwner_);

            if (h>=0) {
                if (h>0) {
                    alarmView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
                    w = (int) ResourceUtils.scaledIconSize(0.33333334f, false);
                    h = (int) ResourceUtils.scaledIconSize(0.33333334f, true);
                    if (w*h != 0)
                        ResourceUtils.resizeImage(alarmView, w, h);
                }
                BaseActivity.startAlarm(alarmView);

                alarmView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // On hiding, a zero result returns the view to no rotation around its top-left corner
            // before it is hidden.
            if (0 == BadgeAnimator.updateTarget(0x6F, alarmView, false,
                                               "oneElementAppBarAlarm", badgeOwner_)) {
                alarmView.setPivotX(0);
                alarmView.setPivotY(0);
                alarmView.setRotation(0);
            }
            alarmView.setVisibility(View.GONE);
        }

        // The typing indicator follows the same pattern, but only a positive result sets its image
        // and makes it visible; zero leaves the visibility as it was.
        if (isUser && ((Contact) elem).isTyping()) {
            h = BadgeAnimator.updateTarget(0xde, typingView, true,
                                               "oneElementAppBarTyping", badgeOwner_);
            if (h >= 0) {
                if (h > 0) {
                    typingView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_pencil"));
                    w = (int) ResourceUtils.scaledIconSize(0.33333334f, false);
                    h = (int) ResourceUtils.scaledIconSize(0.33333334f, true);
                    if (w*h != 0)
                        ResourceUtils.resizeImage(typingView, w, h);

                    typingView.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // When not typing, a zero result clears the horizontal offset before the view is
            // hidden.
            if (0 == BadgeAnimator.updateTarget(0xde, typingView, false,
                                               "oneElementAppBarTyping", badgeOwner_)) {
                typingView.setTranslationX(0);
            }
            typingView.setVisibility(View.GONE);
        }

        // x is used by updateHeader as the width of the header info area.
        return new Point(maxWidth_, maxHeight_);
    }

    /**
     * True when the element is a Contact, whoever it is; the code compares its id with
     * Accounts.getCurrentUserId() to tell the own profile from others.
     */
    private boolean        isCurrentUser  ()              { return element != null && element instanceof Contact;        }

    /**
     * Missing check means disabled, so the menu codes routed here report false.
     */
    private boolean        checkOption    (int menu_id)   { return optionCheck !=null && optionCheck.isItemEnabled(menu_id);   }

    /**
     * Starts or stops the timer that refreshes a user's status line. Enabling creates the runnable
     * once and schedules it for the time getTimerRange derives from cmp_minute. Disabling cancels
     * it and resets every timer field. updateHeader calls this on every refresh, and clearState
     * and releaseState call it with false.
     */
    private void setAutoRefresh(boolean status, int cmp_minute)
    {
        refreshActive       = status;

        if (refreshActive) {
            if (refreshRunnable==null) {
                refreshScheduled = false;

                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A run that was already queued can arrive after auto-refresh was turned
                        // off; the flag check turns it into a no-op.
                        if (!refreshActive)
                            return;

                        if (null!=element) {
                            // Clearing refreshScheduled lets the next updateHeader schedule again
                            // even for the same target.
                            refreshScheduled = false;

                            DelayedRunner.sendMessage(9, 0, 1, element);
                        }
                    }
                };
            }

            // Avoids scheduling again on each refreshAll while a run for the same target is
            // pending. Example: three refreshes in a row with cmp_minute 30 schedule once; a
            // change to 45 schedules again. A zero cmp_minute never schedules.
            if (cmp_minute!=0 && (!refreshScheduled || cmp_minute!=refreshTarget)) {
                Point p = getTimerRange(cmp_minute);

                int start_time = p.x;
                int end_time   = p.y;

                refreshScheduled = true;
                refreshTarget    = cmp_minute;

                MessageSender.schedule(refreshRunnable, end_time, start_time);
            }
        }
        else {
            // Cancelling before dropping the reference ensures no pending run survives the
            // switch-off.
            if (refreshRunnable!=null)
                MessageSender.cancel(refreshRunnable);

            refreshRunnable  = null;
            refreshScheduled = false;
            refreshTarget    = 0;
        }
    }

    /**
     * Builds the header subtitle. A null element gives an empty line, and so does a user whose
     * presence is unknown while the account is offline. Other users give their own status line.
     * Non-user elements give their description with minute 0, and setAutoRefresh never schedules
     * for 0.
     */
    public static Contact.StatusLine getUserTitle(Element elem)
    {
        if (elem==null)
            return new Contact.StatusLine("", 0);

        if (isUserElement(elem)) {
            Contact          c = (Contact)    elem;
            Contact.Presence p = c.presence;
            boolean nopresence = p == null || p.isUnknown();

            if (nopresence && !Accounts.isOnline())
                return new Contact.StatusLine("", 0);

            return c.getStatusLine();
        }

        return new Contact.StatusLine(ElementNames.describe(elem, null, "").text, 0);
    }

    /**
     * Users show their own name; other elements show the title from ElementNames. Null gives an
     * empty string.
     */
    public static String getElementName(Element elem) {
        if (elem==null)
            return "";

        return isUserElement(elem) ? elem.getName()
                : ElementNames.getTitle(elem);
    }

    private int getScreenWidth() {

        if (null!=widthProvider)
            return widthProvider.getWidth();

        return activity.getScreenSize().x;
    }

    /**
     * Returns (now, end) in epoch seconds, where end is one second after the next moment whose
     * seconds-within-minute equal cmp_minute mod 60. Example: now mod 60 is 50 and cmp_minute is
     * 10, so end is now+21. Equal values wait a full 60 seconds, giving now+61. Zero or negative
     * gives now+1.
     */
    private Point getTimerRange(int cmp_minute)
    {
        int current_time = (int) (System.currentTimeMillis()/1000);

        if (cmp_minute<=0)
            return new Point(current_time, current_time+1);

        int k = current_time % 60;
        int j = cmp_minute   % 60;
        int end_time;
        int start_time;

        // j greater than k means the target second is still ahead in this minute; otherwise adding
        // 60 moves it into the next minute.
        if (j>k)
            end_time = j - k;
        else
            end_time = (j-k) + 60;

        start_time = current_time;
        end_time   = current_time + end_time + 1;

        return new Point(start_time, end_time);
    }

    /**
     * Builds one entry of the files menu, or null when the mode does not apply. Modes: 0 files
     * shared with another user, 1 that user's files, 2 that user's department, 3 the own
     * department, 4 the root element (community or organization), 5 the own files. The entry's
     * element is the target folder owner. Only mode 0 gets the shared-files icon.
     */
    public static FileMenuItems.FileMenuEntry buildFileItem(int mode, Contact currentUser) {
        Element   element = currentUser;
        String    rc       = "";
        boolean   make_pf  = false;

        switch(mode) {
            case 0:
                // Modes 0 and 1 need a user other than the signed-in one; otherwise element is
                // cleared and the caption stays empty.
                if (null!=currentUser && currentUser.getId()!= Accounts.getCurrentUserId()) {
                    rc = String.format("Общие файлы с \"%s\"", getElementName(currentUser));
                    make_pf = true;
                    break;
                }
                element = null;
                break;
            case 1:
                if (null!=currentUser && currentUser.getId()!= Accounts.getCurrentUserId()) {
                    rc = String.format("Файлы \"%s\"", getElementName(currentUser));
                    break;
                }
                element = null;
                break;
            case 2:
                // The assignment inside the condition turns element into the user's section; when
                // any check fails, element is cleared again.
                if (null!=currentUser && currentUser.getId()!= Accounts.getCurrentUserId() && (element = currentUser.section)!=null
                        && BaseActivity.canOpenFiles(element.getId(), element.getType())) {
                    rc = String.format("Файлы отдела \"%s\"", element.getName());
                    break;
                }
                element = null;
                break;
            case 3: {
                Contact myContact = Accounts.myContact();

                // Mode 3 ignores currentUser and uses the signed-in user's own section, with the
                // same file-access check.
                if (myContact!=null && (element = myContact.section)!=null && BaseActivity.canOpenFiles(element.getId(), element.getType())) {
                    rc = String.format("Файлы отдела \"%s\"", element.getName());
                    break;
                }

                element = null;
                break;
            }
            case 4:
                // Mode 4 uses the current root element; the caption says community or organization
                // depending on AccountType.
                if ((element = ElementKind.getCurrent())!=null) {

                    String folder  =(AccountType.isCommunity() || AccountType.isOpenCommunity())
                            ? "сообщества"
                            : "организации";

                    rc = String.format("Файлы %s \"%s\"", folder, element.getName());
                }
                break;
            case 5:
                element = Accounts.myContact();
                if (element != null)
                    rc = "Мои файлы";
                break;
            default:
                element = null;
                break;
        }

        // An empty caption is the "not applicable" signal for every mode, so callers only test for
        // null.
        if (rc.length()==0) {
            return null;
        }

        String icon;

        // Icon specs join layers with ';'; the empty base scaled by 2 comes first, then the yellow
        // files icon.
        String base = "$user_image;@drawable;vmg_empty_scale=2f;";

        if (make_pf)
            icon = base + "vmg_public_files_common_icon_yellow";
        else
            icon = base + "vmg_public_files_icon_yellow";

        FileMenuItems.FileMenuEntry menu_item
                = new FileMenuItems.FileMenuEntry(rc, mode, false, icon);

        menu_item.element = element;

        return menu_item;
    }

    /**
     * Builds the layered icon spec of the marks tab: an empty base, a checkmark at bottom right, a
     * star at top left (enabled variant when favorite), a clock at bottom left only when alarm is
     * zero or negative, and a flag at top left. Example: (true, -1, 0) yields the enabled star,
     * the empty clock and the plain tabs flag.
     */
    public static String buildBadgeSpec(boolean favorite, int alarm, int tabflag)
    {
        // %s formats the boxed floats through Float.toString, so the decimal point stays a dot in
        // every locale, giving for example 0.64f.
        StringBuilder spec = new StringBuilder(
                String.format(

                        "$user_image;"
                                + "@drawable;vmg_empty" +
                                "_scaleXY=%sf|%sf"
                        , 0.64f, 1.0f));


        spec.append(";");
        spec.append(String.format(

                "@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR",
                1.55f, 0.9919999f)

        );

        spec.append(";");

        // %% yields a literal percent sign, so offsets read like "offsetx=110%" in the spec.
        spec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%",

                "vmg_marks_favorite_star" + (favorite ? "_enabled" : ""),
                3.2f,2.048f)

        );

        // alarm 0 draws the colored clock and a negative alarm draws the empty one; a positive
        // alarm adds no clock here, and invalidateMarksTab shows its separate alarm icon instead.
        boolean have_alarm = alarm>= 0;

        if (alarm <= 0) {
            String icon = have_alarm ? "vmg_clock_color"
                    : "vmg_clock_empty";

            spec.append(";");
            spec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", icon, 3.0f, 1.92f));
        }

        spec.append(";");

        // A positive tab flag picks its own flag icon; zero or a negative value uses the plain
        // tabs flag.
        spec.append(
                String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%",

                        (tabflag > 0
                                ? ResourceText.getFlagIcon(tabflag, false)
                                : "vmg_tabs_flag"), 4.0f, 2.56f));

        return spec.toString();

    }

    /**
     * Maps a caption to a tab tag. A tag matches if it equals the name, or if the name is that tag
     * followed by elementKey, which is the form of non-pager fragment tags. Example: tags ["Info"]
     * and elementKey "42": "Info42" gives "Info", "Info7" gives "". Null, empty or unmatched input
     * gives "".
     */
    private String findTabByName(String tab_name)
    {
        if (tab_name!=null && 0 < tab_name.length()) {
            for (int i = 0; i < tabTags.size(); ++i) {
                String tag   = tabTags.get(i);
                boolean found = tab_name.equals(tag);

                if (!found && tab_name.startsWith(tag)) {
                    String id = tab_name.substring(tag.length());
                    found = id.equals(elementKey);
                }
                if (found)
                    return tag;
            }
        }
        return "";
    }

    /**
     * Returns the indicator view at idx from the TabStripController or from the TabHost widget. A
     * missing controller or host gives null, and any exception from the widget also yields null.
     */
    private View getTabView(int idx) {
        if (useTabsController) {
            if (tabsController == null)
                return null;
            return tabsController.getTabView(idx);
        }

        if (tabHost == null)
            return null;
        View tab = null;

        try {
            tab = tabHost.getTabWidget().getChildAt(idx);
        } catch (Exception ignored) {
        }

        return tab;
    }

    /**
     * Calls onReady on the current page's fragment when it is a BaseFragment; onPageSelected calls
     * this after each page change.
     */
    public void refreshFragment() {
        Fragment f = getCurrentFragment();
        if (f!=null) {
            if (f instanceof BaseFragment) {
                ((BaseFragment) f).onReady();
            }
        }
    }

    /**
     * Redraws the info tab icon: the base info image, plus a live marker at top right for live
     * users, plus a green plus at bottom right for users not in contacts or for groups whose
     * service is not added. The tab is found by id in pager mode and by caption in tabTags
     * otherwise.
     */
    private void invalidateInfoTab() {
        View infoTab = null;

        if (usePager) {
            if (tabLayout != null) {
                // An absent "info_tab" gives -1, and getTabAt returns null for an out-of-range
                // index, so nothing is drawn.
                int i = allTabIds.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null)
                    infoTab = tab.getCustomView();
            }
        } else {
            if (tabHost != null) {
                int strId;
                boolean isUser = isUserElement(element);
                strId = isUser ? R.string.action_other_user_info :
                        R.string.action_element_info;
                int i = tabTags.indexOf(activity.getResources().getString(strId));
                infoTab = getTabView(i);
            } else {
                Logger.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
            }
        }

        if (infoTab!=null) {
            RelativeLayout tabWithNumberLayout = (RelativeLayout) infoTab.findViewById(R.id.tabWithNumberLayout);
            if (tabWithNumberLayout!=null) {

                ImageView indicatorImg = (ImageView) infoTab.findViewById(R.id.tabWithNumberIndicatorImg);

                ViewUtils.dpToPx(5.0f, activity);

                int tabHeight = ResourceUtils.getTabSize().height;

                if (indicatorImg != null) {
                    float scale_x = 1.32f;
                    float scale_y = 1.1f;

                    // String.valueOf keeps the float's own text, giving "scaleXY=1.32f|1.1f" here.
                    String scalexy_magic = String.format("scaleXY=%sf|%sf", String.valueOf(scale_x), String.valueOf(scale_y));

                    StringBuilder spec = new StringBuilder(
                            String.format(

                                    "$user_image;"
                                            + "@drawable;vmg_empty_scaleXY=%sf|1f;"
                                            + "vmg_new_info*%s",

                                    String.valueOf(0.8333333f), scalexy_magic
                            )
                    );

                    // Only users and groups get overlays; any other element shows the base icon
                    // alone.
                    if (isUserElement(element)) {
                        Contact c = (Contact) element;
                        if (c != null) {
                            String live   = "vmg_live";
                            String plus   = "vmg_greeen_plus";

                            float scale_plus = 2.4f;

                            if (c.isLive()) {
                                spec.append(";");
                                spec.append(String.format("%s*scaleXY=%sf|2f*ALIGN=TR", live, String.valueOf(scale_plus)));
                            }
                            if (!c.isInContacts()) {
                                spec.append(";");
                                spec.append(String.format("%s*scaleXY=%sf|2f*ALIGN=BR", plus, String.valueOf(scale_plus)));
                            }
                        }
                    }
                    else if (ElementKind.isGroup(element.getType(), element.getId()) && !ServiceCheck.isAdded(element)) {
                        String plus = "vmg_greeen_plus";

                        float scale_plus = 2.4f;
                        spec.append(";");
                        spec.append(String.format("%s*scaleXY=%sf|2f*ALIGN=BR", plus, String.valueOf(scale_plus)));
                    }

                    // The indicator is 60% of the tab width and 50% of its height; for example, a
                    // 200x100 tab gives 120x50.
                    ResourceUtils.setSize(indicatorImg,
                            (int) (ResourceUtils.getTabSize().width * 0.5f * 1.2f),
                            (int) (tabHeight * 0.5f * 1.0f));
                    indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    indicatorImg.setImageDrawable(ResourceUtils.getDrawable(spec.toString()));
                }
            }
        }
    }

    /**
     * Has no body; refreshAll calls it between the forum badge update and the marks badge update.
     */
    private void               onPreRefresh()
    {
    }

    /**
     * Colors each tab's background: only the tab whose id matches the selected page's id gets the
     * selected color, and all others get the primary color. It reads allTabIds by tab index, so it
     * relies on setupTabs creating exactly one tab per id in that list.
     */
    private void updateTabColors() {
        if (tabPager == null || tabLayout == null)
            return;

        final int count = tabLayout.getTabCount();
        int selected = tabPager.getCurrentItem();
        // The pager position indexes enabledTabIds, not allTabIds, so the id is compared rather
        // than the position.
        final String selectedName = enabledTabIds.get(selected);

        for (int i = 0; i < count; i++) {
            final String name = allTabIds.get(i);
            final boolean active = name.equals(selectedName);

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;

            View v = tab.getCustomView();

            if (v != null) {
                boolean enabled = enabledTabIds.contains(name);
                int cId = R.color.colorPrimary;

                int aId = active ? R.color.colorTabSelected : R.color.colorPrimary;

                int colorResId;

                // A tab without a page never shows the selected color, even if its id matched.
                if (enabled) {
                    colorResId = aId;
                } else {
                    colorResId = cId;
                }

                v.setBackgroundColor(ResourceUtils.getColor(activity, colorResId));
            }
        }
    }

    /**
     * Wires a tab's custom view to a click handler. Tabs without a page get no listener. A normal
     * tab switches the pager to its page. The files tab of a contact profile opens that page on
     * the first tap. Once open, a further tap shows a popup of folder choices built from
     * buildFileItem, anchored below the tab.
     */
    private void bindTabClick(String tabId, TabLayout.Tab tab) {
        View view = tab.getCustomView();
        if (view == null) return;

        if (tabId == null || enabledTabIds == null || !enabledTabIds.contains(tabId)) {
            view.setOnClickListener(null);
            return;
        }

        boolean isFilesTab = publicFilesEnabled && isCurrentUser() &&
                tabId.equals("public_files_tab");

        if (!isFilesTab) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page index is looked up at click time, so it follows later changes to
                    // enabledTabIds, such as refreshAll adding or removing "feed_tab".
                    int idx = enabledTabIds.indexOf(tabId);
                    if (idx < 0) return;
                    try {
                        tabPager.setCurrentItem(idx);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the files feature off, the files tab ignores clicks.
                if (!AppFeatures.isFilesEnabled())
                    return;

                final String    tab_name       = StringUtils.getString(activity, R.string.action_public_files_with_user);
                Contact         currentUser    = isCurrentUser() ? (Contact) element : null;
                boolean         have_user      = currentUser != null;
                boolean         user_enterprise= have_user && currentUser.getId() == Accounts.getCurrentUserId();

                String          current_tab_id       = getCurrentTabId();

                // While another tab is shown, the tap just opens the files page, keeping the last
                // folder choice.
                if (tabPager!=null && current_tab_id!=null && !current_tab_id.equals("public_files_tab")) {

                    HashMap<String, String> options = new HashMap<>();

                    int folderMode  = forcedFolderMode;
                    if (folderMode < 0)
                        folderMode = user_enterprise ? 7 : 2;
                    Element useElement   = lastFolderElement != null ? lastFolderElement : element;
                    String  infoValue    = Element.toSavedString(useElement);

                    options.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                    options.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", infoValue);

                    updateFolderMode(folderMode);

                    lastFolderElement = useElement;

                    launchFragment(tab_name, options, false);

                    return;
                }

                // The folder popup is only built for user profiles.
                if (!have_user)
                    return;

                // Any earlier popup is closed before a new one is built, so at most one exists.
                BaseActivity.dismissPopup(popupWindow);

                popupWindow = null;

                ScrollView menu_scroll = new ScrollView(activity);

                menu_scroll.setScrollbarFadingEnabled(false);
                menu_scroll.setFillViewport(true);

                LinearLayout content = new LinearLayout(activity);

                content.setOrientation(LinearLayout.VERTICAL);

                // Shared by all popup entries. The entry's mode maps to folder mode plus two (0→2
                // ... 5→7); the listener then sets the tab icon, remembers the target element and
                // opens the files tab, which is already current, so launchFragment calls
                // openFolder on the existing page.
                View.OnClickListener click_listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View itemView) {
                        if (itemView != null) {
                            Object tag = itemView.getTag();

                            if (tag != null && (tag instanceof FileMenuItems.FileMenuEntry)) {
                                FileMenuItems.FileMenuEntry menu_item = (FileMenuItems.FileMenuEntry) tag;

                                int new_folder_mode    = -1;

                                Element target_element = menu_item.element;

                                switch (menu_item.mode) {
                                    case 0:
                                        new_folder_mode = 2;
                                        break;
                                    case 1:
                                        new_folder_mode = 3;
                                        break;
                                    case 2:
                                        new_folder_mode = 4;
                                        break;
                                    case 3:
                                        new_folder_mode = 5;
                                        break;
                                    case 4:
                                        new_folder_mode = 6;
                                        break;
                                    case 5:
                                        new_folder_mode = 7;
                                        break;
                                }
                                if (new_folder_mode >= 0) {
                                    HashMap<String, String> options = new HashMap<>();

                                    options.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(new_folder_mode));

                                    // Without a target element, the files page chooses its own
                                    // from lastFolderElement or the profile element.
                                    if (target_element != null)
                                        options.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toSavedString(target_element));

                                    updateFolderMode(new_folder_mode);

                                    lastFolderElement = target_element;

                                    launchFragment(tab_name, options, false);
                                }
                            }
                        }
                        // The popup closes after any tap, even one on a view without a menu entry
                        // tag.
                        popupWindow.dismiss();
                    }
                };

                // Each measureMenuItem call both adds the entry to content and returns its width;
                // the popup takes the width of the widest entry.
                int menu_item_w      = 0;

                boolean my_files_added = false;

                FileMenuItems.FileMenuEntry menu_item;

                // own files go first when the profile is the current user's one
                if (user_enterprise && (menu_item = buildFileItem(5, currentUser)) != null) {
                    // A negative measured width is clamped to 0 so later comparisons start from
                    // zero.
                    menu_item_w = measureMenuItem(activity, content, menu_item, click_listener);

                    if (menu_item_w <= 0)
                        menu_item_w = 0;

                    my_files_added = true;
                }

                menu_item = buildFileItem(0, currentUser);

                if (menu_item!=null) {
                    int w = measureMenuItem(activity, content, menu_item, click_listener);

                    if (w>menu_item_w)
                        menu_item_w = w;
                }

                menu_item = buildFileItem(1, currentUser);

                if (menu_item!=null) {
                    int w = measureMenuItem(activity, content, menu_item, click_listener);

                    if (w>menu_item_w)
                        menu_item_w = w;
                }

                // Remembers the user's department so the own department is not listed twice.
                Element last_element = null;

                menu_item = buildFileItem(2, currentUser);

                if (menu_item!=null) {
                    last_element = menu_item.element;

                    int w = measureMenuItem(activity, content, menu_item, click_listener);

                    if (w>menu_item_w)
                        menu_item_w = w;
                }

                menu_item = buildFileItem(3, currentUser);

                // Mode 3 is skipped when it names the same section as mode 2; for example, two
                // users in one department give one department entry.
                if (menu_item!=null && (last_element==null || !last_element.equals(menu_item.element))) {
                    int w = measureMenuItem(activity, content, menu_item, click_listener);

                    if (w>menu_item_w)
                        menu_item_w = w;
                }

                menu_item = buildFileItem(4, currentUser);

                if (menu_item!=null) {
                    int w = measureMenuItem(activity, content, menu_item, click_listener);

                    if (w>menu_item_w)
                        menu_item_w = w;
                }

                // The own files entry comes last unless it was already put first for the own
                // profile.
                if (!my_files_added) {
                    menu_item = buildFileItem(5, currentUser);

                    if (menu_item!=null) {
                        int w = measureMenuItem(activity, content, menu_item, click_listener);

                        if (w>menu_item_w)
                            menu_item_w = w;
                    }
                }

                // Scroll view and content get the measured entry width, so every entry lines up to
                // the widest one.
                menu_scroll.setLayoutParams(new LinearLayout.LayoutParams(menu_item_w, ViewGroup.LayoutParams.WRAP_CONTENT));

                content.setLayoutParams(new LinearLayoutCompat.LayoutParams(menu_item_w, ViewGroup.LayoutParams.MATCH_PARENT));

                menu_scroll.addView(content);

                popupWindow = new PopupWindow(activity);

                popupWindow.setContentView(menu_scroll);
                popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity,
                        R.color.colorPrimary));
                popupWindow.setWidth (menu_item_w>0 ? menu_item_w : ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setClippingEnabled(false);
                // Clearing the field on dismiss lets the next tap build a fresh popup.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });

                menu_scroll.forceLayout();

                Rect viewRect = new Rect();

                view.getGlobalVisibleRect(viewRect);

                // The popup's right edge lines up with the tab's right edge, clamped at the
                // screen's left edge. Example: a tab ending at x=700 with a popup 300 wide gives
                // x=400; a tab ending at 200 gives -100, clamped to 0.
                int x        = viewRect.right - menu_item_w;

                if (x < 0)
                    x = 0;

                int y        = viewRect.bottom;

                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, x, y);
            }
        });
    }

    /**
     * Creates the view for one files menu entry, adds it to the container and returns its measured
     * width. It returns 0 and adds nothing when the container, the entry or the created view is
     * null.
     */
    public static int measureMenuItem(Context            context_,
                                      LinearLayout       menuContainer_,
                                      FileMenuItems.FileMenuEntry menuItem_,
                                      View.OnClickListener     clickListener_) {
        if (menuContainer_ == null || menuItem_ == null) return 0;

        View item_view = FileMenuItems.createView(context_, menuItem_, clickListener_);

        if (item_view == null) return 0;

        menuContainer_.addView(item_view);
        item_view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                          ViewGroup.LayoutParams.WRAP_CONTENT);
        return item_view.getMeasuredWidth();
    }

    /**
     * A null element is never a group; otherwise ElementKind decides from type and id.
     */
    public boolean        isGroup               ()           { return element == null ? false : ElementKind.isGroup(element.getType(), element.getId());           }

    /**
     * Reports whether an option action applies now; paired codes share one rule. 10007 needs
     * another user's profile with the messages or info tab shown. 10016 needs another user and
     * 10017 the own profile, both with files on. 10022 and 10033 always apply. Unknown codes give
     * false.
     */
    public boolean        canHandleAction       (int action){
        switch (action) {
            case 10007: {
                if (!isCurrentUser())
                    return false;
                if (element != null && element.getId() != Accounts.getCurrentUserId())
                    return isMessagesSelected() || isInfoSelected();
                return false;
            }
            case 10010:
            case 10023: return isFeedSelected();
            case 10011:
            case 10024: return isFeedSelected();
            case 10012:
            case 10025: return canMarkAllRead();
            case 10013:
            case 10026: return isMarksSelected();
            case 10014:
            case 10027: return checkOption(action);
            case 10015:
            case 10028: return checkOption(action);
            case 10016: return isCurrentUser() && element.getId() != Accounts.getCurrentUserId() && publicFilesEnabled;
            case 10017: return isCurrentUser() && element.getId() == Accounts.getCurrentUserId() && publicFilesEnabled;
            case 10018:
            case 10030: return checkOption(action);
            case 10019:
            case 10031: return checkOption(action);
            case 10020: return isCurrentUser() && element != null && element.getId() != Accounts.getCurrentUserId();
            case 10021: return isCurrentUser() && element != null && element.getId() != Accounts.getCurrentUserId();
            case 10022:
            case 10033: return true;
            case 10029: return element != null && BaseActivity.canOpenFiles(element.getId(), element.getType());
        }

        return false;
    }

    /**
     * Opens the screen part named by a localized caption. In pager mode it maps the caption to a
     * tab id, prepares page parameters and switches the pager. Otherwise it shows or creates a
     * fragment in the container through a FragmentManager transaction. fragment_options become
     * string arguments. isDirectCall keeps the switch out of page history and picks the back stack
     * entry name.
     */
    public synchronized void launchFragment(String tab_name, HashMap<String, String> fragment_options, boolean isDirectCall) {
        if (element == null) {
            Logger.warn("OERC", elementKey + "launchFragment !!!element==null!!!");
            return;
        }

        // The caption is compared with different string resources for users and for other
        // elements, so the same caption can map differently for each kind.
        boolean isUser = isUserElement(element);

        int user_id = element.getId();
        int obj_id = element.getType();

        // The user's reminders have no page in the pager: they open over it, in the fragment container.
        if (usePager && !(isUser && tab_name.equals(StringUtils.getString(activity, R.string.action_reminders_with_user)))) {
            // Remains null for a caption with no page, or for a feed caption while the feed is
            // off; the method then returns without switching.
            String targetTabId = null;
            if (isUser) {
                if (tab_name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                    targetTabId = "messages_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                    if (feedEnabled)
                        targetTabId = "feed_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                    targetTabId = "public_files_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                    targetTabId = "marks_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                    targetTabId = "info_tab";
                }
            } else {
                if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                    if (feedEnabled)
                        targetTabId = "feed_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                    targetTabId = "public_files_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                    targetTabId = "marks_tab";
                } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                    targetTabId = "info_tab";
                }
            }

            if (targetTabId != null) {
                // A page shown over the pager (the user's reminders) closes when a tab is chosen.
                androidx.fragment.app.FragmentManager shownOver = getFragmentManager();
                // Popping the container's back stack closes whatever page sits over the pager
                // before it moves.
                if (shownOver != null && shownOver.getBackStackEntryCount() > 0)
                    shownOver.popBackStack();
                if (tabPager != null && pagerAdapter != null) {
                    Bundle      args      = new Bundle();
                    // Every page gets the element id as "bundle_param_element", formatted from
                    // type and id.
                    BundleUtils.putString(args, "bundle_param_element", Element.formatElementId(obj_id, user_id));
                    if (fragment_options != null) {
                        for (Map.Entry<String, String> e : fragment_options.entrySet())
                            BundleUtils.putString(args, e.getKey(), e.getValue());
                    }
                    FeedRequest.FeedRequestParams params = createTabState(targetTabId, args);

                    // Non-files tabs end with folder mode -1 and no folder element, which only
                    // matters to the files page's openFolder.
                    int       folder_mode    = 1;
                    Element lastElement  = null;

                    if (publicFilesEnabled && targetTabId.equals("public_files_tab")) {
                        // Users default to mode 2, or 7 on the own profile; non-user elements keep
                        // mode 1.
                        int default_mode = 2;
                        if (element != null && element.getType() == 2 && element.getId() == Accounts.getCurrentUserId())
                            default_mode = 7;

                        if (isUser)
                            folder_mode = default_mode;

                        // Priority: the mode in the options, then forcedFolderMode, then the
                        // default. Example: options holding "3" give 3; no option with
                        // forcedFolderMode 7 gives 7; neither gives the default.
                        int requested_mode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);

                        // The assignment inside the condition reuses requested_mode for
                        // forcedFolderMode when the options held no mode.
                        if (requested_mode >= 0 || (requested_mode = forcedFolderMode) >= 0)
                            folder_mode = requested_mode;

                        AppLog.ElementId info = Element.parseElementId(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));

                        // Only a positive type and id are looked up; otherwise the folder element
                        // comes from lastFolderElement or the profile element.
                        if (info.type > 0 && info.id > 0) {
                            lastElement = ChatFactory.getElement(info.id, info.type);
                        }

                        if (lastElement == null) lastElement = lastFolderElement == null ? element : lastFolderElement;

                        if (params != null) {
                            params.folderMode = folder_mode;
                            params.folderElement = lastElement;
                        }
                        updateFolderMode(folder_mode);

                        lastFolderElement = lastElement;
                    } else {
                        lastElement = null;
                        folder_mode = -1;
                    }

                    // A tab id without a page stops here, after the files settings above have
                    // already been applied.
                    int fragmentIdx = enabledTabIds.indexOf(targetTabId);
                    if (fragmentIdx < 0)
                        return;

                    BaseFragment newFragment = (BaseFragment) pagerAdapter.getFragmentAt(fragmentIdx);
                    // No page yet: the adapter keeps the parameters for the fragment it creates.
                    // An existing files page is moved to the chosen folder at once.
                    if (newFragment == null) {
                        if (pagerAdapter != null) pagerAdapter.setPendingParams(params);
                        newFragment = (BaseFragment) pagerAdapter.createFragment(fragmentIdx);
                    } else {
                        if (newFragment instanceof OtherUserPublicFilesFragment)
                            ((OtherUserPublicFilesFragment) newFragment).openFolder(folder_mode, params.startUrl, params.currentUrl, params.topParentUrl, lastElement);
                    }
                    if (newFragment != null)
                        newFragment.setPendingState(args);
                    // A direct call sets the index now and turns off recordHistory, so the
                    // following onPageSelected adds no history entry.
                    if (isDirectCall) {
                        recordHistory = false;
                        currentTabIndex = fragmentIdx;
                    }

                    // Switches without animation.
                    tabPager.setCurrentItem(fragmentIdx, false);
                }
            }
            return;
        }
        try {
            // Reached only for the non-pager path or the user's reminders caption.
            fragmentManager = getFragmentManager();

            if (fragmentManager == null) {
                Logger.warn("OERC", elementKey + "launchFragment !!!fragmentManager==null!!!");
                return;
            }

            // The tag adds elementKey to the caption, so each element keeps its own fragment, and
            // findTabByName understands this form.
            String               fragmentTag         = tab_name + elementKey;

            Fragment oldFragment = fragmentManager.findFragmentById(fragmentContainerId);
            boolean oldFragmentPresent = oldFragment != null;

            Fragment newFragment = fragmentManager.findFragmentByTag(fragmentTag);
            boolean newFragmentPresent = newFragment != null;

            // An existing fragment for this tag is reused; an unknown caption creates nothing, and
            // then no transaction runs.
            if (!newFragmentPresent) {
                if (isUser) {
                    if (tab_name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) { // MESSAGES
                        newFragment = new MessagesFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) { // FORUM
                        newFragment = new ForumFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) { // INFO
                        newFragment = new UserInfoFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) {
                        newFragment = new OtherUserMessagesFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) { // MARKS
                        newFragment = new OtherUserMarksFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) { // PUBLIC FILES
                        newFragment = new OtherUserPublicFilesFragment();
                    }
                } else {
                    if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_forums))) { // FORUM
                        newFragment = new ForumFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) { // PUBLIC FILES
                        newFragment = new OtherUserPublicFilesFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_marks))) {  // MARKS
                        newFragment = new OneElementMarksFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_info))) {  // INFO
                        newFragment = new ElementInfoFragment();
                    } else if (tab_name.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        newFragment = new OneElementMessagesFragment();
                    }
                }
            }


            // Arguments are rebuilt on each launch from the element id and the options.
            if (newFragment != null) {
                Bundle args = new Bundle();

                BundleUtils.putString(args, "bundle_param_element", Element.formatElementId(obj_id, user_id));

                if (fragment_options != null) {
                    for (Map.Entry<String, String> e : fragment_options.entrySet()) {
                        BundleUtils.putString(args, e.getKey(), e.getValue());
                    }
                }

                newFragment.setArguments(args);
            }

            // A BaseFragment can ask for a tab by name, which goes to selectTab, and its cleanup
            // triggers refreshAll.
            if (newFragment != null &&
                    (newFragment instanceof BaseFragment)) {

                ((BaseFragment) newFragment).setStringListener(new BaseFragment.StringListener() {
                    @Override
                    public void onString(String name) {
                        selectTab(name);
                    }
                });

                ((BaseFragment) newFragment).setCleanupListener(new BaseFragment.CleanupListener() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                });
            }

            if (newFragment != null) {
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Whatever fills the container is hidden rather than removed, so it keeps its
                // state for a later show.
                if (oldFragmentPresent) {
                    fragmentTransaction.hide(oldFragment);
                }

                if (!newFragmentPresent) {
                    fragmentTransaction.add(fragmentContainerId, newFragment, fragmentTag);
                    fragmentTransaction.setTransition(4097);
                } else {
                    fragmentTransaction.show(newFragment);
                }

                // Each switch adds a back stack entry, so Back returns to the previous fragment.
                fragmentTransaction.addToBackStack(BaseActivity.backStackName(fragmentTag, isDirectCall));

                fragmentTransaction.commit();
                // Running the transaction at once lets a following findFragmentById see the new
                // fragment.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            // Any exception is logged and dropped, so a failed switch leaves the screen unchanged.
            Logger.error(e);
            Logger.warn("OERC", "launchFragment exception " + e.getMessage());
        }
    }

    /**
     * Returns the title of an option action, or null when the action does not apply. Add or remove
     * follows contact membership. Service add or remove follows ServiceCheck for groups. Subscribe
     * or unsubscribe follows isVisibleForum for other elements.
     */
    public String getActionTitle(int action){
        // Without an element, no action has a title.
        if (element==null) return null;
        switch (action){
            // For a contact, 10007 gives the add caption or the remove caption; 10008 and 10009
            // exist only while the contact is in contacts.
            case 10007: if (isCurrentUser()) return ( !((Contact)element).isInContacts() ?
                    "Добавить в контакты": "Удалить из контактов" );
                break;

            case 10008: if (isCurrentUser()) return ( ((Contact)element).isInContacts() ?
                    "Удалить из контактов": null );
                break;

            case 10009: if (isCurrentUser()) return ( ((Contact)element).isInContacts() ?
                    "Добавить в другую группу": null );
                break;

            case 10010:
            // Paired codes 10010 and 10023 give the service caption for groups and the channel
            // subscription caption for other elements.
            case 10023: return (isGroup()?(ServiceCheck.isAdded(element) ? "Удалить сервис": "Добавить сервис") :
                    (ForumsFragment.isVisibleForum(element)?"Подписаться на канал" : "Отписаться от канала"));
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025: return "Пометить все прочитанным";

            case 10013:
            case 10026: return "Создать папку пометок";

            case 10014:
            case 10027: return "Сообщения";
            case 10015:
            case 10028: return "Канал";

            // 10016 and 10017 split the same files feature: shared files for another user, own
            // files for the own profile.
            case 10016: return isCurrentUser() && element.getId() != Accounts.getCurrentUserId()
                    ? "Общие файлы с пользователем" : null;

            case 10017: return isCurrentUser() && element.getId() == Accounts.getCurrentUserId()
                    ? "Мои файлы" : null;

            case 10018:
            case 10030: return "Пометки";

            case 10019:
            case 10031: return "Информация";

            case 10020: return isCurrentUser() && element.getId() != Accounts.getCurrentUserId()
                    ? "Пожаловаться" : null;

            // The blacklist caption turns on AppUtils.isBlacklisted for the user's id, and is
            // shown only for other users.
            case 10021: return isCurrentUser() && element.getId() != Accounts.getCurrentUserId()
                    ? (AppUtils.isBlacklisted(element.getId())
                    ? "Убрать из черного списка": "Добавить в черный список" )
                    : null;

            // The title of the selected section, checked in this order: messages, feed, marks,
            // files, info; no match gives null.
            case 10022:
            case 10033: {
                if (isMessagesSelected())
                    return "Сообщения";

                if (isFeedSelected())
                    return "Канал";

                if (isMarksSelected())
                    return "Пометки";

                if (isPublicFilesSelected()) {
                    if (isCurrentUser()) {
                        boolean is_enterprise = element.getId() == Accounts.getCurrentUserId();
                        return is_enterprise ? "Мои файлы"
                                : "Общие файлы с пользователем";
                    }
                    else if (element != null && BaseActivity.canOpenFiles(element.getId(), element.getType())) {
                        // For a non-user element with file access, the root element gets the
                        // community or organization caption by account type; any other element
                        // gets the department caption.
                        return element.equals(ElementKind.getCurrent())
                                ? ((AccountType.isCommunity() || AccountType.isOpenCommunity()) ? "Файлы сообщества" : "Файлы организации")
                                : "Файлы отдела";
                    }
                    return null;
                }

                if (isInfoSelected())
                    return "Информация";

                return null;
            }

            case 10029: {
                if (element != null && BaseActivity.canOpenFiles(element.getId(), element.getType())) {
                    return element.equals(ElementKind.getCurrent())
                            ? ((AccountType.isOpenCommunity() || AccountType.isCommunity() ) ? "Файлы сообщества" : "Файлы организации")
                            : "Файлы отдела";
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Filters messages that concern this element. A relevant one triggers refreshAll and an
     * unrelated one returns early. The result is false either way, so other handlers still see the
     * message.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3: {
                if (element==null)
                    return false;

                // For code 3, arg1 carries an element type; a different type still counts when obj
                // matches this element through Element.matches.
                int          elementType = msg.arg1;
                Object couple      = msg.obj;

                if (elementType!=element.getType()) {
                    if (couple==null || !Element.matches(couple, element))
                        return false;
                }
                break;
            }

            // Code 9 is what the auto-refresh runnable sends; it is acted on only for user
            // elements.
            case 9:
                if (!isUserElement(element))
                    return false;
                break;

            case 56:
                break;

            // An image load counts only when the loaded object equals this element.
            case ImageLoader.MSG_IMAGE_LOADED: {
                Object couple = msg.obj;

                if (couple==null || !couple.equals(element))
                    return false;
                break;
            }

            case 99:
            case 192:
            case 64:
            case 65:
            case 67:
                break;

            case 63:
                if (!isUserElement(element))
                    return false;
                break;

            // For code 66, arg1 is a subtype. Subtypes 113 and 123 always refresh. Users also
            // accept the reminder and attention subtypes. Other elements accept the service event
            // and 333, which also update the More button.
            case 66: {
                int     type    = msg.arg1;
                boolean matched = type == 113 || type == 123;

                if (!matched) {
                    if (isUserElement(element)) {
                        matched = type == ReminderController.SUBTYPE || type == AttentionOnPanel.SUBTYPE;
                    } else {
                        matched = type == Codes.SERVICE_EVENT || type == 333;

                        if (matched)
                            setupMoreButton();
                    }
                }

                if (!matched)
                    return false;
                break;
            }

            default:
                return false;
        }

        refreshAll();

        return false;
    }

    /**
     * The header counts as visible while the search bar is shown.
     */
    public         boolean        isHeaderVisible       ()
    {
        return searchBar!=null && searchBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when Back was consumed. hasPendingWork comes first; then the previous page is
     * popped from backStack and shown without being recorded again. Example: history [-1, 0, 2]
     * while page 3 is shown: Back shows 2, then 0, then pops -1, restores recordHistory and
     * returns false so the activity handles Back.
     */
    public boolean onBackPressed() {
        if (hasPendingWork()) return true;

        if (!usePager || backStack == null || backStack.size() == 0) return false;
        if (tabPager == null) return false;
        recordHistory = false;
        try {
            Integer prev = backStack.pop();
            if (prev != null && prev.intValue() >= 0) {
                tabPager.setCurrentItem(prev, true);
                return true;
            }
            recordHistory = true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Drops the newest history entry; Stack.pop throws EmptyStackException when the history is
     * empty.
     */
    public void popBackStack() { if (backStack != null) backStack.pop(); }

    /**
     * Stops auto-refresh, hides the refresh button of the messages or feed page, and closes the
     * search filter; releaseState does the same steps.
     */
    public void clearState() {
        setAutoRefresh(false, 0);

        refreshTabFragment(false);

        showSearchFilter(null,false,null,null);
    }

    /**
     * true enables refreshAll; callers set it once the header views and tabs exist.
     */
    public void setReady(boolean ready) {
        this.initialized = ready;
    }

    public      void   onResume        ()
    {
        refreshAll();
    }

    /**
     * Changes the files tab icon and records folderMode as forced. Modes 0 and 2 use the "common"
     * icon. The files tab is found by its id among all tabs. The mode is recorded only when the
     * icon view is found. Any exception is ignored.
     */
    public void updateFolderMode(int folderMode) {
        // The files icon exists only when the files feature is on.
        if (!publicFilesEnabled) return;
        try {
            int filesTabIndex = allTabIds.indexOf("public_files_tab");

            // When the files tab is absent, getTabAt returns null and the resulting exception ends
            // in the catch below.
            View filesTabView = tabLayout.getTabAt(filesTabIndex).getCustomView();
            if (filesTabView != null) {
                ImageView filesIcon = (ImageView) filesTabView.findViewById(R.id.tabWithNumberIndicatorImg);
                if (filesIcon != null) {
                    // Modes 0 and 2 are the shared-files modes and get the shared icon; for
                    // example, 7 gives the plain files icon.
                    boolean isCommon = folderMode == 0 || folderMode == 2;

                    forcedFolderMode = folderMode;

                    String iconName = isCommon ? "vmg_public_files_common_icon_yellow_for_tab"
                            : "vmg_public_files_icon_yellow_for_tab";
                    Drawable icon = ResourceUtils.getDrawable("@drawable;vmg_empty;" +
                            StringUtils.orDefault(iconName, "")).getConstantState().newDrawable().mutate();

                    filesIcon.setImageDrawable(icon);
                }
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Refreshes everything, as onResume does; refreshAll returns at once until setReady(true).
     */
    public      void   onStart         ()
    {
        refreshAll();
    }
    public      void   releaseState    ()
    {
        setAutoRefresh(false, 0);

        refreshTabFragment(false);

        showSearchFilter(null,false,null,null);
    }

    /**
     * Shows the search bar only when the filter is non-empty and include_current is true, dimming
     * the screen behind it; any other call hides the bar and the dim layer. Example: ("abc",
     * false, ...) hides it. A tap on the bar, the input's parent or the extra area calls this
     * again with nulls, which closes it.
     */
    public void showSearchFilter(String filter, boolean include_current, ArrayList<SearchHighlighter.SearchItem> items, SearchHighlighter.SearchHint searchHint) {
        // Returns without work when the activity is gone or the search views were not given.
        if (!BaseActivity.isAlive(activity)) {
            return;
        }

        if (searchInput==null || searchBar==null) {
            return;
        }

        boolean         has_filter = filter != null && filter.length() > 0 && include_current;

        View.OnClickListener close_filter_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchFilter(null, false, null, null);
            }
        };

        searchBar.setOnClickListener(close_filter_listener);

        ((View) searchInput.getParent()).setOnClickListener(close_filter_listener);

        if (has_filter) {
            View color_layer = activity.dimLayer;
            if (color_layer != null)
                color_layer.setVisibility(View.VISIBLE);

            // SearchHighlighter puts the filter text, items and hint into the input.
            SearchHighlighter.apply(searchInput, filter, items, searchHint);

            if (searchExtra != null) {
                // The extra area spans the width, with its height from the activity.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getSearchExtraHeight());
                searchExtra.setLayoutParams(lp);
                searchExtra.setOnClickListener(close_filter_listener);
            }

            searchBar.setVisibility(View.VISIBLE);
        } else {
            View color_layer = activity.dimLayer;
            if (color_layer != null)
                color_layer.setVisibility(View.GONE);

            searchBar.setVisibility(View.GONE);
        }

    }

    /**
     * Carries out an option action. It returns true when the action belongs here, even when a
     * check (offline, dead activity, wrong tab) stops it, and false for foreign codes or when
     * there is no element.
     */
    public boolean handleAction(int action) {
        Element current = element;
        if (current == null)
            return false;

        switch (action) {
            // Code 5 is consumed with no work.
            case 5:
                return true;

            case 10007: {
                if (!Accounts.isOnline())
                    return true;
                if (!isCurrentUser())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;

                Contact contact = (Contact) element;
                // The server's answer changes the option's caption: the menu is built again.
                final Runnable refreshOptions = new Runnable() {
                    @Override
                    public void run() {
                        activity.invalidateOptionsMenu();
                    }
                };

                // For a contact already in contacts, the move dialog's result 0 removes it and 1
                // moves it to an existing or new group; otherwise the add dialog's result 0 adds
                // it to a group.
                if (contact.isInContacts()) {
                    MoveFromContactsDialog.show(activity, element.getId(), contact.section, contact.getGroup(), new MoveFromContactsDialog.MoveCallback() {
                        @Override
                        public void onGroupChosen(int result, Element.ElementTarget group, String groupName) {
                            if (result == 0) {
                                ContactOps.removeFromContacts(element, ((Contact) element).getGroup(), activity.getContactsHandler(), refreshOptions);
                            } else if (result == 1) {
                                if (group != null) {
                                    ContactOps.moveToGroup(element, ((Contact) element).getGroup(), group, activity.getContactsHandler(), refreshOptions);
                                } else if (groupName != null && groupName.length() > 0) {
                                    ContactOps.moveToNewGroup(element, null, groupName, activity.getContactsHandler(), refreshOptions);
                                }
                            }
                        }
                    });
                } else {
                    AddToContactsDialog.showAddToContacts(activity, element.getId(), contact.section, null, new AddToContactsDialog.ResultListener() {
                        @Override
                        public void onGroupSelected(int result, Element.ElementTarget group, String groupName) {
                            if (result == 0) {
                                // The online state is checked again when the user answers, since
                                // the dialog can stay open while the connection drops.
                                if (!Accounts.isOnline())
                                    return;

                                if (group != null) {
                                    ContactOps.addToGroup(element, group, activity.getContactsHandler(), refreshOptions);
                                } else if (groupName != null && groupName.length() > 0) {
                                    ContactOps.addToNewGroup(element, groupName, activity.getContactsHandler(), refreshOptions);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            }

            case 10010:
            case 10023: {
                if (current == null)
                    return true;

                if (isGroup()) {
                    // Groups toggle their service; other elements change their channel
                    // subscription, with the flag taken from ForumsFragment.isVisibleForum.
                    boolean add = !ServiceCheck.isAdded(element);
                    ElementActions.toggleService(element, activity, add, null, false);
                } else {
                    boolean subscribe = ForumsFragment.isVisibleForum(element);
                    ElementActions.setSubscribed(element, activity, new Runnable() {
                                @Override
                                public void run() {
                                    refreshAll();
                                }
                            }, subscribe,
                            "Оформление подписки",
                            null, false);
                }
                return true;
            }

            case 10011:
            case 10024: {
                if (!isFeedSelected())
                    return true;

                Element feedElement = element;
                if (feedElement == null)
                    return true;

                // Toggles the per-message read tracking of the feed.
                final boolean enable = !ComplexScheme.isEnabled(feedElement);

                // Only enabling can ask first. The dialog stores its "remember" answer under the
                // same preference section and key, so the question can stop appearing; button 2
                // confirms.
                if (enable && Prefs.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    ConfirmDialog dialog = new ConfirmDialog("Канал",
                            "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.",
                            2, -1);
                    dialog.setButton(2, "Включить");
                    dialog.setButton(-1, "Отменить");
                    dialog.setRemember(true);
                    dialog.setPrefsSection("element_settings");
                    dialog.setPrefsKey("show_complex_scheme_dialog");

                    DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onResult(ConfirmDialog d, int button) {
                            if (button == 2)
                                ComplexScheme.setEnabled(element, enable);
                        }
                    }, false);
                    return true;
                }

                ComplexScheme.setEnabled(element, enable);
                return true;
            }

            case 10012:
            case 10025: {
                if (!isFeedSelected())
                    return true;

                Element feedElement = element;
                if (feedElement == null)
                    return true;

                // Marks the feed read, then refreshes badges and header.
                FavoritesManager.markAllRead(feedElement);
                refreshAll();
                return true;
            }

            case 10013:
            case 10026: {
                if (!isMarksSelected())
                    return true;
                if (element == null)
                    return true;

                if (BaseActivity.isAlive(activity))
                    activity.createMarksFolder();
                return true;
            }

            case 10014:
            case 10027: {
                // Each tab action does nothing when its tab is already shown, and otherwise
                // launches the caption for the element's kind.
                if (isMessagesSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;

                launchFragment(StringUtils.getString(activity, isUserElement(element)
                        ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
                return true;
            }

            case 10015:
            case 10028: {
                if (isFeedSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;

                launchFragment(StringUtils.getString(activity, isUserElement(element)
                        ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
                return true;
            }

            case 10016:
            case 10017: {
                if (action == 10017 && current != null) {
                    current.getId();
                    Accounts.getCurrentUserId();
                }

                // Both files codes open the same tab for contacts, unless files are locked in
                // OtherUserActivity or the feature is off.
                if (!isCurrentUser())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                if (activity instanceof OtherUserActivity && ((OtherUserActivity) activity).isFilesLocked())
                    return true;
                if (!publicFilesEnabled)
                    return true;

                launchFragment(StringUtils.getString(activity, R.string.action_public_files_with_user),
                        new HashMap<String, String>(), false);
                return true;
            }

            case 10018:
            case 10030: {
                if (isMarksSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;

                launchFragment(StringUtils.getString(activity, isUserElement(element)
                        ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
                return true;
            }

            case 10019:
            case 10031: {
                if (isInfoSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;

                launchFragment(StringUtils.getString(activity, isUserElement(element)
                        ? R.string.action_other_user_info : R.string.action_element_info), null, false);
                return true;
            }

            case 10020:
                if (isCurrentUser()) {
                    AppUtils.complain(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;

            case 10021: {
                if (!isCurrentUser())
                    return false;

                final int userId = element.getId();
                // Blacklist state 0 asks to add and 1 asks to remove; any other state shows no
                // dialog but still reports the action as handled.
                int       state  = AppUtils.blacklistState(userId);
                String    question = null;
                boolean   add;

                if (state == 0) {
                    question = "Добавить пользователя в черный список?";
                    add = true;
                } else if (state == 1) {
                    question = "Убрать пользователя из черного списка?";
                    add = false;
                } else {
                    add = true;
                }

                if (question != null) {
                    final boolean addToBlacklist = add;

                    DialogActivity.showDialog(activity,
                            new ConfirmDialog("Пользователь", question, 2, -3),
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onResult(ConfirmDialog dialog, int button) {
                                    if (button == 2)
                                        AppUtils.setBlacklisted(userId, addToBlacklist, new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.invalidateOptionsMenu();
                                            }
                                        });
                                }
                            }, false);
                }
                return true;
            }

            case 10029: {
                // Only non-user elements open element files, and only with file access and files
                // not locked in OneElementActivity.
                if (!isCurrentUser()) {
                    Element target = element;
                    if (target != null) {
                        if (!BaseActivity.canOpenFiles(target.getId(), element.getType()))
                            return true;
                        if (!BaseActivity.isAlive(activity))
                            return true;
                        if (activity instanceof OneElementActivity && ((OneElementActivity) activity).isFilesLocked())
                            return true;

                        launchFragment(StringUtils.getString(activity, R.string.action_element_public_files),
                                new HashMap<String, String>(), false);
                    }
                }
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Stores the current tab caption, or "" when none, under a key chosen by activity kind. When
     * the current page is a forum it also stores the element id and the message and root
     * positions; the pager history is written only in that forum case.
     */
    public void saveState(Bundle bundle, boolean isUserActivity) {
        if (bundle == null)
            return;

        BundleUtils.putString(bundle, isUserActivity ? "user_activity" : "one_element_start_fragment",
                StringUtils.orDefault(getCurrentTabTitle(), ""));

        Fragment f = getCurrentFragment();

        if (f != null && f instanceof ForumFragment) {
            ForumFragment forum = (ForumFragment) f;

            BundleUtils.putString(bundle, "bundle_param_element", Element.formatElementId(forum.getElementType(), forum.getElementId()));
            BundleUtils.putInt(bundle, "forum_msg_ser_id", forum.getMsgSerId());
            BundleUtils.putInt(bundle, "forum_msg_num_id", forum.getMsgNumId());
            BundleUtils.putInt(bundle, "forum_msg_root_ser_id", forum.getRootMsgSerId());
            BundleUtils.putInt(bundle, "forum_msg_root_num_id", forum.getRootMsgNumId());

            if (usePager) {
                BundleUtils.putString(bundle, isUserActivity ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG",
                        StringUtils.formatIntStack(backStack));
            }
        }
    }

    /**
     * Shows or hides the refresh button of the messages page (for contacts) or of the feed page,
     * whichever is selected; other tabs are not touched.
     */
    public       void     refreshTabFragment(boolean refresh_button)
    {
        Fragment f;
        if ((isCurrentUser()) && (isMessagesSelected())) {
            f = getCurrentFragment();
            if (f!=null)
                if (f instanceof MessagesFragment)
                    ((MessagesFragment)(f)).showRefreshButton(refresh_button);
            return;
        }

        if ( isFeedSelected() ) {
            f = getCurrentFragment();
            if (f != null)
                if (f instanceof ForumFragment)
                    ((ForumFragment) (f)).showRefreshButton(refresh_button);
        }
    }
    /**
     * Finds the fragment that is on screen. In pager mode it asks the adapter for the current
     * page, creating it when absent; with currentTab false it always creates. Any exception there
     * gives null. Outside pager mode it reads R.id.oneElementFragmentContent.
     */
    public androidx.fragment.app.Fragment findFragment(boolean currentTab) {
        if (usePager && tabPager != null && pagerAdapter != null) {
            try {
                BaseFragment f = null;

                if (currentTab)
                    f = (BaseFragment) pagerAdapter.getFragmentAt(tabPager.getCurrentItem());
                if (f == null)
                    f = (BaseFragment) pagerAdapter.createFragment(tabPager.getCurrentItem());

                return f;
            } catch (Exception ignored) {
            }
            return null;
        }
        if (fragmentManager == null)
            fragmentManager = getFragmentManager();

        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    public androidx.fragment.app.Fragment getCurrentFragment() {
        return findFragment(true);
    }

    /**
     * Caption of the selected tab for messages, feed, marks or info, chosen by element kind; the
     * files tab and no selection give null.
     */
    public String getCurrentTabTitle() {
        boolean isUser = isUserElement(element);
        if (activity == null) return null;

        if (isMessagesSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_messages_with_user : R.string.action_element_messages);
        }
        if (isFeedSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_forum_with_user : R.string.action_element_forums);
        }
        if (isMarksSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_marks_with_user : R.string.action_element_marks);
        }
        if (isInfoSelected()) {
            return StringUtils.getString(activity, isUser ? R.string.action_other_user_info : R.string.action_element_info);
        }
        return null;
    }

    /**
     * Builds a link with a suffix for messages (contacts only), feed or info; other tabs give
     * null.
     */
    public String buildTabUrl() {
        if (element == null) return null;
        Element e;
        String suffix;

        if (isMessagesSelected() && isCurrentUser()) {
            e = element;
            suffix = "dialog";
        } else if (isFeedSelected()) {
            e = element;
            suffix = "feed";
        } else if (isInfoSelected()) {
            e = element;
            suffix = "info";
        } else {
            return null;
        }

        return UrlBuilder.build(e, suffix);
    }

    /**
     * Id of the page shown in the pager; null when there is no pager, no id list or the position
     * is out of range.
     */
    public String getCurrentTabId() {
        if (tabPager == null) return null;
        if (enabledTabIds == null) return null;

        int index = tabPager.getCurrentItem();
        if (index < 0 || index >= enabledTabIds.size())
            return null;
        return enabledTabIds.get(index);
    }

    /**
     * Builds the start parameters of one page from saved arguments. Missing values default to -1
     * for numbers, "" for strings and false for flags. Feed and files ids count only while
     * enabled, and an unknown id returns null.
     */
    public FeedRequest.FeedRequestParams createTabState(String tabId, Bundle args) {
        if (element == null || tabId == null) return null;

        String elementInfo = Element.toSavedString(element);
        boolean isUser = element instanceof Contact;

        boolean messagesTab     = tabId.equals("messages_tab");

        boolean feedTab         = feedEnabled ? tabId.equals("feed_tab") : false;

        boolean publicFilesTab = publicFilesEnabled ? tabId.equals("public_files_tab") : false;
        boolean marksTab        = tabId.equals("marks_tab");
        boolean infoTab         = tabId.equals("info_tab");
        FeedRequest.FeedRequestParams params;

        if (messagesTab) {
            params = new FeedRequest.FeedRequestParams();
            params.element = elementInfo;
            params.messagesSearchString = BundleUtils.getString(args, "messages_start_search_string", "");
            params.scrollToTypeMsg = BundleUtils.getBoolean(args, "need_to_scroll_type_msg", false);

            String messageScroll = BundleUtils.getString(args, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
            Element.MessageScroll scrollData = Element.parseMessageScroll(messageScroll);
            // A scroll target is kept only when at least one of its two ids is positive.
            if (scrollData.serId > 0 || scrollData.numId > 0) {
                params.scrollSerId = scrollData.serId;
                params.scrollNumId = scrollData.numId;
            }
            params.scrollToMsgFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_mark", false);
            params.tabTag = "messages_tab";
            params.fromPush = fromPush;
        } else if (feedTab) {
            params = new FeedRequest.FeedRequestParams();
            params.element = elementInfo;
            params.forumMsgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
            params.forumMsgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
            params.forumMsgRootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
            params.forumMsgRootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
            params.forumsSearchString = BundleUtils.getString(args, "forums_start_search_string", "");
            params.scrollToMsgFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_corresponding_mark", false);
            params.tabTag = "feed_tab";
            params.fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
        } else if (marksTab) {
            params = new FeedRequest.FeedRequestParams();
            params.element = elementInfo;
            params.tryOpenReminder = BundleUtils.getString(args, "marks_try_open_reminder", "");
            params.searchString = BundleUtils.getString(args, "marks_search_string", "");
            params.folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
            params.startMarkIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
            params.startMarkSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
            params.startMarkNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
            params.tabTag = "marks_tab";
            params.fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
        } else if (infoTab) {
            params = new FeedRequest.FeedRequestParams();
            params.element = elementInfo;
            params.tabTag = "info_tab";
        } else if (publicFilesTab) {
            params = new FeedRequest.FeedRequestParams();
            params.element = elementInfo;
            // The files page defaults to folder mode 1 when the arguments hold none.
            params.folderMode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);

            // Only contacts take a saved folder element, and only when both its type and id are
            // positive.
            if (isUser) {
                String lastFolderString = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
                AppLog.ElementId folderInfo = Element.parseElementId(lastFolderString);
                Element lastFolderElement__ = (folderInfo != null &&
                        folderInfo.type > 0 &&
                        folderInfo.id > 0) ? ChatFactory.getElement(folderInfo.id, folderInfo.type) : null;
                params.folderElement = lastFolderElement__;
            }

            params.startUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            params.currentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            params.topParentUrl = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

            params.tabTag = "public_files_tab";
        } else {
            return null;
        }

        return params;
    }
    /**
     * Caches the first manager the provider returns; without a provider it stays null.
     */
    public androidx.fragment.app.FragmentManager             getFragmentManager  ()
    {
        if (fragmentManager==null && null!=fragmentManagerProvider)
            fragmentManager = fragmentManagerProvider.provideFragmentManager();

        return fragmentManager;
    }
    /**
     * Screen bounds of the search bar while it is visible, otherwise null.
     */
    public Rect     getSearchBounds()
    {
        if (isHeaderVisible())
        {
            Rect r = new Rect();

            searchBar.getGlobalVisibleRect(r);

            return r;
        }

        return null;
    }

    /**
     * True when the current page is a files or marks fragment whose allowsBackPress says so;
     * onBackPressed then reports Back as consumed. A null fragment or any other page gives false.
     */
    public boolean                           hasPendingWork       ()
    {
        BaseFragment f = (BaseFragment) findFragment(true);

        if (null==f)
            return false;

        if (f instanceof OtherUserPublicFilesFragment)
            return ((OtherUserPublicFilesFragment)f).allowsBackPress();
        else
        if (f instanceof OneElementMarksFragment)
            return ((OneElementMarksFragment)f).allowsBackPress();
        else
        if (f instanceof OtherUserMarksFragment)
            return ((OtherUserMarksFragment)f).allowsBackPress();

        return false;
    }

    /**
     * updateHeader does nothing until all of the avatar, status, online, status icon, extra icon,
     * name and subtitle views are set here.
     */
    public void setHeaderViews(LinearLayout header_layout,
                               ImageView avatarView, ImageView statusView,
                               ImageView onlineView, ImageView statusIconView, ImageView extraIconView,
                               LinearLayout headerInfoLayout, LinearLayout headerNameLayout,
                               LinearLayout headerSubLayout, TextView nameText, TextView subtitleText) {
        this.headerLayout = header_layout;
        this.avatarView = avatarView;
        this.statusView = statusView;
        this.onlineView = onlineView;
        this.statusIconView = statusIconView;
        this.extraIconView = extraIconView;
        this.headerInfoLayout = headerInfoLayout;
        this.headerNameLayout = headerNameLayout;
        this.headerSubLayout = headerSubLayout;
        this.nameText = nameText;
        this.subtitleText = subtitleText;
    }

    /**
     * Builds or rebuilds the tabs. In pager mode the first call creates the adapter, the
     * listeners, the history and the tabs; later calls (from refreshAll) post to the UI thread,
     * update the adapter's ids from names, rebuild the tabs and select selectedTabIndex. Otherwise
     * it builds a TabStripController, or a TabHost when that controller is off.
     */
    public      void      setupTabs     (final ArrayList<String> names, final int selectedTabIndex)
    {
        if (usePager) {
            if (tabPager == null || tabLayout == null) return;

            if (pagerAdapter == null) {
                pagerAdapter = new FeedRequest(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, isCurrentUser(), publicFilesEnabled, feedEnabled, !AppLog.isCompact(), tabStates, enabledTabIds);

                tabPager.setAdapter(pagerAdapter);

                // Tabs (allTabIds) and pages (enabledTabIds) are matched by id: a tab shows its page,
                // and a tab with no page gives the selection back to the page's tab.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        int page = enabledTabIds.indexOf(allTabIds.get(tab.getPosition()));
                        if (page >= 0)
                            tabPager.setCurrentItem(page);
                        else
                            tabLayout.selectTab(tabLayout.getTabAt(allTabIds.indexOf(getCurrentTabId())));
                        updateTabColors();
                    }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                });

                // An empty or unparsable history gives a new, empty stack.
                backStack = StringUtils.parseIntStack(historyKey);
                if (backStack == null || backStack.size() == 0) {
                    backStack = new Stack<Integer>();
                }

                tabPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // A programmatic jump passes once without a push, then history recording
                        // resumes.
                        if (recordHistory) {
                            backStack.push(currentTabIndex);
                        } else {
                            recordHistory = true;
                        }
                        currentTabIndex = position;
                        // The page position becomes a tab position through the id. Example:
                        // allTabIds [messages, feed, files, marks, info] and pages [messages,
                        // marks, info]: page 1 is marks, tab 3.
                        tabLayout.selectTab(tabLayout.getTabAt(allTabIds.indexOf(enabledTabIds.get(position))));
                        refreshFragment();
                        updateTabColors();
                        // Refreshing the action bar here keeps the options in step with the shown
                        // page.
                        activity.updateActionBarButtons(); // the options follow the tab
                    }
                });

                // The limit covers all pages but one so every page stays alive; 4 pages give 3.
                // Only a positive value is set, since ViewPager2 rejects 0.
                int offscreen = enabledTabIds.size() - 1;
                if (names != null) offscreen = names.size() - 1;
                if (offscreen > 0) tabPager.setOffscreenPageLimit(offscreen);

                recordHistory = true;
                // Tabs of non-contact elements share the width equally; contact tabs keep their
                // natural widths.
                boolean distributeTabWidthEqually = !isCurrentUser();

                tabLayout.removeAllTabs();
                if (allTabIds != null && allTabIds.size() > 0) {
                    boolean need_icq = false;
                    for (int i = 0; i < allTabIds.size(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        // Once a contact other than the signed-in user is seen, the flag stays
                        // true for the rest of the loop.
                        if (element != null && (element instanceof Contact) && element.getId() != Accounts.getCurrentUserId())
                            need_icq = true;
                        String tabId = allTabIds.get(i);

                        boolean tab_enabled = tabId == null ? false : enabledTabIds.contains(tabId);

                        tab.setCustomView(pagerAdapter.createTabView(tabId, need_icq, tab_enabled));
                        bindTabClick(tabId, tab);
                        // Each tab id appears once; the tab of the current page is created
                        // selected.
                        tabLayout.addTab(tab, tabId != null && tabId.equals(getCurrentTabId()));
                    }
                }

                LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                // The strip's height comes from the adapter.
                tlp.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(tlp);

                if (distributeTabWidthEqually) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        // Relies on the TabLayout's own view structure: its child 0 holds one view
                        // per tab, and weight 1 spreads them evenly.
                        View tabContent = ((LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(i));
                        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)tabContent.getLayoutParams();
                        lparams.weight = 1.0f;
                        tabContent.setLayoutParams(lparams);
                    }
                }
            } else {
        // The rebuild is posted to the UI thread. It mirrors the first build, except that a tab's
        // enabled state comes from names when given.
        BaseActivity.postToUi(activity, new Runnable() {
            @Override
            public void run() {
                pagerAdapter.setFeedEnabled(feedEnabled);
                pagerAdapter.setTabIds(names);
                pagerAdapter.notifyDataSetChanged();

                int offscreen = enabledTabIds.size() - 1;
                if (names != null) offscreen = names.size() - 1;
                if (offscreen > 0) tabPager.setOffscreenPageLimit(offscreen);

                recordHistory = true;
                boolean distributeTabWidthEqually = !isCurrentUser();

                tabLayout.removeAllTabs();
                if (allTabIds != null && allTabIds.size() > 0) {
                    boolean need_icq = false;
                    for (int i = 0; i < allTabIds.size(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        if (element != null && (element instanceof Contact) && element.getId() != Accounts.getCurrentUserId())
                            need_icq = true;
                        String tabId = allTabIds.get(i);

                        boolean tab_enabled = false;

                        if (tabId != null) {
                            ArrayList<String> ids = names != null ? names : enabledTabIds;
                            tab_enabled = ids.contains(tabId);
                        }

                        tab.setCustomView(pagerAdapter.createTabView(tabId, need_icq, tab_enabled));
                        bindTabClick(tabId, tab);
                        tabLayout.addTab(tab, tabId != null && tabId.equals(getCurrentTabId()));
                    }
                }

                LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                tlp.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(tlp);

                if (distributeTabWidthEqually) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        View tabContent = ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i));
                        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) tabContent.getLayoutParams();
                        lparams.weight = 1.0f;
                        tabContent.setLayoutParams(lparams);
                    }
                }

                // The adapter is told the tabs changed, then the requested page is selected.
                pagerAdapter.notifyTabsChanged();

                tabPager.setCurrentItem(selectedTabIndex);

            }
        });
            }
            return;
        }
        if (useTabsController) {
            if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);
            // Non-pager path with the strip controller: tabs are added in a fixed order and their
            // captions kept in tabTags.
            tabsController = new TabStripController();

            int colorTabSelected = ResourceUtils.getColor(activity, R.color.colorTabSelected);
            int colorPrimary = ResourceUtils.getColor(activity, R.color.colorPrimary);
            tabsController.init(StringUtils.orDefault(elementKey, "?") + "_tabs", activity,
                    tabsContainer, tabsScroll, 1,
                    colorTabSelected, colorPrimary);

            // A tab's view tag is its caption. For a user profile with files on, the files tab
            // opens a PopupMenu of folder choices; any other tap launches the caption. Only the
            // "files with user" (mode 2) and "user files" (mode 3) items act; the others are
            // consumed without work.
            final View.OnClickListener tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null)
                        return;
                    final String tabName = (String) v.getTag();
                    if (tabName == null)
                        return;

                    boolean filesEnabled = AppFeatures.isFilesEnabled();
                    boolean show_my_files = false;

                    if (filesEnabled && tabName.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        Contact currentUser = null;
                        if (isCurrentUser())
                            currentUser = (Contact) element;
                        int userId = currentUser != null ? currentUser.getId() : -1;
                        boolean haveUser = currentUser != null;
                        boolean isEnterprise = haveUser && userId == Accounts.getCurrentUserId();

                        // The menu needs a contact; an element that is not one leaves the tap
                        // ignored.
                        if (!haveUser)
                            return;

                        Context popupCtx = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                        PopupMenu popupMenu = new PopupMenu(popupCtx, v, Gravity.END);
                        popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());

                        Menu popupMenuMenu = popupMenu.getMenu();
                        MenuItem item = popupMenuMenu.findItem(R.id.action_webdav_upload_file);
                        if (item != null) item.setVisible(false);
                        item = popupMenuMenu.findItem(R.id.action_webdav_create_folder);
                        if (item != null) item.setVisible(false);
                        item = popupMenuMenu.findItem(R.id.action_webdav_show_all_downloads);
                        if (item != null) item.setVisible(false);

                        item = popupMenuMenu.findItem(R.id.action_webdav_files_with_user);
                        // Other users get a named caption; on the own profile the item keeps its
                        // menu caption and visibility.
                        if (item != null && !isEnterprise) {
                            item.setTitle(String.format("Общие файлы с \"%s\"", getElementName(ChatFactory.getElement(userId, 2))));
                        }

                        item = popupMenuMenu.findItem(R.id.action_webdav_user_files);
                        if (item != null) {
                            boolean show = !isEnterprise;
                            if (show) {
                                item.setTitle(String.format("Файлы \"%s\"", getElementName(ChatFactory.getElement(userId, 2))));
                            }
                            item.setVisible(show);
                        }

                        item = popupMenuMenu.findItem(R.id.action_webdav_files_of_user_main_section);
                        if (item != null) {
                            boolean show;
                            // The user is looked up by id with type 2; the department item shows
                            // only with a section the user can open files of.
                            Contact contact = (Contact) ChatFactory.getElement(userId, 2);
                            Element contactMainSection;
                            if (contact != null && (contactMainSection = contact.section) != null &&
                                    BaseActivity.canOpenFiles(contactMainSection.getId(), contactMainSection.getType())) {
                                item.setTitle(String.format("Файлы отдела \"%s\"", contactMainSection.getName()));
                                show = true;
                            } else {
                                show = false;
                            }
                            item.setVisible(show);
                        }

                        item = popupMenuMenu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                        if (item != null) {
                            boolean show;
                            Contact myContact = Accounts.myContact();
                            Element mySection;
                            if (myContact != null && (mySection = myContact.section) != null &&
                                    BaseActivity.canOpenFiles(mySection.getId(), mySection.getType())) {
                                item.setTitle(String.format("Файлы отдела \"%s\"", mySection.getName()));
                                show = true;
                            } else {
                                show = false;
                            }
                            item.setVisible(show);
                        }

                        item = popupMenuMenu.findItem(R.id.action_webdav_files_of_root_element);
                        if (item != null) {
                            boolean show;
                            Element rootElem = ElementKind.getCurrent();
                            if (rootElem != null) {
                                String rootTitle = (AccountType.isCommunity() || AccountType.isOpenCommunity())
                                        ? "сообщества" : "организации";
                                item.setTitle(String.format("Файлы %s \"%s\"", rootTitle, rootElem.getName()));
                                show = true;
                            } else {
                                show = false;
                            }
                            item.setVisible(show);
                        }
                        item = popupMenuMenu.findItem(R.id.action_webdav_files_of_my_user);
                        if (item != null) {
                            if (Accounts.myContact() != null) {
                                item.setTitle("Мои файлы");
                                show_my_files = true;
                            }
                            item.setVisible(show_my_files);
                        }

                        ViewUtils.styleMenu(popupMenuMenu, activity);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem != null) {
                                    int itemId = menuItem.getItemId();
                                    int folderMode;
                                    if (itemId != R.id.action_webdav_files_with_user) {
                                        if (itemId != R.id.action_webdav_user_files) {
                                            folderMode = -1;
                                        } else {
                                            folderMode = 3;
                                        }
                                    } else {
                                        folderMode = 2;
                                    }
                                    if (folderMode < 0)
                                        return true;
                                    // With the files page already shown, the folder opens in
                                    // place; otherwise the files tab is launched with the chosen
                                    // mode.
                                    if (isPublicFilesSelected()) {
                                        BaseFragment f = (BaseFragment) getCurrentFragment();
                                        if (f != null && (f instanceof OtherUserPublicFilesFragment)) {
                                            ((OtherUserPublicFilesFragment) f).openFolder(folderMode, null, null, null, null);
                                            return true;
                                        }
                                    }
                                    HashMap<String, String> options = new HashMap<>();
                                    options.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                                    launchFragment(tabName, options, false);
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    } else {
                        launchFragment(tabName, null, false);
                    }
                }
            };

            // Builds a strip tab view from the caption: an icon picked by caption (an unknown one
            // gives an empty icon name) and a count badge that starts hidden.
            TabViewFactory factory = new TabViewFactory() {

                @Override
                public LinearLayout createTabView(String tabName, boolean textOpaque) {
                    if (tabName == null)
                        return null;

                    BaseActivity activity_ = activity;

                    if (!BaseActivity.isAlive(activity_))
                        return null;

                    String tabIcon = null;

                    if (tabName.equals(StringUtils.getString(activity_, R.string.action_messages_with_user))) {
                        tabIcon = "vmg_new_messages";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_forum_with_user))) {
                        tabIcon = "vmg_forums_white";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_public_files_with_user))) {
                        // On a contact the files tab shows the shared-files icon; other elements
                        // show the plain one.
                        tabIcon = element instanceof Contact ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_marks_with_user))) {
                        tabIcon = "vmg_flag_important";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_other_user_info))) {
                        tabIcon = "vmg_tabs_info";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_element_messages))) {
                        tabIcon = "vmg_new_messages";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_element_forums))) { // FORUM
                        tabIcon = "vmg_forums_white";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_element_public_files))) { // PUBLIC FILES
                        tabIcon = "vmg_public_files_icon_yellow_for_tab";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_element_marks))) {  // MARKS
                        tabIcon = "vmg_flag_important";
                    } else if (tabName.equals(StringUtils.getString(activity_, R.string.action_element_info))) {  // INFO
                        tabIcon = "vmg_tabs_info";
                    }

                    // A copy from the constant state plus mutate keeps changes to this icon from
                    // reaching other tabs.
                    Drawable icon = ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(tabIcon, ""))
                            .getConstantState().newDrawable().mutate();

                    float dp3_75 = 3.75f;
                    int padding = ViewUtils.dpToPx(dp3_75, activity_);

                    View tab_indicator = BaseActivity.getInflater(activity_).inflate(R.layout.tab_indicator_with_number, null, false);

                    RelativeLayout tabWithNumberLayout = (RelativeLayout) tab_indicator.findViewById(R.id.tabWithNumberLayout);
                    tabWithNumberLayout.setPadding(0, padding, 0, padding);

                    ImageView indicatorImg = (ImageView) tab_indicator.findViewById(R.id.tabWithNumberIndicatorImg);

                    float tabWidth = ResourceUtils.getTabWidth(activity_);
                    float tabHeight = ResourceUtils.getTabHeight(activity_);
                    float timesTabWidth = 0.5f;
                    float timesTabHeight = 0.5f;
                    ResourceUtils.setSize(indicatorImg,
                            (int) (tabWidth * timesTabWidth),
                            (int) (tabHeight * timesTabHeight));
                    indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Tabs created with textOpaque false are drawn at 30% alpha.
                    indicatorImg.setAlpha(textOpaque ? 1.0f : 0.3f);
                    indicatorImg.setImageDrawable(icon);

                    RelativeLayout tabWithNumberRelayiveLayout = (RelativeLayout) tab_indicator.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView countText = (TextView) tab_indicator.findViewById(R.id.tabWithNumberCountText);
                    ViewUtils.applyFont(countText, activity_);
                    countText.setIncludeFontPadding(false);
                    // Counter text is 17/24 of the base text size.
                    ViewUtils.setTextSize(countText, ViewUtils.baseTextSize * 17.0f / 24.0f);
                    ViewUtils.applyCounterStyle(countText, activity_);

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rlp.setMargins(0, 0, 0, 0);
                    // The count badge sits to the right of the icon, aligned with its top.
                    rlp.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    rlp.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    tabWithNumberRelayiveLayout.setLayoutParams(rlp);
                    tabWithNumberRelayiveLayout.setVisibility(View.GONE);

                    LinearLayout layoutWrapper = new LinearLayout(activity_);
                    layoutWrapper.addView(tab_indicator);

                    return layoutWrapper;
                }
            };

            String tab_name ;

            // Users get messages, forum, files (when on), marks and info; other elements use their
            // own captions in the same order, with messages added through addTabWithOptions.
            if (isUserElement(element)) {
                tab_name = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);

                tab_name = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);

                if (publicFilesEnabled) {
                    tab_name = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(tab_name, tabClickListener, factory);
                    tabTags.add(tab_name);
                }

                tab_name = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);

                tab_name = StringUtils.getString(activity, R.string.action_other_user_info);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);
            } else {
                tab_name = StringUtils.getString(activity, R.string.action_element_messages);
                tabsController.addTabWithOptions(tab_name, tabClickListener, factory, true, false);
                tabTags.add(tab_name);

                tab_name = StringUtils.getString(activity, R.string.action_element_forums);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);

                if (publicFilesEnabled) {
                    tab_name = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsController.addTab(tab_name, tabClickListener, factory);
                    tabTags.add(tab_name);
                }

                tab_name = StringUtils.getString(activity, R.string.action_element_marks);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);

                tab_name = StringUtils.getString(activity, R.string.action_element_info);
                tabsController.addTab(tab_name, tabClickListener, factory);
                tabTags.add(tab_name);
            }

            tabsController.invalidateTabsWidth();
            // The first tab is selected after widths are computed.
            tabsController.selectTab(0);
            return;
        }
        // TabHost path: the strip controller's views are hidden; this path has no files tab, and
        // the messages tab of a non-user element is faded.
        if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
        if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);
        if (tabHost!=null)
        {
            tabHost.setup();
            tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);

            String tab_name ;

            if (isUserElement(element)) {
                tab_name = StringUtils.getString(activity, R.string.action_messages_with_user);
                addTab(tab_name, "@drawable;vmg_empty;vmg_new_messages");

                tab_name = StringUtils.getString(activity, R.string.action_forum_with_user);
                addTab(tab_name, "@drawable;vmg_empty;vmg_forums_white");

                tab_name = StringUtils.getString(activity, R.string.action_marks_with_user);
                addTab(tab_name, "@drawable;vmg_empty;vmg_flag_important");

                tab_name = StringUtils.getString(activity, R.string.action_other_user_info);
                addTab(tab_name, "@drawable;vmg_empty;vmg_tabs_info");
            } else {
                tab_name = StringUtils.getString(activity, R.string.action_element_messages);
                addTabIcon(tab_name, "@drawable;vmg_empty;vmg_new_messages", false);

                tab_name = StringUtils.getString(activity, R.string.action_element_forums);
                addTab(tab_name, "@drawable;vmg_empty;vmg_forums_white");

                tab_name = StringUtils.getString(activity, R.string.action_element_marks);
                addTab(tab_name, "@drawable;vmg_empty;vmg_flag_important");

                tab_name = StringUtils.getString(activity, R.string.action_element_info);
                addTab(tab_name, "@drawable;vmg_empty;vmg_tabs_info");
            }

            // Weights are computed after every tab exists, since updateTabsWidth measures them
            // all.
            updateTabsWidth();

            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tag) {
                    // A user's tab change launches its fragment; a change made by selectTab is
                    // skipped once.
                    if (!suppressTabChange) launchFragment(tag, null, false);
                    else suppressTabChange = false;
                }
            });
        }
        else
            Logger.warn("OERC", elementKey + "initTabs !!! no tab host !!!");
    }

    /**
     * Refreshes everything for the element: action bar, header, badges and info icon. It then
     * checks whether the feed appeared or vanished and rebuilds the tabs if so. It returns at once
     * until setReady(true).
     */
    public      void     refreshAll     ()
    {
        if (!initialized) return;

        AppLog.logElement(element);
        activity.updateActionBarButtons();

        updateHeader           (badgeOwner);
        invalidateMessagesTab();
        invalidateForumTab   ();

        onPreRefresh();

        invalidateMarksTab   ();
        invalidateInfoTab    ();
        boolean             feedPrevious = feedEnabled;
        // The feed follows element.hasForum() on each refresh; a change edits enabledTabIds and
        // keeps the same page selected.
        feedEnabled = element.hasForum();

        if (feedEnabled!=feedPrevious) {
            int          count    = tabPager.getCurrentItem();
            // The feed page sits at index 1 for contacts, after messages, and at 0 for other
            // elements.
            int  fragmentIdx      = isCurrentUser() ? 1 : 0;
            String       feedTabId =  enabledTabIds.get(count);
            boolean      current   = feedTabId!=null && feedTabId.equals("feed_tab");

            // Removing first keeps one "feed_tab" in the list whichever way the change goes.
            enabledTabIds.remove("feed_tab");

            // Example: a contact's pages [messages, feed, marks, info] with marks (2) shown; the
            // feed vanishes, giving [messages, marks, info], and 2 becomes 1, still marks. If the
            // feed was shown, page 0 is selected.
            if (!feedEnabled) {
                if (!current)
                    count--;
                else
                    count = 0;
            }
            else {
                // Example: pages [messages, files, marks, info] with marks (2) shown; the feed
                // appears at 1 and 2 becomes 3, still marks.
                enabledTabIds.add(fragmentIdx, "feed_tab");

                if (count>=fragmentIdx)
                    count++;
            }

            setupTabs(enabledTabIds,count);
        }
    }

    /**
     * Fills the header: avatar and status icons through measureHeaderIcons, the name and the
     * subtitle. It turns auto-refresh on when isInfoFragmentSelected is true, using the minute
     * from the status line. It returns early when any header view or the element is missing.
     */
    public      void  updateHeader   (Object badgeOwner)
    {
        if (avatarView == null  || statusView == null ||
                onlineView == null ||
                statusIconView == null  || extraIconView == null ||
                nameText    == null  ||
                subtitleText  == null)
            return;

        if (null==element) {
            return;
        }

        Drawable  avatar   = Element.getAvatarDrawable(element);

        avatarView.setImageDrawable(avatar);
        avatarView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View targetView      = avatarView;

        int  h              = targetView.getMeasuredHeight();
        int  w              = targetView.getMeasuredWidth();
        // The avatar's measured size seeds the maximums; the returned width is the size every
        // header icon was scaled to.
        int  avatar_w       = measureHeaderIcons(element, extraIconView,
                                             statusView, onlineView,
                                             avatarView, statusIconView,
                                             w, h, badgeOwner).x;
        String name               = getElementName(element);
        nameText.setText(name);

        Contact.StatusLine user_title_ext = getUserTitle(element);

        String              user_title     = user_title_ext.title;

        setAutoRefresh(isInfoFragmentSelected(), user_title_ext.minute);

        subtitleText.setText(user_title);

        if (headerInfoLayout!=null) {
            RelativeLayout.LayoutParams info_params
                    = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // The info area is as wide as the icons.
            info_params.width = avatar_w;

            headerInfoLayout  .setLayoutParams(info_params);
        }
    }

    /**
     * Draws the feed tab's unread badge; does nothing while the feed is off. The tab is found by
     * id in pager mode and by caption in tabTags otherwise.
     */
    public void invalidateForumTab() {
        if (!feedEnabled) return;

        View forumTabView = null;

        if (usePager) {
            if (tabLayout != null) {
                int i = allTabIds.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) forumTabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int strId = isUserElement(element) ? R.string.action_forum_with_user :
                    R.string.action_element_forums;
            forumTabView = getTabView(tabTags.indexOf(activity.getResources().getString(strId)));
        }

        if (null!=forumTabView) {
            forumTabLayout = (RelativeLayout) forumTabView.findViewById(R.id.tabWithNumberRelativeLayout);

            forumCountText = (TextView)       forumTabView.findViewById(R.id.tabWithNumberCountText);

            if (forumBadge==null)
                forumBadge    = new TabBadge();

            forumBadge.layout     = forumTabLayout;
            forumBadge.countText  = forumCountText;
            forumBadge.tag        = "OERC.ELEMENT_TAB_FORUM_TAG";
            forumBadge.element    = element;

            // Important unread items make the badge animate; plain unread items get the static
            // counter style.
            int     total       = CounterUtil.getUnread(element);
            boolean pending     = CounterUtil.getImportantCount(element) > 0;

            // No unread items, or a count that formats to an empty string, hides the badge and
            // stops its animation.
            if (total <= 0) {
                if (null!=forumTabLayout)
                    forumTabLayout.setVisibility(View.GONE);

                BadgeAnimator.updateTarget(0x14d, forumBadge, false,
                                                 "oneElementForumsTab", badgeOwner);

                if (null!=forumCountText)
                    forumCountText.setText("");
            } else {
                String          forumCountTextStr = StringUtils.formatCount(total);

                if (0==forumCountTextStr.length()) {

                    BadgeAnimator.updateTarget(0x14d, forumBadge, false,
                                                     "oneElementForumsTab", badgeOwner);

                    if (forumTabLayout!=null)
                        forumTabLayout.setVisibility(View.GONE);
                }
                else {
                    if (forumCountText != null)
                        forumCountText.setText(forumCountTextStr);

                    // While animating, the badge's visibility is left to BadgeAnimator.
                    if (pending) {

                        BadgeAnimator.updateTarget(0x14d, forumBadge, true,
                                "oneElementForumsTab", badgeOwner);
                    }
                    else {
                        BadgeAnimator.updateTarget(0x14d, forumBadge, false,
                                                         "oneElementForumsTab", badgeOwner);

                        forumCountText.setTextColor(BaseActivity.counterTextColor);

                        BackgroundUtils.setBackground(forumTabLayout,
                                new Shapes.CounterBackground(BaseActivity.counterBackgroundColor));

                        BaseActivity.styleCounter(forumTabLayout, forumCountText);

                        if (forumTabLayout!=null)
                            forumTabLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
            Logger.warn("OERC", "invalidateForumTab !!! no tab host !!!");
    }

    /**
     * Redraws the marks tab icon from buildBadgeSpec and shows the separate alarm icon only when
     * alarm is positive, which is the case where the spec leaves out its clock.
     */
    public      void  invalidateMarksTab   ()
    {
        View marksTabView = null;

        if (usePager) {
            if (tabLayout != null) {
                int i = allTabIds.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) marksTabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int strId = isUserElement(element) ? R.string.action_marks_with_user :
                    R.string.action_element_marks;
            marksTabView = getTabView(tabTags.indexOf(activity.getResources().getString(strId)));
        } else {
            Logger.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
        }

        if (null != marksTabView) {
            ImageView indicatorImg = (ImageView) marksTabView.findViewById(R.id.tabWithNumberIndicatorImg);
            if (indicatorImg != null ) {
                boolean favorite = element!=null ? CounterUtil.isPinned(element) : false;

                // Without an element, alarm is -1, so the spec draws the empty clock.
                int     alarm          = element!=null ? element.getAlarmCount(3) : -1;
                int     tabflag        = element!=null ? element.getTabFlag() : 0;

                String  indicatorSpec = buildBadgeSpec(favorite, alarm, tabflag);
                boolean have_alarm    = alarm>0;

                float timesSpecX   = 0.64f;
                float timesSpecY   = 1.00f;

                ImageView alarmIcon = (ImageView) marksTabView.findViewById(R.id.tabWithNumberAlarmImg);
                if (alarmIcon != null) {
                    if (have_alarm) {
                        float width = ResourceUtils.getTabWidth(activity);
                        float height = ResourceUtils.getTabHeight(activity);

                        RelativeLayout.LayoutParams alarmIconParams = (RelativeLayout.LayoutParams) alarmIcon.getLayoutParams();

                        // Margins are fractions of the tab size; for example, a 400x200 tab gives
                        // a left margin of 10 and a bottom margin of 2 (200*5/400 = 2.5,
                        // truncated).
                        alarmIconParams.setMargins((int) (width * 10.0f / 400.0f), 0, 0, (int) (height * 5.0f / 400.0f));
                        alarmIcon.setLayoutParams(alarmIconParams);

                        alarmIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));

                        // The alarm icon is shown only when the animator result is not negative.
                        if (0 <= BadgeAnimator.updateTarget(0x6F, alarmIcon, true,
                                                           "allMarksAlarmsIcon", activity))
                            alarmIcon.setVisibility(View.VISIBLE);

                    } else {
                        if(0 == BadgeAnimator.updateTarget(0x6F, alarmIcon, false,
                                                         "allMarksAlarmsIcon", activity)) {
                            alarmIcon.setPivotX(0);
                            alarmIcon.setPivotY(0);
                            alarmIcon.setRotation(0);
                        }

                        alarmIcon.setVisibility(View.GONE);
                    }
                }

                // Half the tab size is divided by the spec's base scale so the scaled base fills
                // that half; for example, a 200-pixel wide tab gives 100/0.64, so 156.
                int marks_tab_img_width = (int) ((int) (ResourceUtils.getTabSize().width * 0.5f) / timesSpecX);
                int marks_tab_img_height = (int) ((int) (ResourceUtils.getTabSize().height * 0.5f) / timesSpecY);

                ResourceUtils.setSize(indicatorImg,  marks_tab_img_width, marks_tab_img_height);
                indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
                indicatorImg.setImageDrawable(ResourceUtils.getDrawable(indicatorSpec));
            }
        }
    }

    /**
     * Draws the unread badge of the messages tab, for users only, the same way as the feed badge
     * but with no static style: any non-empty count animates.
     */
    public      void  invalidateMessagesTab()
    {
        if (!isUserElement(element)) return;

        View messagesTabView = null;

        if (usePager) {
            if (tabLayout != null) {
                int i = allTabIds.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) messagesTabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            messagesTabView = getTabView(tabTags.indexOf(activity.getResources().getString(R.string.action_messages_with_user)));
        } else {
            Logger.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
        }

        if (null!=messagesTabView) {
            messagesTabLayout  = (RelativeLayout) messagesTabView.findViewById(R.id.tabWithNumberRelativeLayout);

            messagesCountText  = (TextView)       messagesTabView.findViewById(R.id.tabWithNumberCountText);

            if (messagesBadge==null)
                messagesBadge    = new TabBadge();

            messagesBadge.layout     = messagesTabLayout;
            messagesBadge.countText  = messagesCountText;
            messagesBadge.tag        = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            messagesBadge.element    = element;

            int messagesTabTotalCount = CounterUtil.getUnread(element);

            // No unread messages hides the badge, stops its animation and clears the text.
            if (messagesTabTotalCount<=0) {
                if (null!=messagesTabLayout)
                    messagesTabLayout.setVisibility(View.GONE);

                BadgeAnimator.updateTarget(0x14d, messagesBadge, false,
                                                 "oneElementMessagesTab", badgeOwner);

                if (null!=messagesCountText)
                    messagesCountText.setText("");
            }
            else {
                String messagesCountTextStr = StringUtils.formatCount(messagesTabTotalCount);

                if (null!=messagesCountText)
                    messagesCountText.setText(messagesCountTextStr);

                if (messagesCountTextStr.length()!=0) {
                    BadgeAnimator.updateTarget(0x14d, messagesBadge, true,
                                                     "oneElementMessagesTab", badgeOwner);
                }
                else {
                    BadgeAnimator.updateTarget(0x14d, messagesBadge, false,
                                                     "oneElementMessagesTab", badgeOwner);
                    if (null!=messagesTabLayout)
                        messagesTabLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Styles and wires the More button once, then sets its visibility on every call: shown only
     * for groups whose service is added. The setup flag is set even when the views were missing.
     */
    public void setupMoreButton() {
        if (!moreButtonSetUp) {
            if (moreButtonLayout != null && moreButton != null) {
                Drawable btn_bg     = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);

                if (btn_bg!=null) {
                    // Each background step works on its own mutable copy, so recoloring its fill
                    // to green leaves the shared resource untouched.
                    btn_bg = btn_bg.getConstantState().newDrawable().mutate();

                    BackgroundUtils.setBackground(moreButton,
                            btn_bg);
                    btn_bg = moreButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) (btn_bg)).setColor(Color.parseColor("#00B300"));
                    BackgroundUtils.setBackground(moreButton,
                            btn_bg);
                }

                int                   padding   = ViewUtils.dpToPx(5.0f, activity);

                ViewUtils.applyFont(moreButton, activity);
                moreButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(moreButton, ViewUtils.baseTextSize);
                moreButton.setTypeface(moreButton.getTypeface(), Typeface.BOLD);
                // Horizontal padding is four times the vertical 5dp.
                moreButton.setPadding(padding * 4, padding, padding * 4, padding);
                moreButtonLayout.setVisibility(View.GONE);

                View.OnClickListener     moreButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click opens the element's More actions only while the activity is
                        // alive.
                        if (BaseActivity.isAlive(activity))
                            BaseActivity.showElementMore(element, activity);
                    }
                };

                moreButton      .setOnClickListener(moreButtonClickListener);
                moreButtonLayout.setOnClickListener(moreButtonClickListener);
            }
            moreButtonSetUp = true;
        }

        if (moreButtonLayout != null) {
            boolean showButton = isGroup();

            if (showButton)
                showButton = ServiceCheck.isAdded(element);

            moreButtonLayout.setVisibility(showButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Passes clicks on to the listener given to the constructor; nothing happens without one.
     */
    @Override public void onClick(View v)
    {
        if (clickListener!=null)
            clickListener.onClick(v);
    }

    /**
     * Switches to the tab named by a fragment. It needs a TabHost even with the strip controller
     * and only logs without one. A name that starts with the current tab's tag is left alone. An
     * unmatched name changes nothing.
     */
    public void selectTab(final String name) {
        if (tabHost != null) {
            String current_tab = StringUtils.orDefault(useTabsController ? tabsController.getCurrentTabTag() : tabHost.getCurrentTabTag(), "");

            if (name != null && !name.startsWith(current_tab)) {
                String tag = findTabByName(name);
                if (tag.length() > 0) {
                    if (useTabsController) {
                        if (tabsController != null) {
                            tabsController.setCurrentTabByTag(tag);
                        }
                    } else {
                        // The flag makes the TabHost listener skip launchFragment for this
                        // programmatic switch.
                        suppressTabChange = true;
                        tabHost.setCurrentTabByTag(tag);
                    }
                }
            }
        }
        else Logger.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(name, "(null)")));
    }

    /**
     * Sets TabHost tab weights so the tabs fill the width. When the sum of natural widths differs
     * from the screen width, each tab gets an equal share unless that share is below the widest
     * tab, in which case widths scale with the ratio. Any leftover is then spread. Example: screen
     * 1000, widths 200, 300 and 100 (sum 600, average 333 ≥ 300) give 333 each, then 334 each.
     */
    public void updateTabsWidth() {
        Logger.debug("OERC", ">tabs:elem");
        if (useTabsController) {
            if (tabsController != null) {
                tabsController.invalidateTabsWidth();
            } else {
                Logger.warn("OERC", elementKey + "invalidateTabsWidth !!! no tabsController !!!");
            }
            return;
        }

        if (tabHost != null) {
            ArrayList<Integer> tabWidth     = new ArrayList<Integer>();
            int tabCountClosedChat = tabHost.getTabWidget().getTabCount();
            int max                = 0;
            int sum                = 0;

            for (int i = 0; i < tabCountClosedChat; i++) {
                View     view = tabHost.getTabWidget().getChildAt(i);
                int w    = 0;

                if (view != null) {
                    view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    w    = view.getMeasuredWidth();

                    if (w > max)
                        max = w;

                    sum += w;

                }
                Logger.debug("OERC", String.format(">tabs:elem %d need %d", i,w));

                tabWidth.add(w);
            }

            int totalWidth = getScreenWidth();

            Logger.debug("OERC", String.format(">tabs:elem max -> %d", max));
            Logger.debug("OERC", String.format(">tabs:elem screen - %d", totalWidth));
            Logger.debug("OERC", String.format(">tabs:elem total - %d", sum));

            if (totalWidth != sum && sum > 0) {
                float avWidth = (float) totalWidth / (float) tabCountClosedChat;

                Logger.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int) avWidth));

                // Example of scaling: screen 600, widths 300, 400 and 100 (sum 800, average 200 <
                // 400) give 225, 300 and 75.
                boolean use_coeff = avWidth < max;
                int used_width = 0;

                for (int i = 0; i < tabCountClosedChat; i++) {
                    int w = tabWidth.get(i);
                    float coeff = w * (float) totalWidth / (float) sum;
                    if (use_coeff)
                        w = (int) coeff;
                    else
                        w = (int) avWidth;

                    used_width += w;

                    tabWidth.set(i, w);
                }

                // The leftover adds n-1 to the unused width and is spread evenly, with the
                // remainder going one by one to the first tabs; with the scaling example, sp = 2
                // gives 226, 301 and 75.
                int sp = totalWidth - used_width + (tabCountClosedChat - 1);

                if (sp > 0) {
                    int one    = (int) ((float) sp / (float) tabCountClosedChat);
                    int l      = sp - one * tabCountClosedChat;

                    Logger.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", sp,one,l));

                    for (int i = 0; i < tabCountClosedChat; i++) {
                        int w = tabWidth.get(i) + one;

                        if (l > 0) {
                            l--;
                            w++;
                        }

                        Logger.debug("OERC", String.format(">tabs:elem %d w -> %d", i,w));

                        tabWidth.set(i, w);
                    }
                }
            }

            sum = 0;

            for (int i = 0; i < tabCountClosedChat; i++) {
                View view = tabHost.getTabWidget().getChildAt(i);
                if (view != null) {
                    LinearLayout.LayoutParams targetViewParams
                            = (LinearLayout.LayoutParams) view.getLayoutParams();

                    int w = tabWidth.get(i);

                    // Weights equal the pixel widths, and the weight sum is set to their total, so
                    // each tab gets its share of the width.
                    targetViewParams.weight = w;

                    sum += w;

                    Logger.debug("OERC", String.format(">tabs:elem %d w f -> %d", i,w));

                    view.setLayoutParams(targetViewParams);
                }
            }

            tabHost.getTabWidget().setWeightSum(sum);
        } else {
            Logger.warn("OERC", elementKey + "invalidateTabsWidth !!! no tab host !!!");
        }
    }

    /**
     * True only for a contact whose needsAutoRefresh is true; this alone decides whether
     * updateHeader turns on auto-refresh.
     */
    public boolean isInfoFragmentSelected() {
        boolean     isUser     = element != null && isUserElement(element);

        if (isUser)
            return ((Contact)element).needsAutoRefresh();

        return false;
    }

    /**
     * The feed tab counts as shown only while the feed is on. In pager mode the current page id
     * decides; otherwise feedCondition does.
     */
    public boolean isFeedSelected() {
        if (!feedEnabled) return false;
        if (usePager) {
            if (tabPager == null || enabledTabIds == null) return false;
            return "feed_tab".equals(getCurrentTabId());
        }
        if (feedCondition != null) return feedCondition.isAvailable();
        return false;
    }

    /**
     * Decided only by markAllCondition; without one it is false.
     */
    public boolean canMarkAllRead() {
        return markAllCondition != null && markAllCondition.isAvailable();
    }

    public boolean isInfoSelected() {
        if (usePager) {
            if (tabPager == null || enabledTabIds == null) return false;
            return "info_tab".equals(getCurrentTabId());
        }
        return infoCondition != null && infoCondition.isAvailable();
    }

    public boolean isMarksSelected() {
        if (usePager) {
            if (tabPager == null || enabledTabIds == null) return false;
            return "marks_tab".equals(getCurrentTabId());
        }
        return marksCondition != null && marksCondition.isAvailable();
    }

    /**
     * In pager mode the messages tab counts only on contact profiles; otherwise messagesCondition
     * decides.
     */
    public boolean isMessagesSelected() {
        if (usePager) {
            if (tabPager == null || enabledTabIds == null || !isCurrentUser()) return false;
            return "messages_tab".equals(getCurrentTabId());
        }
        return messagesCondition != null && messagesCondition.isAvailable();
    }

    /**
     * In pager mode the current page id decides while files are on; outside pager mode the answer
     * comes from infoCondition.
     */
    public boolean isPublicFilesSelected() {
        if (usePager) {
            if (tabPager == null || enabledTabIds == null || !publicFilesEnabled) return false;
            return "public_files_tab".equals(getCurrentTabId());
        }
        return infoCondition != null && infoCondition.isAvailable();
    }

    /** Shows (true) or hides the tab strip, e.g. while a page's search takes the screen. */
    public void setActionBarVisible(boolean visible) {
        // Without a TabLayout there is nothing to show or hide.
        if (tabLayout != null)
            tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
