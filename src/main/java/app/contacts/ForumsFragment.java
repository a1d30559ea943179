/*
 * Shows the user's channels and forums in a ListView and lets the user open, pin, move, subscribe
 * to, join and leave them through a per-row popup menu. reloadForums gathers entries from one of
 * two sources, sorts them and refills the shared items list that the ForumsAdapter was constructed
 * with. In channels mode the source is ServiceSync's pending web services, sorted by
 * ForumOrderComparator. Otherwise it merges loaded elements, channel states and the current user's
 * children, sorted by ChannelOrderComparator or by the manual order when sortingMode is 1.
 * handleMessage reloads or just repaints in response to posted messages. ChangePositionTask and
 * EntityEntryTask report back through messages 154 and 155, carrying a PositionResult or an
 * EntryResult.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import account.AccountType;
import storage.LocalDatabase;
import storage.SaveRequests;
import adapter.ForumsAdapter;
import adapter.ForumsAdapter.ItemEntry;
import app.core.Accounts;
import core.AppLog;
import core.Codes;
import counter.CounterUtil;
import app.favorites.FavoritesManager;
import counters.ForumOrder;
import counters.ServiceCheck;
import app.animation.AppFeatures;
import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.DelayedRunner;
import app.animation.ForumApi;
import app.animation.ImageLoader;
import app.animation.JsonUtils;
import helpers.ListMoveRules;
import app.animation.ListViewUtils;
import app.animation.Logger;
import app.animation.PopupMenus;
import app.animation.PopupMenus.Item;
import app.animation.Prefs;
import app.animation.ServiceSync;
import app.animation.ServerUrls;
import app.animation.UserAgentHelper;
import app.animation.ViewUtils;
import model.ChatFactory;
import model.Element;
import app.model.ElementKind;
import model.WebService;
import element.UiSettings;
import util.QueryParams;
import util.StringUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import ru.talvovan.app_288000025840.R;

public class ForumsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared row list; after a reload every row is an ItemEntry wrapper. The adapter is
     * constructed over this very object and SubscribeDialogListener edits it directly, so it is
     * always cleared and refilled in place, never reassigned.
     */
    ArrayList<Object> items = new ArrayList<>();
    ForumsAdapter forumsAdapter;
    private RelativeLayout noForumsLayout;
    private ListView listView;
    private String tabName;
    /**
     * 1 selects manual order: moves are allowed and ForumOrder.ManualComparator sorts. Any other
     * value sorts with ChannelOrderComparator. It is read from Prefs in newInstance and onCreate,
     * and written by setSortingMode.
     */
    private int sortingMode = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener2 = null;
    /**
     * One-shot request taken from the arguments. The next resorting reload jumps to the first
     * unread row and clears the flag.
     */
    private boolean scrollToFirstUnread = false;
    private boolean viewCreated = false; // чтобы не инициализировать всё по несколько раз

    static {
        // Creates the shared ChangePositionTask while the class loads, so the instance exists
        // before any run reads it.
        ChangePositionTask.getInstance();
    }

    private void openMainMenu() {
        ContactsMainMenuActivity m = (ContactsMainMenuActivity) getActivity();
        m.openMainMenu();
    }

    /**
     * True only for a non-null element whose type is not 9 and that ServiceCheck does not report
     * as subscribed. ChannelOrderComparator places such elements after the others.
     */
    public static boolean isVisibleForum(final Element entity) {
        if (entity == null)
            return false;
        if (entity.getType() == 9) {
            return false;
        }
        return !ServiceCheck.isSubscribed(entity);
    }

    private Element getForum(int forumId, int type) {
        // A negative id or type, such as the -1 a failed tag parse yields, returns null without a
        // lookup.
        if (forumId < 0 || type < 0) {
            return null;
        }
        return ChatFactory.getElement(forumId, type);
    }

    public static String tabKey() {
        return "main:forums";
    }

    /**
     * Rebuilds items on the fragment's runner. With resort true it also notifies the adapter and
     * then either restores the previous scroll position or jumps to the first unread row. With
     * false it only fills the list, which is what setupView needs before the adapter exists.
     */
    private void reloadForums(boolean resort) {
        BaseActivity.runOnFragment(this, new Runnable() {
            @Override
            public void run() {
                // Scroll state is captured before the list changes: the first visible index and
                // the pixel offset of its top edge below the list padding. For example, a child
                // top of -20 with a padding of 10 gives an offset of -30.
                int getTopItemPosn = -1;
                int getSubItemsChildren = 0;
                if (listView != null) {
                    final View v = listView.getChildAt(0);
                    if (v != null) {
                        getTopItemPosn = listView.getFirstVisiblePosition();
                        getSubItemsChildren = v.getTop() - listView.getPaddingTop();
                    }
                }

                // A set, so an element reached through several sources is listed once, going by
                // its equals and hashCode.
                HashSet<Object> forums = new HashSet<>();
                boolean useLocalCache = true;
                // In channels mode only ServiceSync's pending web services are listed. Setting
                // useLocalCache to false later selects ForumOrderComparator for them.
                if (AppLog.isChannelsMode()) {
                    useLocalCache = false;
                    ArrayList<WebService> items = ServiceSync.getPendingItems();
                    if (items != null) {
                        forums.addAll(items);
                    }
                } else {
                    HashSet<Element> loadedElements = CounterUtil.loadedElements;
                    if (loadedElements != null) {
                        forums.addAll(loadedElements);
                    }
                    // ServiceCheck is refreshed before its channelStates map is read.
                    ServiceCheck.refresh();
                    if (ServiceCheck.channelStates != null) {
                        // An empty channel-state map falls back to AccountType.defaultChannels; a
                        // null map adds nothing.
                        forums.addAll(ServiceCheck.channelStates.size() > 0 ? ServiceCheck.channelStates.keySet() : AccountType.defaultChannels);
                    }
                    // The user's own children are added only when there is a current user.
                    final Element self = Accounts.getCurrentUser();
                    if (self != null) {
                        final HashSet<Element> selfChannels = self.getChildren().getElements();
                        final Iterator<Element> it = selfChannels.iterator();
                        // Of the user's children, only types 1, 4 and 10 are kept. A type 10 child
                        // is replaced by the type 4 element fetched for its forum id, and children
                        // for which Element.isExcluded holds are dropped.
                        Integer[] allowedTypes = new Integer[]{1, 4, 10};
                        List<Integer> allowedTypesList = new ArrayList<>(Arrays.asList(allowedTypes));
                        while (it.hasNext()) {
                            final Element e = it.next();
                            boolean remove = e == null;
                            if (!remove) {
                                remove = !allowedTypesList.contains(e.getType());
                                if (!remove) {
                                    if (e.getType() == 10) {
                                        Element community = ChatFactory.getElement(e.getForumId(), 4);
                                        forums.add(community);
                                        remove = true;
                                    } else if (Element.isExcluded(e)) {
                                        remove = true;
                                    }
                                }
                            }
                            if (remove) {
                                // Removal goes through the iterator, which is the only way to drop
                                // set entries during iteration without a
                                // ConcurrentModificationException.
                                it.remove();
                            }
                        }
                        forums.addAll(selfChannels);
                    }
                }

                // The set is copied into a list, because a set has no order that could be sorted.
                ArrayList<Object> elements = new ArrayList<>();
                elements.addAll(forums);
                Comparator comparator;
                if (useLocalCache) {
                    // ForumOrder.sortList runs first, then the comparator chosen by sortingMode
                    // orders the result. Collections.sort is stable, so elements the comparator
                    // ties on keep the order sortList left.
                    ForumOrder.sortList(elements);
                    if (sortingMode == 1) {
                        comparator = new ForumOrder.ManualComparator();
                    } else {
                        comparator = new ChannelOrderComparator();
                    }
                } else {
                    comparator = new ForumOrderComparator();
                }
                Collections.sort(elements, comparator);

                // Switches between the list and the empty-state layout based on the sorted result,
                // before it is wrapped.
                updateEmptyView(elements);

                // обертка объекта для listview
                final ArrayList<Object> array = new ArrayList<>();
                for (int i = 0; i < elements.size(); i++) {
                    // Each row is wrapped as an ItemEntry with a null second argument, the form
                    // the adapter and the row lookups expect.
                    array.add(new ItemEntry(elements.get(i), null));
                }
                if (resort) {
                    final int getTopItemPosition = getTopItemPosn;
                    final int getSubItemsChildrenPlusHeaderHeight = getSubItemsChildren;
                    // On this path the list is refilled only when an adapter exists to be notified
                    // of the change.
                    if (forumsAdapter != null) {
                        items.clear();
                        items.addAll(array);
                        forumsAdapter.notifyDataSetChanged();
                    }
                    // The first-unread jump takes precedence over restoring the old position. It
                    // happens once, because the flag is cleared before the jump.
                    if (scrollToFirstUnread) {
                        scrollToFirstUnread = false;
                        scrollToFirstUnread();
                    } else if (getTopItemPosition >= 0) {
                        scrollToPosition(getTopItemPosition, getSubItemsChildrenPlusHeaderHeight);
                    }
                } else {
                    // Without resort the rows change silently; nothing is notified and no scroll
                    // is restored.
                    items.clear();
                    items.addAll(array);
                }
            }
        });
    }

    /**
     * A null or empty list hides the ListView and shows the no-forums layout. Either view may
     * still be null before setupView has run.
     */
    private void updateEmptyView(ArrayList<Object> items) {
        boolean noForums = items == null || items.size() == 0;
        if (listView != null) {
            listView.setVisibility(noForums ? View.GONE : View.VISIBLE);
        }
        if (noForumsLayout != null) {
            noForumsLayout.setVisibility(noForums ? View.VISIBLE : View.GONE);
        }
    }

    public static ForumsFragment newInstance(String tabName, boolean scrollToFirstUnread) {
        Bundle hs = new Bundle();
        hs.putString("tab_name", tabName);
        // The flag travels as a string, "true" when set and empty otherwise. Readers test only
        // whether the value is non-empty.
        hs.putString("NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", scrollToFirstUnread ? String.valueOf(true) : "");

        ForumsFragment f = new ForumsFragment();
        // Also set on the new instance here; onCreate reads the same preference again.
        f.sortingMode = Prefs.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
        f.setArguments(hs);
        return f;
    }

    private void openChannelFromTag(View v) {
        if (v == null || v.getTag() == null) {
            return;
        }
        // The tag has the form "forumId;type". A missing or unparsable part becomes -1, which
        // leads to the not-available toast.
        String tag = v.getTag().toString();
        StringUtils.SplitIterator iterator = new StringUtils.SplitIterator(tag);
        int forumId = iterator.nextInt(";", -1);
        int type = iterator.nextInt(";", -1);
        if (forumId < 0 || type < 0) {
            Toast.makeText(getActivity(), "Канал не доступен", Toast.LENGTH_LONG).show();
            return;
        } else {
            // The channel's saved EL_CONTENT is parsed as query parameters, and feed_enabled
            // decides whether the channel opens. When the key is absent, the default is "0" for
            // type 2 and "1" otherwise. So a type 2 channel without the setting shows the toast,
            // while a type 1 channel without it opens.
            SaveRequests.ChannelRequest cr = SaveRequests.ChannelRequest.create(forumId, type);
            String json = cr.getParam("EL_CONTENT");
            json = LocalDatabase.normalizeNull(json, "null");
            HashMap<String, String> map = QueryParams.parse(json);
            boolean feedDefault = type == 2;
            String feedDefaultStr = feedDefault ? "0" : "1";
            String feedStr = StringUtils.defaultIfEmpty(map.get("feed_enabled"), feedDefaultStr);
            boolean enabled = feedStr.equals("1");
            if (enabled) {
                ContactsMainMenuActivity m = (ContactsMainMenuActivity) getActivity();
                m.openChannel(forumId, type, true);
            } else {
                Toast.makeText(getActivity(), "Канал не доступен", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Walks the visible positions and refreshes the whole adapter only when the entity is among
     * them; a change to an off-screen row waits for a later refresh. Any exception is logged and
     * swallowed.
     */
    private void repaintItem(Object entity) {
        try {
            int restoreScroll = listView.getFirstVisiblePosition();
            int itemsPosn = listView.getLastVisiblePosition();
            boolean sameBox = false;
            while (restoreScroll <= itemsPosn) {
                Element item = (Element) listView.getItemAtPosition(restoreScroll);
                sameBox = entity != null && Element.isSameElement(entity, item);
                if (sameBox)
                    break;
                restoreScroll++;
            }
            if (sameBox) {
                if (forumsAdapter != null) {
                    forumsAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e1) {
            Logger.logError(e1);
            Logger.warn("FA", "ForumsActivity repaintAll error");
        }
    }

    /**
     * Refreshes every row on the fragment's runner without rebuilding items.
     */
    private void notifyAdapter(final boolean resort, final Object entity) {
        BaseActivity.runOnFragment(this, new Runnable() {
            @Override
            public void run() {
                if (forumsAdapter != null) {
                    forumsAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Moves the forum one step, or to an end, within items while in manual order. Whatever text
     * result holds when the method leaves is shown as a toast by the finally block. Every refusal
     * therefore leaves a message there (a null forum keeps the initial one), and a successful move
     * leaves it null, so nothing is shown.
     */
    private void moveForum(final Element forum, boolean up, boolean fullMove) {
        String result = "Перемещение невозможно - не задан канал!";
        try {
            // Only manual order allows moves; any other mode is refused with a message.
            if (sortingMode != 1) {
                result = "Нельзя перемещать каналы при данной сортировке!";
                Logger.warn("FA", String.format("tryToChangeForumOrder wrong sortingMode=%d", sortingMode));
                return;
            } else if (forum == null) {
                Logger.warn("FA", "tryToChangeForumOrder forum=null");
                return;
            } else {
                // failures while searching or moving show no message
                result = null;
                int newPosition = -1;
                int oldPosition = -1;

                Element currentForum = null;
                Object entity = null;
                // Rows may be raw Elements or ItemEntry wrappers, so each row is unwrapped before
                // the equals check.
                for (int i = 0; i < items.size(); i++) {
                    entity = items.get(i);
                    if (entity == null) {
                        continue;
                    }
                    currentForum = null;
                    if (entity instanceof Element) {
                        currentForum = (Element) entity;
                    } else if (entity instanceof ItemEntry) {
                        Object e2 = ((ItemEntry) entity).entity;
                        if (e2 != null && e2 instanceof Element) {
                            currentForum = (Element) e2;
                        }
                    }
                    if (currentForum == null) {
                        continue;
                    }
                    if (currentForum.equals(forum)) {
                        oldPosition = i;
                        break;
                    }
                }

                // A forum that is not in the list cannot be moved.
                if (oldPosition < 0) {
                    result = "Перемещение невозможно - не задан канал!";
                    Logger.warn("FA", String.format("tryToChangeForumOrder no forum in list, forum=%s", forum.toString()));
                    return;
                }

                // Example with 5 rows and oldPosition 3: a single step up gives 2 and down gives
                // 4, while a full move gives 0 or 4.
                if (fullMove) {
                    if (up) {
                        newPosition = 0;
                    } else {
                        newPosition = items.size() - 1;
                    }
                } else {
                    // 1 шаг
                    if (up) {
                        newPosition = oldPosition - 1;
                    } else {
                        newPosition = oldPosition + 1;
                    }

                }

                // The target must lie within 0 to size-1. For example, a step up from row 0 gives
                // -1 and is refused.
                boolean validNewPosition = newPosition >= 0 && newPosition <= items.size() - 1;
                if (validNewPosition) {
                    Object entity2 = items.get(newPosition);
                    // A target row that is null or holds no Element is refused with a message.
                    if (entity2 != null) {
                        Element forum2 = null;
                        if (entity2 instanceof Element) {
                            forum2 = (Element) entity2;
                        } else if (entity2 instanceof ItemEntry) {
                            Object entity3 = ((ItemEntry) entity2).entity;
                            if (entity3 != null && entity3 instanceof Element) {
                                forum2 = (Element) entity3;
                            }
                        }
                        if (forum2 != null) {
                            boolean forum1IsPinned = CounterUtil.isPinned(forum);
                            boolean forum2IsPinned = CounterUtil.isPinned(forum2);
                            // Rows may only trade places with rows of the same pinned state, so a
                            // move never carries a row across the boundary between pinned and
                            // unpinned rows.
                            if (forum1IsPinned == forum2IsPinned) {
                                boolean moveToBottom = newPosition == items.size() - 1;
                                final Object item = entity;
                                final boolean end = moveToBottom;
                                final int position = newPosition;
                                // The list edit runs on the fragment's runner: the row is removed
                                // and then inserted at the target index. For [A,B,C,D], moving B
                                // down one step removes it, giving [A,C,D], and inserts it at
                                // index 2, giving [A,C,B,D].
                                BaseActivity.runOnFragment(this, new Runnable() {
                                    @Override
                                    public void run() {
                                        items.remove(item);
                                        // A target at the last index is appended, which puts the
                                        // row at the end of the shortened list.
                                        if (end) {
                                            items.add(item);
                                        } else {
                                            items.add(position, item);
                                        }
                                        // the manual order is saved as it is after the move
                                        ForumOrder.syncOrder(items);
                                        if (forumsAdapter != null) {
                                            forumsAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                // Success returns with result still null, so no toast appears.
                                return;
                            } else {
                                result = "Нельзя перемещать каналы с разной закрепленностью!";
                                Logger.warn("FA", String.format("tryToChangeForumOrder mixed states - %s",
                                        String.format("%d:%d pinned=%s -> %d:%d pinned=%s", forum.getType(), forum.getForumId(), forum1IsPinned, forum2.getType(), forum2.getForumId(), forum2IsPinned)));
                                return;
                            }
                        } else {
                            result = "Перемещение невозможно - не задана новая позиция!";
                            Logger.warn("FA", String.format("tryToChangeForumOrder forum at %d is null", newPosition));
                            return;
                        }
                    } else {
                        result = "Перемещение невозможно - не задана новая позиция!";
                        Logger.warn("FA", String.format("tryToChangeForumOrder forum at %d is null", newPosition));
                        return;
                    }
                } else {
                    result = "Перемещение невозможно - позиция за пределами списка!";
                    Logger.warn("FA", String.format("tryToChangeForumOrder wrong move %d->%d, forum=%s", oldPosition, newPosition, forum.toString()));
                    return;
                }
            }
        } finally {
            // A toast is shown only for a non-empty message.
            if (result != null && result.length() > 0) {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finds the popup-menu button of a visible row by matching its String tag to "forumId;type",
     * the same format the popup listener in setupView parses. It returns null when the forum is
     * scrolled off-screen, when the list is empty, or when the adapter or ListView is missing.
     */
    public View findForumPopupButton(Element entity) {
        if (entity == null) {
            return null;
        }
        if (items.size() == 0) {
            return null;
        }
        if (forumsAdapter == null) {
            return null;
        }
        if (listView == null) {
            return null;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (firstVisiblePosition < 0 || lastVisiblePosition < 0) {
            return null;
        }
        String tag = String.format("%d;%d", entity.getForumId(), entity.getType());
        View searchView = null;
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            // ListView children hold only the visible rows, so the adapter position is shifted by
            // the first visible one. For example, position 12 with first visible position 10 is
            // child 2.
            View itemView = listView.getChildAt(i - firstVisiblePosition);
            if (itemView != null) {
                try {
                    View button = itemView.findViewById(R.id.forumOneItemPopupMenuBtn);
                    if (button != null) {
                        Object tag2 = button.getTag();
                        if (tag2 != null && tag2 instanceof String) {
                            boolean found = ((String) tag2).equals(tag);
                            if (found) {
                                searchView = button;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return searchView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).logTab(tabName, "forumsActivity_resume");

        // A resorting reload on every resume brings the order and counters up to date and restores
        // the scroll position.
        reloadForums(true);

        // In channels mode, sync is switched on and the keys of every listed row are sent. A key
        // is a WebService's key or an Element's minitel id; rows with neither are skipped.
        if (AppLog.isChannelsMode()) {
            ServiceSync.setActive(true);
            ArrayList<String> keys = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Object entity = items.get(i);
                String key = null;
                if (entity != null) {
                    if (entity instanceof ItemEntry) {
                        entity = ((ItemEntry) entity).entity;
                    }
                    if (entity instanceof WebService) {
                        key = ((WebService) entity).getKey();
                    } else if (entity instanceof Element) {
                        key = ((Element) entity).getMinitelId();
                    }
                }
                if (key != null) {
                    keys.add(key);
                }
            }

            ForumApi.sendStatus(keys);
        }
    }


    /**
     * Returns the index of the first row whose important count is above zero. It returns 0 both
     * when that row is the first one and when no row qualifies, so in the second case callers
     * scroll to the top.
     */
    public int findFirstUnreadPosition() {
        if (items == null || items.size() == 0) {
            return 0;
        }
        int firstUnreadForum = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item == null) {
                continue;
            }
            Element forum = null;
            if (item instanceof Element) {
                forum = (Element) item;
            } else {
                if (item instanceof ItemEntry) {
                    Object itemEntry = ((ItemEntry) item).entity;
                    if (itemEntry != null && itemEntry instanceof Element) {
                        forum = (Element) itemEntry;
                    }
                }
            }
            if (forum != null && CounterUtil.getImportantCount(forum) > 0) {
                firstUnreadForum = i;
                break;
            }
        }
        return firstUnreadForum;
    }

    /**
     * Builds the adapter and wires the layout once per inflated view. viewCreated blocks repeated
     * calls, and onCreateView resets it for a freshly inflated view.
     */
    public void setupView(View topView, Bundle savedInstanceState) {
        if (viewCreated)
            return;

        if (topView == null)
            return;

        // Requests a fill without an adapter notify, since the adapter is created just below over
        // the same items list.
        reloadForums(false);

        // The first listener opens a channel from a row's tag; the second opens the context menu
        // for that row's forum.
        forumsAdapter = new ForumsAdapter((BaseActivity) getActivity(), items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelFromTag(view);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null || view.getTag() == null) {
                    return;
                }
                String tag = view.getTag().toString();
                StringUtils.SplitIterator iterator = new StringUtils.SplitIterator(tag);
                int forumId = iterator.nextInt(";", -1);
                int type = iterator.nextInt(";", -1);
                // Stricter than getForum: a zero id or type is ignored here as well.
                if (forumId > 0 && type > 0) {
                    Element forum = getForum(forumId, type);
                    if (forum == null) {
                        return;
                    }
                    showForumMenu(view, forum, false, null, false);
                }
            }
        }, this);

        RelativeLayout forumsListBgLayout = (RelativeLayout) topView.findViewById(R.id.forumsListBgLayout);
        forumsListBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), "bg clicked", Toast.LENGTH_LONG).show();
            }
        });

        // когда список подписок пустой
        noForumsLayout = (RelativeLayout) topView.findViewById(R.id.forumsNoForumsLayout);
        // Stays hidden until updateEmptyView decides which view to show.
        noForumsLayout.setVisibility(View.GONE);
        LinearLayout forumsNoForumsCaptionViewLayout = (LinearLayout) topView.findViewById(R.id.forumsNoForumsCaptionViewLayout);
        TextView forumsNoForumsCaptionView = (TextView) topView.findViewById(R.id.forumsNoForumsCaptionView);
        float fontScale = UiSettings.getFontScale();
        ViewUtils.applyFont(forumsNoForumsCaptionView, getMainActivity());
        ViewUtils.applyTextScale(forumsNoForumsCaptionView, fontScale);
        {
            // The padding follows the scaled text size; for example, a caption with 40px text gets
            // 40px on every side.
            int padding = (int) forumsNoForumsCaptionView.getTextSize();
            forumsNoForumsCaptionViewLayout.setPadding(padding, padding, padding, padding);
            forumsNoForumsCaptionViewLayout.setBackground(null);
        }
        LinearLayout forumsNoForumsAddForumLayout = (LinearLayout) topView.findViewById(R.id.forumsNoForumsAddForumLayout);
        TextView forumsNoForumsAddForumText = (TextView) topView.findViewById(R.id.forumsNoForumsAddForumText);
        ViewUtils.applyFont(forumsNoForumsAddForumText, getMainActivity());
        ViewUtils.applyTextScale(forumsNoForumsAddForumText, fontScale);
        {
            forumsNoForumsAddForumText.setIncludeFontPadding(false);
            // The padding is half the text size vertically and the full text size horizontally.
            // For 40px text that gives 20px at the top and bottom and 40px at the left and right.
            int padding = (int) (0.5f * forumsNoForumsAddForumText.getTextSize());
            forumsNoForumsAddForumLayout.setPadding(padding * 2, padding, padding * 2, padding);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainMenu();
                }
            };
            forumsNoForumsAddForumLayout.setOnClickListener(clickListener);
            forumsNoForumsAddForumText.setOnClickListener(clickListener);
        }

        // форумы
        listView = (ListView) topView.findViewById(R.id.forumsListView);
        // Rows are drawn without dividers over a fixed light background. The disabled transcript
        // mode keeps the list from scrolling to the bottom when its data changes.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setScrollbarFadingEnabled(false);
        listView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        ListViewUtils.applyListStyle(listView, getMainActivity(), true);
        listView.setAdapter(forumsAdapter);

        LinearLayout forumsListTopHeader = (LinearLayout) topView.findViewById(R.id.forumsListTopHeader);
        if (forumsListTopHeader != null) {
            forumsListTopHeader.setOnClickListener(this);
        }
        forumsListTopHeader.setVisibility(View.GONE);


        // Arguments are read after the list exists. The unread flag takes effect on the next
        // resorting reload, such as the one in onResume.
        Bundle savedPlus = resolveArguments(savedInstanceState);

        if (savedPlus != null) {
            scrollToFirstUnread = BundleUtils.getString(savedPlus, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", "").length() > 0;

            tabName = BundleUtils.getString(savedPlus, "tab_name", "");
        }
        ((ContactsMainMenuActivity) getActivity()).logTab(tabName, "forumsActivity_create");

        // Set only once everything above has been wired.
        viewCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).logTab(tabName, "forumsActivity_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean isManualSorting() {
        return sortingMode == 1;
    }

    /**
     * Only the tab name is saved; the first-unread flag is not carried over a state save.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;
        try {
            BundleUtils.putString(outState, "tab_name", StringUtils.defaultIfEmpty(tabName, ""));
        } catch (Exception ex) {
        }
    }

    @Override
    protected void applyPendingState(Bundle bundle) {
        super.applyPendingState(bundle);

        if (bundle == null)
            return;
        {
            // The current value serves as the fallback, and a key absent from the bundle leaves
            // the field untouched.
            BundleUtils.BundleValue value = BundleUtils.getBundleValue(bundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_FORUMS", scrollToFirstUnread ? String.valueOf(true) : "");
            boolean hasValue = value != null && value.present;
            if (hasValue) {
                scrollToFirstUnread = value.value.length() > 0;
            }
        }
        {
            BundleUtils.BundleValue value = BundleUtils.getBundleValue(bundle, "tab_name", tabName);
            boolean hasValue = value != null && value.present;
            if (hasValue) {
                tabName = value.value;
            }
        }
    }

    public void scrollToFirstUnread() {
        Logger.debug("FA", "scrollToFirstForumWithImportantUnread");

        int pos = findFirstUnreadPosition();

        Logger.debug("FA", "scrollToFirstForumWithImportantUnread pos=" + pos);

        // An offset of 0 puts the unread row at the top edge of the list.
        int gone = 0;
        scrollToPosition(pos, gone);
    }

    public void scrollToPosition(int index, int offset) {
        if (listView == null) {
            return;
        }
        // On SDK 21 and later, both the row and its pixel offset are restored. Older devices get
        // only the row, aligned to the top.
        if (AppLog.isSdkAtLeast(21)) {
            listView.setSelectionFromTop(index, offset);
        } else {
            listView.setSelection(index);
        }
    }

    @Override
    public String getTabKey() {
        return tabKey();
    }

    public void setSortingMode(boolean sortManual) {
        // In channels mode nothing changes, because that path always sorts with
        // ForumOrderComparator.
        if (AppLog.isChannelsMode()) {
            return;
        }
        int oldMode = sortingMode;
        sortingMode = sortManual ? 1 : 0;
        // Only a real change is persisted and triggers a resort; calling with the current mode
        // does nothing. The resort uses the same sortList-then-sort steps as reloadForums, but
        // applies them in place on the existing rows.
        if ((sortManual ? 1 : 0) != oldMode) {
            Prefs.putInt("forums_list", "forums_sorting_mode_ini_value", sortManual ? 1 : 0, true);
            updateEmptyView(items);
            BaseActivity.runOnFragment(this, new Runnable() {
                @Override
                public void run() {
                    ForumOrder.sortList(items);
                    Comparator comparator1;
                    if (sortingMode == 1) {
                        comparator1 = new ForumOrder.ManualComparator();
                    } else {
                        comparator1 = new ChannelOrderComparator();
                    }
                    Collections.sort(items, comparator1);
                    if (forumsAdapter != null) {
                        forumsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Builds the context menu for the entity and shows it anchored at v. Which entries appear
     * depends on the entity's type, pin, unread, membership and subscription state and on the
     * sorting mode. Several click handlers check their condition again when clicked. Any exception
     * ends the method without showing a menu.
     */
    public void showForumMenu(View v, Element entity, final boolean subscribed, final String message, final boolean joined) {
        if (entity == null) {
            return;
        }
        if (v == null)
            return;
        try {

            int itemType = entity.getType();
            final int itemId = entity.getForumId();

            // The row index of the entity decides which move commands exist; it stays -1 when the
            // entity is not listed.
            int pos = -1;
            for (int i=0; i< items.size(); i++) {
                Object entity0 = items.get(i);
                if (entity0 == null)
                    continue;
                Element e = null;
                if (entity0 instanceof Element) {
                    e = (Element) entity0;
                } else if (entity0 instanceof ItemEntry) {
                    Object entity1 = ((ItemEntry)entity0).entity;
                    if (entity1 == null)
                        continue;
                    if (entity1 instanceof Element) {
                        e = (Element)entity1;
                    }
                }

                if (e != null && e.equals(entity)) {
                    pos = i;
                    break;
                }
            }

            // Move commands appear only in manual order, only for a listed forum, and only when
            // ListMoveRules allows at least one direction.
            boolean manualSort = sortingMode == 1 && items.size() > 0 && pos >= 0;
            boolean canMoveToStart = false;
            boolean canMoveUp = false;
            boolean canMoveDown = false;
            boolean canMoveToEnd = false;
            if (manualSort) {
                int elementsSize = items.size();
                canMoveToStart = ListMoveRules.canMoveToStart(pos, elementsSize);
                canMoveUp = ListMoveRules.canMoveUp(pos, elementsSize);
                canMoveDown = ListMoveRules.canMoveDown(pos, elementsSize);
                canMoveToEnd = ListMoveRules.canMoveToEnd(pos, elementsSize);
                manualSort = canMoveToStart || canMoveUp || canMoveDown || canMoveToEnd;
            }

            ArrayList<Item> menu = new ArrayList<>();
            String actionIconMask = "@drawable;vmg_empty;vmg_pin_white";
            // The pin caption reflects the current state. The click flips that state and repaints
            // the row if it is visible.
            String caption = CounterUtil.isPinned(entity) ?
                    StringUtils.getFragmentString(this, R.string.action_forum_set_pinned_false) :
                    StringUtils.getFragmentString(this, R.string.action_forum_set_pinned_true);
            menu.add(new Item(actionIconMask, caption, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isPinned = CounterUtil.isPinned(entity);
                    CounterUtil.setPinned(entity, !isPinned);
                    repaintItem(entity);
                }
            }));
            if (manualSort) {
                final ArrayList<Item> commands = new ArrayList<>();
                if (canMoveToStart){
                    commands.add(new Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_start),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(entity, true, true);
                                }
                            }));
                }
                if (canMoveUp) {
                    commands.add(new Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_higher),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(entity, true, false);
                                }
                            }));
                }
                if (canMoveDown) {
                    commands.add(new Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_lower),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(entity, false, false);
                                }
                            }));
                }
                if (canMoveToEnd){
                    commands.add(new Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_end),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moveForum(entity, false, true);
                                }
                            }));
                }
                // The move commands go into a nested popup. Its click anchors the popup on the
                // menu row's total layout, using the parent when a child inside that layout was
                // tapped.
                menu.add(new Item("@drawable;vmg_empty",
                        StringUtils.getResString(R.string.action_forum_move_in_list), false, false, true, false, false, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null)
                            return;
                        int totalLayoutId = R.id.contextMenuItemLayoutTotalLayout;
                        LinearLayout layout = (LinearLayout) (v.getId() != totalLayoutId ? v.getParent() : v);
                        BaseActivity a = getMainActivity();
                        Point p = a.getScreenPoint();
                        int scaledX = p.x;
                        int scaledY = p.y;
                        PopupMenus.show(commands, a, layout, scaledX, scaledY, a.getTopOffset(), a.getBottomOffset(), true);
                    }
                }));

            }
            // Mark-all-read is offered only when the entity has unread items.
            if (CounterUtil.getUnreadCount(entity) > 0) {
                menu.add(new Item("@drawable;vmg_empty", StringUtils.getResString(R.string.action_forum_mark_all_readed), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoritesManager.markAllRead(entity);
                        repaintItem(entity);
                    }
                }));
            }
            // Type 4 gets Join or Leave depending on whether the current user is a member. invert
            // is true when the user is not a member, and JoinClickListener receives it together
            // with the caption.
            boolean channelJoinable = entity.getType() == 4;
            if (channelJoinable) {
                Element self = Accounts.getCurrentUser();
                boolean userIsMember = false;
                if (self != null) {
                    userIsMember = self.isJoined(itemType, itemId);
                }
                boolean invert = !userIsMember;
                String text = userIsMember ? "Покинуть" : "Вступить";
                menu.add(new Item("@drawable;vmg_empty", text, new JoinClickListener(this, entity, text, invert)));
            }
            {
                // The caption toggles between subscribe and unsubscribe; SubscribeClickListener
                // asks for confirmation before anything changes.
                String caption2 = ServiceCheck.isSubscribed(entity) ?
                        StringUtils.getFragmentString(this, R.string.action_forum_unsubscribe_channel) :
                        StringUtils.getFragmentString(this, R.string.action_forum_subscribe_channel);
                menu.add(new Item("@drawable;vmg_empty", caption2, new SubscribeClickListener(this, entity)));
            }
            // a material is posted into a channel or community at hand
            if (itemType == 1 || itemType == 4) {
                menu.add(new Item("@drawable;vmg_empty", "Добавить материал", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new android.content.Intent(getActivity(), ru.talvovan.app_288000025840.AddTalvovanMaterialActivity.class)
                                .putExtra("ELEMENT_TO_POST_CAT_ID", itemType).putExtra("ELEMENT_TO_POST_EL_ID", itemId));
                    }
                }));
            }
            // Offered when ServiceCheck allows opening the app; the condition is checked again at
            // click time.
            if (ServiceCheck.canOpenApp(entity)) {
                actionIconMask = "@drawable;vmg_empty;vmg_main_menu_item_apps_inverted";
                menu.add(new Item(actionIconMask, StringUtils.getResString(R.string.action_forum_open_application),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean canOpenApp1 = ServiceCheck.canOpenApp(entity);
                                if (!canOpenApp1) {
                                    return;
                                }
                                BaseActivity.openApplication(entity, (BaseActivity) getActivity());
                            }
                        }
                ));
            }
            // Messages are offered only for type 2 with a positive id.
            boolean isUserWithForums = itemId > 0 && itemType == 2;

            if (isUserWithForums) {
                actionIconMask = "@drawable;vmg_empty;vmg_new_messages";
                menu.add(new Item(actionIconMask, StringUtils.getResString(R.string.action_forum_open_messages), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isUserWithForums) {
                            ContactsMainMenuActivity m = (ContactsMainMenuActivity) getActivity();
                            m.openMessages(itemId, true);
                        }
                    }
                }));
            }
            if (entity.hasForum()) {
                actionIconMask = "@drawable;vmg_empty;vmg_forums_white";
                menu.add(new Item(actionIconMask, StringUtils.getResString(R.string.action_forum_open_forum), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemId >= 0 && itemType >=0) {
                            ContactsMainMenuActivity m = (ContactsMainMenuActivity) getActivity();
                            m.openChannel(itemId, itemType, true);
                        }
                    }
                }));
            }

            boolean isUser = itemId > 0 && itemType == 2;
            // Shared files require the files feature, type 2 with a positive id, and an id other
            // than the current user's.
            boolean canOpenFiles = AppFeatures.isFilesEnabled() && isUser && itemId != Accounts.getCurrentUserId();
            if (canOpenFiles) {
                actionIconMask = "@drawable;vmg_empty;vmg_context_menu_common_files_lowered";
                menu.add(new Item(actionIconMask, "Общие файлы с пользователем", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean canOpenFiles1 = BaseActivity.canOpenFiles(itemId, itemType) && itemType == 2 && itemId != Accounts.getCurrentUserId();
                        if (canOpenFiles1) {
                            String title = null;
                            String mode = null;
                            BaseActivity.openFiles((ContactsMainMenuActivity) getActivity(), itemId, itemType, 2, title, mode);
                        }
                    }
                }));
            }
            // Precedence: the ternary's condition is canOpenOwnFiles && itemType == 2. So type 2
            // passes only when files are allowed and the id is the current user's, while any other
            // type passes whenever canOpenFiles allows it.
            boolean canOpenOwnFiles = BaseActivity.canOpenFiles(itemId, itemType);
            // for a user only the current user's own files are offered
            if (canOpenOwnFiles && itemType == 2 ? itemId == Accounts.getCurrentUserId() : canOpenOwnFiles) {
                // The caption depends on the type: "My files" for type 2, an organization or
                // community caption for a department, and the department caption otherwise.
                String filesCaption = "Файлы отдела";
                if (itemType == 2) {
                    filesCaption = "Мои файлы";
                } else if (ElementKind.isDepartment(itemType, itemId)) {
                    filesCaption = !AccountType.isOrganization() && !AccountType.isCommunity()
                            ? "Файлы организации"
                            : "Файлы сообщества";
                }

                actionIconMask = "@drawable;vmg_empty;vmg_context_menu_common_files_lowered";
                menu.add(new Item(actionIconMask, filesCaption, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean canOpenFiles1 = BaseActivity.canOpenFiles(itemId, itemType);
                        if (canOpenFiles1) {
                            int mode = itemType == 2 ? 7 : 1;
                            BaseActivity.openFiles((ContactsMainMenuActivity) getActivity(), itemId, itemType, mode, null, null);
                        }
                    }
                }));
            }

            actionIconMask = "@drawable;vmg_empty;vmg_main_menu_item_marks_group";
            menu.add(new Item(actionIconMask, StringUtils.getResString(R.string.action_forum_open_marks), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemId >= 0 && itemType >=0) {
                        BaseActivity.openMarks(getMainActivity(), itemId, itemType, false);
                    }
                }
            }));

            actionIconMask = "@drawable;vmg_empty;vmg_context_menu_info";
            menu.add(new Item(actionIconMask, StringUtils.getResString(R.string.action_forum_open_info), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemId >= 0 && itemType >=0) {
                        BaseActivity.openInfo(getMainActivity(), itemId, itemType);
                    }
                }
            }));
            // The menu is positioned at the activity's screen point, within its top and bottom
            // offsets.
            BaseActivity a = getMainActivity();
            Point p = a.getScreenPoint();
            int scaledX = p.x;
            int scaledY = p.y;
            boolean buttonIsFloating = false;
            PopupMenus.show(menu, a, v, scaledX, scaledY, a.getTopOffset(), a.getBottomOffset(), buttonIsFloating);
        } catch (Exception e) {
        }

    }


    @Override
    public String getDebugName() {
        return "ForumsActivity";
    }

    @Override
    public boolean handleMessage(Message m) {
        // The base handler runs first, and its true result ends handling here. Otherwise the case
        // below supplies the return value: true for 76, 141 and 191, and for a 155 that carries an
        // EntryResult; false for everything else.
        boolean ret = super.handleMessage(m);
        if (ret)
            return true;

        switch (m.what) {
            case 3:
                // Message 3 about the current user rebuilds the list, since that user's children
                // feed it. For any other object it only repaints.
                if (m.obj != null && Element.isSameElement(m.obj, Accounts.getCurrentUser())) {
                    reloadForums(true);
                    return false;
                }
                notifyAdapter(true, m.obj);
                return false;
            case 76:
                reloadForums(true);
                return true;
            case ImageLoader.MSG_IMAGE_LOADED:
                notifyAdapter(true, m.obj);
                return false;
            case 96:
            case 99:
                reloadForums(true);
                return false;
            case 141:
            case 191:
                reloadForums(true);
                return true;
            case 185:
                if (AppLog.isChannelsMode()) {
                    reloadForums(true);
                }
                return false;
            case 154:
                // 154 is posted by ChangePositionTask. The menu reopens on the row's button, which
                // is null when the row is off-screen, and then showForumMenu returns without
                // showing anything.
                if (m.obj != null && m.obj instanceof PositionResult) {
                    PositionResult entityResult = (PositionResult) m.obj;
                    if (entityResult.entity == null) {
                        return false;
                    }
                    View button = findForumPopupButton(entityResult.entity);
                    showForumMenu(button, entityResult.entity, entityResult.subscribed, entityResult.message, entityResult.joined);
                }
                return false;
            case 155:
                // 155 comes from EntityEntryTask.onPostExecute; only a non-empty notice produces a
                // toast.
                if (m.obj != null && m.obj instanceof EntryResult) {
                    EntryResult entityResult = (EntryResult) m.obj;
                    if (entityResult.entity == null) {
                        return true;
                    }
                    if (StringUtils.isEmpty(entityResult.message)) {
                        return true;
                    }
                    Toast.makeText(getActivity(), entityResult.message, Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            case 64:
            case 65:
            case 67:
            case 192:
                notifyAdapter(false, null);
                return false;
            case 66:
                // && binds tighter than ||, so the list reloads on FORUMS_RELOAD in any mode, or
                // on 337 only in manual order.
                if (m.arg1 == Codes.FORUMS_RELOAD || m.arg1 == 337 && sortingMode == 1) {
                    reloadForums(true);
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long start = AppLog.logTiming("FA.onActivityCreated>", 0L);
        AppLog.logTiming("FA.onActivityCreated<", start);
    }

    @Override
    public void onClick(View v) {
        // The header click opens a channel with id -1 and type 0; setupView hides this header.
        if (v.getId() == R.id.forumsListTopHeader) {
            ContactsMainMenuActivity m = (ContactsMainMenuActivity) getActivity();
            m.openChannel(-1, 0, true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here as well, so an instance built through the no-argument constructor, as happens
        // when the system restores a fragment, gets the saved mode.
        sortingMode = Prefs.getInt("forums_list", "forums_sorting_mode_ini_value", 0, true);
        setHasOptionsMenu(true);
    }

    /** The options' choice between the activity order and the user's own (manual) order. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forums_list_menu, menu);
        menu.findItem(R.id.action_forums_manual_order).setChecked(isManualSorting());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_forums_manual_order) {
            // The checked state is read back from sortingMode. In channels mode, where
            // setSortingMode does nothing, the check mark therefore stays as it was.
            setSortingMode(!item.isChecked());
            item.setChecked(isManualSorting());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view is inflated and set up only when none is cached. viewCreated is reset first so
        // that setupView runs for the new view.
        if (getCachedView() == null) {
            int xml_resource = R.layout.activity_forums_list;

            View topView = inflater.inflate(xml_resource, container, false);
            viewCreated = false;
            setCachedView(topView);
            setupView(topView, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    /**
     * A single shared Runnable that asks the server for the join and leave actions of an entity
     * and posts message 154 with a PositionResult. The entity and requestVersion fields are read
     * and compared under the instance lock. requestVersion lets a run drop its result when a newer
     * request was registered while it ran.
     */
    private static class ChangePositionTask implements Runnable {
        private static ChangePositionTask instance;
        public Element entity;
        public int requestVersion = 0;

        public static ChangePositionTask getInstance() {
            if (instance == null) {
                instance = new ChangePositionTask();
            }
            return instance;
        }

        @Override
        public void run() {
            // A snapshot is taken under the lock, so the request uses one consistent entity and
            // version pair.
            Element entity = null;
            int requestVersion = 0;
            if (instance != null) {
                synchronized (instance) {
                    requestVersion = instance.requestVersion;
                    entity = instance.entity;
                }
            }
            // Without an entity, nothing is requested and nothing is posted.
            if (entity == null) {
                return;
            }

            HttpURLConnection conn = null;
            String changePositionUrlTemplate = ServerUrls.getChangePositionUrl();
            // __MINITEL__ in the template is replaced by the element's minitel id. An empty
            // resolved URL ends the run without posting anything.
            String urlStr = changePositionUrlTemplate.replace("__MINITEL__", entity.getMinitelId());
            urlStr = AppLog.resolveUrl(urlStr);
            if (StringUtils.isEmpty(urlStr)) {
                return;
            }
            boolean changePositionResult = false;
            String message = null;
            boolean join = false;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(conn);

                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask>responseCode not ok=%d url=%s", responseCode, urlStr));
                    // On a non-200 status or an empty body, the connection is closed and nulled so
                    // the finally block does not close it again. A false result is still posted.
                    Logger.closeConnection(conn);
                    conn = null;
                } else {
                    String response = StringUtils.readStream(conn.getInputStream());
                    if (response == null || response.length() == 0) {
                        Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask>no response, url=%s", urlStr));
                        Logger.closeConnection(conn);
                        conn = null;
                    } else {
                        String leaveCode = null;
                        boolean leaveFound = false;
                        try {
                            JSONObject jo = JsonUtils.parseObject(response);
                            // The response must be an object that holds an "actions" object. A
                            // non-empty "join" sets joined to true and uses its value as the
                            // message; otherwise a non-empty "leave" gives true with its value.
                            // For example, {"actions":{"leave":"x"}} posts true, "x" and false.
                            JSONObject actions = jo != null ? JsonUtils.getObject(jo, "actions", null) : null;
                            if (actions != null) {
                                leaveCode = JsonUtils.getString(actions, "leave", null);
                                if (leaveCode != null && leaveCode.length() > 0) {
                                    leaveFound = true;
                                } else {
                                    leaveCode = null;
                                }
                                // a "join" action takes precedence over "leave"
                                String joinCode = JsonUtils.getString(actions, "join", null);
                                if (joinCode != null && joinCode.length() > 0) {
                                    changePositionResult = true;
                                    message = joinCode;
                                    join = true;
                                } else {
                                    changePositionResult = leaveFound;
                                    message = leaveCode;
                                }
                            }
                        } catch (Exception e) {
                            // A parse error keeps whatever leave value was found before it
                            // occurred.
                            changePositionResult = leaveFound;
                            message = leaveCode;
                            try {
                                Logger.logError(e);
                                Logger.warn("FA", String.format("GetChangePositionInEntityAsyncTask parseResponse response=%s e=%s",
                                        StringUtils.defaultIfEmpty(response, "(empty)"), e.getMessage()));
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
            } catch (Exception e1) {
            } finally {
                if (conn != null) {
                    Logger.closeConnection(conn);
                }
            }
            if (instance != null) {
                synchronized (instance) {
                    // A higher version means a newer request was registered during this one, so
                    // this result is dropped; for example, a snapshot of 3 against a current 4
                    // posts nothing.
                    if (requestVersion < instance.requestVersion)
                        return;
                    DelayedRunner.post(154, 0, 0, new PositionResult(entity, changePositionResult, message, join));
                }
            }
        }

    }

    /**
     * Sends a join or subscribe request for an entity in the background and reports the outcome as
     * message 155. onPreExecute clears the outcome, doInBackground fills result and notice, and
     * onPostExecute syncs the account on success and posts an EntryResult.
     */
    public class EntityEntryTask extends AsyncTaskBase {
        private boolean result;
        private String notice;
        private Element entity;
        private boolean join;
        private boolean subscribe;

        public EntityEntryTask(Element entity, boolean join, boolean subscribe) {
            this.entity = entity;
            this.join = join;
            this.subscribe = subscribe;
        }

        /**
         * Known notice codes, compared in lower case, keep the server's result flag and get a
         * Russian text. A missing notice, an unknown code or a response that is not an object
         * forces result to false and is logged. For example, {"result":true,"notice":"Joined
         * Successfully"} keeps true.
         */
        private void parseResponse(String response) {
            try {
                JSONObject jo = JsonUtils.parseObject(response);
                if (jo != null) {

                    result = JsonUtils.getBoolean(jo, "result", false);
                    String resultCode = JsonUtils.getString(jo, "notice", null);

                    boolean serverValueDecoded = false;
                    if (StringUtils.isEmpty(resultCode)) {
                        notice = "Неизвестный формат ответа";
                    } else {
                        resultCode = resultCode.toLowerCase();

                        if (resultCode.equals("already member")) {
                            notice = "Вы уже там состоите";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("request already sent")) {
                            notice = "Запрос уже отправлен на рассмотрение";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("request sent")) {
                            notice = "Запрос успешно отправлен";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("joined successfully")) {
                            notice = "Вступление прошло успешно";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("left successfully")) {
                            notice = "Выход прошел успешно";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("subscribed successfully")) {
                            notice = "Подписка на канал прошла успешно";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("unsubscribed successfully")) {
                            notice = "Отписка от канала прошла успешно";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("user not found")) {
                            notice = "Пользователь не найден";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("group not found")) {
                            notice = "Группа не найдена";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("parent group not found")) {
                            notice = "Родительская группа не найдена";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("group invitation required")) {
                            notice = "Необходимо приглашение в группу";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("parent group invitation required")) {
                            notice = "Необходимо приглашение в родительскую группу";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("event not found")) {
                            notice = "Мероприятие не найдено";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("channel not found")) {
                            notice = "Канал не найден";
                            serverValueDecoded = true;
                        } else if (resultCode.equals("access denied")) {
                            notice = "Действие запрещено";
                            serverValueDecoded = true;
                        } else {
                            notice = "Неизвестный типа ответа от сервера";
                            serverValueDecoded = false;
                        }
                    }

                    if (serverValueDecoded) {
                        return;
                    }
                }
                {
                    // Reached for every undecoded case, including a response that is not a JSON
                    // object.
                    this.result = false;
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask parseResponse unknownFormatResponse=%s", StringUtils.defaultIfEmpty(response, "(empty)")));
                }
            } catch (Exception e) {
                Logger.logError(e);
                Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask parseResponse response=%s e=%s", StringUtils.defaultIfEmpty(response, "(empty)"), e.getMessage()));
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (entity == null) {
                return null;
            }
            final String entryUrlTemplate = ServerUrls.getEntryUrl();
            // Fills the placeholders with the minitel id and with the join and subscribe flags,
            // each as "1" or "0".
            String urlStr = entryUrlTemplate.replace("__MINITEL__", entity.getMinitelId())
                    .replace("__JOIN_VALUE__", join ? "1" : "0")
                    .replace("__SUBSCRIBE_VALUE__", subscribe ? "1" : "0");
            urlStr = AppLog.resolveUrl(urlStr);
            if (StringUtils.isEmpty(urlStr)) {
                return null;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                UserAgentHelper.applyUserAgent(conn);

                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                int responseCode = conn.getResponseCode();
                // A non-200 status or an empty body returns with result false and notice null, so
                // handleMessage shows no toast.
                if (responseCode != 200) {
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask>responseCode not ok=%d url=%s", responseCode, urlStr));
                    Logger.closeConnection(conn);
                    conn = null;
                    return null;
                }
                String response = StringUtils.readStream(conn.getInputStream());
                if (response == null || response.length() == 0) {
                    Logger.warn("FA", String.format("DoEntityEntryActionAsyncTask>no response, url=%s", urlStr));
                    Logger.closeConnection(conn);
                    conn = null;
                    return null;
                }
                parseResponse(response);
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    Logger.closeConnection(conn);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // a join or leave done: the sync brings the user's memberships (message 3 reloads the list)
            if (result)
                AccountType.sync(getActivity(), "entry");
            // Posted even on failure, so the outcome always reaches handleMessage.
            DelayedRunner.post(155, 0, 0, new EntryResult(entity, result, notice));
        }

        @Override
        protected void onPreExecute() {
            // Clears the outcome before the request starts.
            result = false;
            notice = null;
        }
    }

    /**
     * Carries EntityEntryTask's outcome to handleMessage as message 155.
     */
    public static class EntryResult {
        public Element entity;
        public boolean success;
        public String message;

        public EntryResult(Element entity, boolean result, String message) {
            this.entity = entity;
            this.success = result;
            this.message = message;
        }
    }

    /**
     * Carries ChangePositionTask's outcome as message 154. subscribed holds the task's success
     * flag, and joined holds whether the join action was the one chosen.
     */
    public static class PositionResult {
        public Element entity;
        public boolean subscribed;
        public String message;
        public boolean joined;

        public PositionResult(Element entity, boolean subscribed, String message, boolean join) {
            this.entity = entity;
            this.subscribed = subscribed;
            this.message = message;
            this.joined = join;
        }
    }

    /**
     * Orders web services in channels mode; any other row counts as null and sorts last. Positive
     * priorities come before the rest, and two zeros compare by title. In all other cases higher
     * priority comes first through i2 - i1: 5 against 2 gives -3, so 5 leads, and 0 against -1
     * gives -1, so 0 leads.
     */
    public static final class ForumOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            WebService service1 = null;
            if (o1 != null) {
                if (o1 instanceof WebService) {
                    service1 = (WebService) o1;
                } else if (o1 instanceof ItemEntry) {
                    Object entity = ((ItemEntry) o1).entity;
                    if (entity != null && entity instanceof WebService) {
                        service1 = (WebService) entity;
                    }
                }
            }
            WebService service2 = null;
            if (o2 != null) {
                if (o2 instanceof WebService) {
                    service2 = (WebService) o2;
                } else if (o2 instanceof ItemEntry) {
                    Object entity = ((ItemEntry) o2).entity;
                    if (entity != null && entity instanceof WebService) {
                        service2 = (WebService) entity;
                    }
                }
            }
            boolean equal = service1 == null && service2 == null;
            if (equal)
                return 0;
            equal = service2 == null;
            if (equal)
                return -1;
            equal = service1 == null;
            if (equal)
                return 1;

            int i1 = service1.getPriority();
            int i2 = service2.getPriority();

            if (i1 > 0 && i2 <= 0) {
                return -1;
            }
            if (i1 <= 0 && i2 > 0) {
                return 1;
            }
            equal = i1 == 0 && i2 == 0;
            if (equal) { // оба без приоритета - по алфавиту
                return service1.getTitle().compareTo(service2.getTitle());
            } else {
                // результат по разнице уровня приоритета
                return i2 - i1;
            }
        }
    }

    /**
     * Orders elements as follows. Nulls come last. For enterprise or organization accounts,
     * featured elements come first. Then pinned elements, then elements for which isVisibleForum
     * is false before those for which it is true, then elements with important unread items before
     * those with none, and finally higher rank first.
     */
    public static final class ChannelOrderComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            Element a = null;
            if (o1 != null) {
                if (o1 instanceof Element) {
                    a = (Element) o1;
                } else if (o1 instanceof ItemEntry) {
                    Object entity = ((ItemEntry) o1).entity;
                    if (entity != null && entity instanceof Element) {
                        a = (Element) entity;
                    }
                }
            }
            Element b = null;
            if (o2 != null) {
                if (o2 instanceof Element) {
                    b = (Element) o2;
                } else if (o2 instanceof ItemEntry) {
                    Object entity = ((ItemEntry) o2).entity;
                    if (entity != null && entity instanceof Element) {
                        b = (Element) entity;
                    }
                }
            }
            if (a == null && b == null)
                return 0;
            if (b == null)
                return -1;
            if (a == null)
                return 1;
            {
                // Featured status counts only for enterprise or organization accounts; for other
                // account types it is skipped.
                boolean useCustomOrder = AccountType.isEnterprise() || AccountType.isOrganization();
                if (useCustomOrder) {
                    boolean featuredA = ElementKind.isFeatured(a);
                    boolean featuredB = ElementKind.isFeatured(b);
                    if (featuredA != featuredB) {
                        return featuredA ? -1 : 1;
                    }
                }
            }
            boolean a2 = CounterUtil.isPinned(a);
            boolean b2 = CounterUtil.isPinned(b);
            if (a2 != b2) {
                // закрепленная сущность выше
                return a2 ? -1 : 1;
            }

            boolean sub1 = isVisibleForum(a);
            boolean sub2 = isVisibleForum(b);
            if (sub1 != sub2) {
                // isVisibleForum true, meaning not subscribed and not type 9, sorts later.
                return sub1 ? 1 : -1;
            }

            {
                // сущность с важными непрочитанными выше
                int v1 = CounterUtil.getImportantCount(a);
                int v2 = CounterUtil.getImportantCount(b);
                // This step decides only when exactly one count is zero; two positive counts fall
                // through to the rank.
                if (v1 > 0 && v2 == 0) {
                    return -1;
                }
                if (v2 > 0 && v1 == 0) {
                    return 1;
                }
            }

            int pos1 = CounterUtil.getSortKey(a).rank;
            int pos2 = CounterUtil.getSortKey(b).rank;
            // Descending rank: 7 against 3 returns -4, so rank 7 comes first.
            return pos2 - pos1;
        }
    }
}
