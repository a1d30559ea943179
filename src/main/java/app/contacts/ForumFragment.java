package app.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.adapter.ForumMessage;
import app.adapter.ForumMessageAdapter;
import app.animation.BundleUtils;
import app.animation.DelayedRunner;
import app.animation.PopupMenus;
import counter.CounterUtil;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000025840.OneForumMessageActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.MessageListView;

/**
 * A channel's messages (argument "bundle_param_element", "type:id"): the newest 20 when shown, older
 * ones 10 at a time (LoadForumMessagesTask), a row menu to edit a message or see its history, the
 * answer button and "Написать" for a new message (OneForumMessageActivity).
 */
public class ForumFragment extends BaseFragment {
    /** A loaded page: the forum's key, all its messages so far (oldest first), whether the server has no older ones. */
    public static class MessagesResult {
        public final String forumKey;
        public final ArrayList<ForumMessage> messages;
        public final boolean endReached;
        public final String errorText;

        public MessagesResult(String forumKey, ArrayList<ForumMessage> messages, boolean endReached, String errorText) {
            this.forumKey = forumKey;
            this.messages = messages;
            this.endReached = endReached;
            this.errorText = errorText;
        }
    }

    ArrayList<ForumMessage> messageList = new ArrayList<ForumMessage>();
    ForumMessageAdapter adapter;
    MessageListView listView;
    /** The message to scroll to next (its index), -1 for none. */
    int pendingPosition = -1;
    /** Where the list stood when the screen was left: the first visible row and its top. */
    int savedPosition = 0;
    int savedOffset = 0;
    /** The number of the message to show when the channel opens (forum_msg_num_id), -1 once shown or none. */
    int targetNum = -1;
    /** A position restored from saved state. */
    int restoredPosition = 0;
    /** The last visible row's distance from the list's bottom when the screen was left. */
    int bottomOffset = 0;
    private Element forum;
    private int forumType = -1;
    private int forumId = -1;
    private String forumKey;
    private boolean endReached = false;
    private Thread loading;
    /** The page being loaded is the newest (the list is replaced and shown from its end). */
    private boolean loadingFresh;
    private TextView loadMoreText;
    private TextView emptyText;

    public Element getForum() {
        return forum;
    }

    public String getForumKey() {
        return forumKey;
    }

    /** Back on the channel: it has no steps of its own, so a stacked channel closes, else the screen goes back. */
    @Override
    public boolean onBackPressed() {
        BaseActivity activity = getMainActivity();
        if (activity == null || getParentFragmentManager().getBackStackEntryCount() > 0)
            return false;
        activity.goBack();
        return true;
    }

