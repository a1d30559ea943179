package app.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import account.AccountType;
import app.adapter.ChatMessage;
import app.adapter.MessageListAdapter;
import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.JsonUtils;
import app.core.Accounts;
import app.favorites.FavoriteStore;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The chat with a user (argument "bundle_param_element" = "2:<id>"): the messages between the
 * signed-in user and that user from the server (chat_messages), shown by MessageListAdapter with
 * MessageMenuListener as the rows' menu; a text typed below is sent (chat_send) and the list
 * loaded again. A tap on a quote scrolls to the quoted message; back returns to where the list
 * stood before.
 */
public class MessagesFragment extends BaseFragment {
    /** The other user's id. */
    int chatId = -1;
    /** The shown messages, oldest first. */
    final List<ChatMessage> items = new ArrayList<ChatMessage>();
    private Element user;
    private MessageListAdapter adapter;
    private ListView listView;
    private EditText input;
    private TextView emptyText;
    private View refreshButton;
    /** Positions the list stood at before a jump to a quoted message. */
    private final ArrayList<Integer> jumps = new ArrayList<Integer>();
    private boolean loading;

    @Override
    public String getDebugName() {
        return "MessagesFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_messages, container, false);
        AppLog.ElementId id = Element.parseElementId(
                BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        chatId = id.id;
        user = ChatFactory.getElement(chatId, Element.USER);

        listView = (ListView) view.findViewById(R.id.userMessagesListView);
        listView.setDivider(null);
        emptyText = (TextView) view.findViewById(R.id.userMessagesEmptyText);
        emptyText.setVisibility(View.GONE);
        input = (EditText) view.findViewById(R.id.userMessagesInputText);
        view.findViewById(R.id.userMessagesSendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        refreshButton = view.findViewById(R.id.userMessagesRefreshBtn);
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });

        final BaseActivity activity = getMainActivity();
        final MessageMenuListener menu = new MessageMenuListener(this, activity);
        adapter = new MessageListAdapter(activity, listView, items, new AppLog.ElementId.MessageKeySet(),
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        menu.onClick(v);
                        return true;
                    }
                },
                menu,
                new MessageListAdapter.UpdateListener() {
                    @Override
                    public void onUpdate() {
                        refresh();
                    }
                },
                chatId,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v == null ? null : v.getTag();
                        if (tag instanceof AppLog.ItemRef)
                            showQuoted((AppLog.ItemRef) tag);
                    }
                },
                menu,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoriteStore.MarkInfo mark = markOf(v);
                        if (mark != null)
                            FlagClickListener.chooseFlag(getMainActivity(), mark, v, refresher());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoriteStore.MarkInfo mark = markOf(v);
                        if (mark != null)
                            ReminderClickListener.chooseReminder(getMainActivity(), mark, refresher());
                    }
                });
        adapter.availableWidth = activity.getScreenSize().x;
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && r - l != adapter.availableWidth) {
                    adapter.availableWidth = r - l;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /** The mark of the message a row's icon is tagged with, when it has one. */
    private FavoriteStore.MarkInfo markOf(View v) {
        Object tag = v == null ? null : v.getTag();
        if (!(tag instanceof AppLog.ItemRef))
            return null;
        AppLog.ItemRef item = (AppLog.ItemRef) tag;
        FavoriteStore.MarkInfo mark = FavoriteStore.getMarkInfo(
                new FavoriteStore.FavoriteQuery(item.type, item.id, "msgs_with_user"));
        return mark.marked ? mark : null;
    }

    /** Loads the conversation from the server. */
    void load() {
        if (chatId <= 0 || loading)
            return;
        loading = true;
        final String url = AppLog.resolveUrl(AppLog.buildUrl("chat_messages").replace("__ID__", String.valueOf(chatId)));
        new AsyncTaskBase() {
            private ArrayList<ChatMessage> loaded;
            private String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject answer = JsonUtils.parseObject(AccountType.send(url, null));
                    if (answer == null) {
                        error = "Нет связи с сервером";
                    } else if (answer.has("error")) {
                        error = answer.optString("error");
                    } else {
                        loaded = new ArrayList<ChatMessage>();
                        JSONArray list = answer.optJSONArray("messages");
                        int me = Accounts.getCurrentAccountId();
                        for (int i = 0; list != null && i < list.length(); i++)
                            loaded.add(ChatMessage.fromJson(list.getJSONObject(i), me));
                    }
                } catch (Exception e) {
                    loaded = null;
                    error = "Нет связи с сервером";
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loading = false;
                if (!isAdded())
                    return;
                if (loaded == null) {
                    showRefreshButton(true);
                    Toast.makeText(getMainActivity(), error, Toast.LENGTH_LONG).show();
                    return;
                }
                showRefreshButton(false);
                setMessages(loaded);
            }
        }.execute();
    }

    private void setMessages(List<ChatMessage> loaded) {
        items.clear();
        items.addAll(loaded);
        Calendar previous = null;
        ChatMessage before = null;
        for (ChatMessage m : items) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(m.sendTime * 1000L);
            m.showDateHeader = previous == null || previous.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                    || previous.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR);
            m.firstInSeries = before == null || before.outgoing != m.outgoing || m.showDateHeader;
            previous = day;
            before = m;
        }
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        jumps.clear();
        cacheMarks();
        adapter.notifyDataSetChanged();
        if (!items.isEmpty())
            listView.setSelection(items.size() - 1);
    }

    /** Sends the typed text to the user; the list is then loaded again. */
    void send() {
        final String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(getMainActivity(), "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        final String url = AppLog.resolveUrl(AppLog.buildUrl("chat_send"));
        new AsyncTaskBase() {
            private String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject answer = JsonUtils.parseObject(AccountType.send(url,
                            "user=" + chatId + "&text=" + URLEncoder.encode(text, "UTF-8")));
                    if (answer == null)
                        error = "Нет связи с сервером";
                    else if (answer.has("error"))
                        error = answer.optString("error");
                } catch (Exception e) {
                    error = "Нет связи с сервером";
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isAdded())
                    return;
                if (error != null) {
                    Toast.makeText(getMainActivity(), error, Toast.LENGTH_LONG).show();
                    return;
                }
                input.setText("");
                load();
            }
        }.execute();
    }

    /** The quoted message, when it is in the list, scrolls into view; back returns. */
    private void showQuoted(AppLog.ItemRef ref) {
        int position = getPosition(ref.type, ref.id);
        if (position < 0) {
            Toast.makeText(getMainActivity(), "Сообщение не найдено", Toast.LENGTH_SHORT).show();
            return;
        }
        jumps.add(listView.getFirstVisiblePosition());
        listView.setSelection(position);
    }

    /** The message's index in the list, -1 when it is not there. */
    int getPosition(int type, int id) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).type == type && items.get(i).id == id)
                return i;
        return -1;
    }

    /** Moves the message by step (-1 up, 1 down) in the shown list. */
    void moveItem(int type, int id, int step) {
        int position = getPosition(type, id);
        int other = position + step;
        if (position < 0 || other < 0 || other >= items.size())
            return;
        ChatMessage m = items.get(position);
        items.set(position, items.get(other));
        items.set(other, m);
        refresh();
    }

    /** Shows the rows again (marks, flags, reminders may have changed). */
    void refresh() {
        cacheMarks();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** The flag and reminder of each marked message, where the rows look them up (Element.markColors, reminderTimes). */
    private void cacheMarks() {
        for (ChatMessage m : items) {
            FavoriteStore.MarkInfo mark = FavoriteStore.getMarkInfo(
                    new FavoriteStore.FavoriteQuery(m.type, m.id, "msgs_with_user"));
            if (mark.marked && mark.markId != null) {
                Element.markColors.put(mark.markId, mark.flag);
                Element.reminderTimes.put(mark.markId, mark.reminder);
            }
        }
    }

    Runnable refresher() {
        return new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
    }

    // ---- called by OtherUserActivity and the tabs controller ----

    /** Back: to where the list stood before the last jump to a quote; else back from the screen. */
    public void handleBack() {
        if (popBackStack())
            return;
        BaseActivity activity = getMainActivity();
        if (activity != null)
            activity.goBack();
    }

    /** Returns to the position before the last quote jump; false when there was none. */
    public boolean popBackStack() {
        if (jumps.isEmpty() || listView == null)
            return false;
        listView.setSelection(jumps.remove(jumps.size() - 1));
        return true;
    }

    /** The chat's title for a link to its user, null for any other element. */
    public String getTitleFor(AppLog.ElementId element) {
        if (element == null || element.type != Element.USER || element.id != chatId)
            return null;
        return user != null ? user.getDisplayName() : null;
    }

    /** Scrolls to the first incoming message not read before this load, else to the end. */
    public void scrollToFirstUnread() {
        if (listView == null || items.isEmpty())
            return;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).outgoing && !items.get(i).read) {
                listView.setSelection(i);
                return;
            }
        listView.setSelection(items.size() - 1);
    }

    /** Any touch of the screen ends a link selection in the list. */
    public void onUserInteraction(String reason) {
        if (adapter != null)
            adapter.clearSelection();
    }

    /** The button that loads the chat again (shown after a failed load). */
    public void showRefreshButton(boolean show) {
        if (refreshButton != null)
            refreshButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