    @Override
    public String getDebugName() {
        return "ForumFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);
        Bundle args = resolveArguments(savedInstanceState);
        AppLog.ElementId id = Element.parseElementId(BundleUtils.getString(args, "bundle_param_element", ""));
        targetNum = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        forumType = id.type;
        forumId = id.id;
        forumKey = forumType + "-" + forumId;
        forum = ChatFactory.getElement(forumId, forumType);
        chatId = forumId;
        accountId = app.core.Accounts.getCurrentAccountId();
        if (forum != null)
            CounterUtil.loadedElements.add(forum);

        TextView title = (TextView) view.findViewById(R.id.forumTitleText);
        title.setText(forum != null ? forum.name : "Канал");
        loadMoreText = (TextView) view.findViewById(R.id.forumLoadMoreText);
        loadMoreText.setVisibility(View.GONE);
        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(false);
            }
        });
        emptyText = (TextView) view.findViewById(R.id.forumEmptyText);
        emptyText.setVisibility(View.GONE);
        view.findViewById(R.id.forumWriteText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWriter(0, null);
            }
        });

        listView = (MessageListView) view.findViewById(R.id.forumMessagesListView);
        listView.setDivider(null);
        adapter = new ForumMessageAdapter(getMainActivity(), messageList,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQuoted(v == null ? null : v.getTag());
                    }
                },
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageMenu(v);
                    }
                },
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v == null ? null : v.getTag();
                        if (tag instanceof Element)
                            BaseActivity.openInfo(getMainActivity(), ((Element) tag).getForumId(), ((Element) tag).getType());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v == null ? null : v.getTag();
                        if (tag instanceof ForumMessage)
                            openWriter(2, (ForumMessage) tag);
                    }
                },
                null, new AppLog.ElementId.MessageKeySet(), new HashMap<AppLog.ElementId, AppLog.ElementId.MessageKeySet>(),
                null, null, null, null, this);
        adapter.listView = listView;
        listView.setAdapter(adapter);
        return view;
    }

    /** Shown again (first time or back from writing): the newest page is loaded afresh. */
    @Override
    public void onResume() {
        super.onResume();
        load(true);
    }

    /** Where the list stands is kept for the scroll after the next load. */
    @Override
    public void onPause() {
        super.onPause();
        if (listView != null && listView.getChildCount() > 0) {
            savedPosition = listView.getFirstVisiblePosition();
            savedOffset = listView.getChildAt(0).getTop();
            View last = listView.getChildAt(listView.getChildCount() - 1);
            bottomOffset = last.getTop();
        }
    }

    void scrollToPosition(int position, int offset, String reason) {
        if (listView == null || position < 0)
            return;
        listView.setSelectionFromTop(position, offset);
        logDebug(reason + " -> " + position + " at " + offset);
    }

    void finishScroll(String reason) {
        logDebug("finishScroll " + reason);
    }

    void logDebug(String text) {
        app.animation.Logger.debug("FORUM", forumKey + ": " + text);
    }

    /** fresh: the newest 20; else the 10 before the oldest shown. */
    void load(boolean fresh) {
        if (forumKey == null || (loading != null && loading.isAlive()))
            return;
        LoadForumMessagesTask task = new LoadForumMessagesTask(this, forumKey, this,
                fresh ? null : new ArrayList<ForumMessage>(messageList), fresh);
        loadingFresh = fresh;
        loading = new Thread(task, "forum-messages");
        loading.start();
    }

    public void sendHandlerMessage(int what) {
        DelayedRunner.sendMessage(what, forumType, forumId, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 186 && msg.obj instanceof MessagesResult) {
            MessagesResult result = (MessagesResult) msg.obj;
            if (!result.forumKey.equals(forumKey))
                return false;
            if (result.errorText != null) {
                Toast.makeText(getActivity(), result.errorText, Toast.LENGTH_LONG).show();
                return true;
            }
            boolean fresh = loadingFresh;
            messageList.clear();
            messageList.addAll(result.messages);
            markDates();
            endReached = result.endReached;
            if (loadMoreText != null)
                loadMoreText.setVisibility(endReached ? View.GONE : View.VISIBLE);
            if (emptyText != null)
                emptyText.setVisibility(messageList.isEmpty() ? View.VISIBLE : View.GONE);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (targetNum > 0) {
                pendingPosition = positionOf(targetNum);
                // the message asked for is older than the pages loaded: the earlier ones are loaded first
                if (pendingPosition < 0 && !endReached && !messageList.isEmpty()) {
                    loading = null;
                    load(false);
                    return true;
                }
                targetNum = -1;
            }
            if ((fresh || pendingPosition >= 0) && listView != null && !messageList.isEmpty())
                new ScrollToBottomTask(this, false, "loaded").run();
            return true;
        }
        return super.handleMessage(msg);
    }

    /** A date line goes above the first message of each day. */
    private void markDates() {
        Calendar previous = null;
        for (ForumMessage m : messageList) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(m.timestamp * 1000);
            m.showDate = previous == null || previous.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                    || previous.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR);
            previous = day;
        }
    }

    /** The quoted message, when it is loaded, scrolls into view. */
    private void showQuoted(Object tag) {
        if (!(tag instanceof ForumMessage) || ((ForumMessage) tag).quote == null || listView == null)
            return;
        int position = positionOf(((ForumMessage) tag).quote.num);
        if (position >= 0) {
            pendingPosition = position;
            new ScrollToBottomTask(this, true, "quote").run();
        }
    }

    /** The list position of the message of that number, -1 when it is not loaded. */
    private int positionOf(int num) {
        for (int i = 0; i < messageList.size(); i++)
            if (messageList.get(i).messageId == num)
                return i;
        return -1;
    }

    /** A message's menu: edit (the author's own), the history of its changes. */
    private void showMessageMenu(View anchor) {
        Object tag = anchor == null ? null : anchor.getTag();
        if (!(tag instanceof ForumMessage))
            return;
        final ForumMessage message = (ForumMessage) tag;
        ArrayList<PopupMenus.Item> items = new ArrayList<PopupMenus.Item>();
        items.add(new PopupMenus.Item("@drawable;vmg_empty", "Ответить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWriter(2, message);
            }
        }));
        if (message.isSelf())
            items.add(new PopupMenus.Item("@drawable;vmg_empty", "Изменить", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWriter(1, message);
                }
            }));
        items.add(new PopupMenus.Item("@drawable;vmg_empty", "История изменений", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForumOneMsgChangesActivity.class);
                intent.putExtra("bundle_param_element", Element.formatElementId(forumType, forumId));
                intent.putExtra("forum_msg_ser_id", message.mainId);
                intent.putExtra("forum_msg_num_id", message.subId);
                BaseActivity.startActivitySafe(getActivity(), intent, "forum:history");
            }
        }));
        // A message in the channel favourites (or marked) also gets their menu (MessageMenuClickListener).
        app.favorites.FavoriteStore.MarkInfo favorite = app.favorites.FavoriteStore.getMarkInfo(
                new app.favorites.FavoriteStore.FavoriteQuery(message.mainId, message.subId, "feed_msgs"));
        if (favorite.found || favorite.marked) {
            final View menuAnchor = anchor;
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_favorites_star_standard", "Избранное", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuAnchor.setTag(new AppLog.ElementId(message.mainId, message.subId));
                    new MessageMenuClickListener(ForumFragment.this).onClick(menuAnchor);
                    menuAnchor.setTag(message);
                }
            }));
        }
        BaseActivity a = getMainActivity();
        android.graphics.Point p = a.getScreenPoint();
        PopupMenus.show(items, a, anchor, p.x, p.y, a.getTopOffset(), a.getBottomOffset(), false);
    }

    /** Writes a new message (action 0), edits (1) or answers (2) message. */
    void openWriter(int action, ForumMessage message) {
        Intent intent = new Intent(getActivity(), OneForumMessageActivity.class);
        intent.putExtra("forum_action_type", action);
        intent.putExtra("bundle_param_element", Element.formatElementId(forumType, forumId));
        if (message != null) {
            intent.putExtra("forum_msg_ser_id", message.mainId);
            intent.putExtra("forum_msg_num_id", message.subId);
        }
        BaseActivity.startActivitySafe(getActivity(), intent, "forum:write");
    }

    /** The image tags of a shown message (its images as the adapter saw them), or null. */
    public String getImageTags(AppLog.ElementId messageId) {
        return adapter == null ? null : adapter.getImageTags(messageId);
    }

    // ---- the element screen: its channel tab ----

    /** When the user last touched the screen while the channel showed (ms). */
    long lastInteraction = 0;

    public int getElementType() {
        return forumType;
    }

    public int getElementId() {
        return forumId;
    }

    /** The first message shown, or null. */
    private ForumMessage firstShown() {
        if (listView == null || messageList.isEmpty())
            return null;
        int i = Math.max(0, Math.min(listView.getFirstVisiblePosition(), messageList.size() - 1));
        return messageList.get(i);
    }

    public int getMsgSerId() {
        ForumMessage m = firstShown();
        return m == null ? -1 : m.mainId;
    }

    public int getMsgNumId() {
        ForumMessage m = firstShown();
        return m == null ? -1 : m.subId;
    }

    /** The message the first one shown answers (its thread's root), -1 for none. */
    public int getRootMsgSerId() {
        ForumMessage m = firstShown();
        return m == null || m.quote == null ? -1 : m.mainId;
    }

    public int getRootMsgNumId() {
        ForumMessage m = firstShown();
        return m == null || m.quote == null ? -1 : m.quote.num;
    }

    /** The link of an element named in the channel's messages. */
    public String buildElementLink(AppLog.ElementId id) {
        return id == null ? null : app.animation.UrlBuilder.build(ChatFactory.getElement(id.id, id.type), "feed");
    }

    /** The user touched the screen while the channel showed. */
    public void notifyUserInteraction(String source) {
        lastInteraction = System.currentTimeMillis();
        logDebug("interaction " + source);
    }

    /** Shows the "more" (older messages) control while there are older messages, or hides it. */
    public void showRefreshButton(boolean show) {
        if (loadMoreText != null)
            loadMoreText.setVisibility(show && !endReached ? View.VISIBLE : View.GONE);
    }

    // ---- the channel message menu (MessageMenuClickListener) ----

    /** The channel's id, and the signed-in account's, as the menu's listeners read them. */
    int chatId = -1;
    int accountId = -1;

    /** The index of message (mainId, subId) in list, -1 when it is not there. */
    int indexOfMessage(AppLog.ElementId message, java.util.List<ForumMessage> list) {
        if (message == null || list == null)
            return -1;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).mainId == message.type && list.get(i).subId == message.id)
                return i;
        return -1;
    }

    /** Moves the message by step (-1 up, 1 down) in the shown list. */
    void moveMessage(AppLog.ElementId message, int step) {
        int position = indexOfMessage(message, messageList);
        int other = position + step;
        if (position < 0 || other < 0 || other >= messageList.size())
            return;
        ForumMessage m = messageList.get(position);
        messageList.set(position, messageList.get(other));
        messageList.set(other, m);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
