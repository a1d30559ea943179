/*
 * Runs the global search for one page of the search screen and opens what the user taps. The
 * page's type, query, checkbox state and default element come from the fragment arguments in
 * onCreate, and the query may be replaced by saved state or by a query handed over later. Each
 * search sends the query to the server on a background task and fills two parallel lists: the row
 * captions the adapter shows and the server items behind them. A tap uses the row's position to
 * pick its item, so both lists must be filled together. An answer is shown only if the page is
 * still attached and its query is still the current one.
 */
package app.contacts;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.ForumApi;
import app.animation.JsonUtils;
import app.favorites.FavoriteStore;
import app.model.Contact;
import core.AppLog;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * A page of the global search: a query field and what the server found for it, of one search
 * type (0 people and organisations, 1 messages, 2 channels, 3 marks), optionally within a default
 * element ("type:id"). A tap on a found item opens it.
 */
public class ContactsFragment extends BaseFragment {

    public int searchType = 0;
    private String searchString = "";
    private String checkboxString = "";
    private String defaultElement = "";
    private EditText queryView;
    private TextView emptyView;
    private final ArrayList<String> results = new ArrayList<String>();
    /** The server's items behind the rows of results. */
    private final ArrayList<JSONObject> foundItems = new ArrayList<JSONObject>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments are read before super.onCreate, and missing keys fall back to search type
        // 0 and empty strings.
        searchType = BundleUtils.getInt(args, "search_fragment_type", 0);
        searchString = BundleUtils.getString(args, "search_fragment_search_string", "");
        checkboxString = BundleUtils.getString(args, "search_fragment_checkbox_string", "");
        defaultElement = BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", "");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean restoreState(Bundle state) {
        // A saved query replaces the one from the arguments; without one, the argument's query
        // stays.
        searchString = BundleUtils.getString(state, "search_fragment_search_string", searchString);
        return true;
    }

    @Override
    public void saveState(Bundle state) {
        // Saves the field's live text when the view exists, so text typed but never searched
        // survives too.
        BundleUtils.putString(state, "search_fragment_search_string", getSearchString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_search, container, false);
        queryView = (EditText) view.findViewById(R.id.searchFragmentQuery);
        emptyView = (TextView) view.findViewById(R.id.searchFragmentEmpty);
        ListView list = (ListView) view.findViewById(R.id.searchFragmentList);
        // The adapter wraps results itself, so every change to that list must be followed by
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Position indexes foundItems because rows and items are added in the same order
                // and skipped together in search.
                open(foundItems.get(position));
            }
        });
        queryView.setText(searchString);
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the keyboard's default handling still runs.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                search(v.getText().toString());
                return true;
            }
        });
        view.findViewById(R.id.searchFragmentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(queryView.getText().toString());
            }
        });
        // A query from the arguments or from saved state is searched at once; a blank one leaves
        // the list empty.
        if (searchString.trim().length() > 0)
            search(searchString);
        return view;
    }

    /** State handed over by the search screen when it switches to this page: a new query, if any. */
    @Override
    protected void applyPendingState(Bundle state) {
        if (state == null)
            return;
        String query = BundleUtils.getString(state, "search_fragment_search_string", "");
        // Runs only once the view exists and only for a non-empty query; otherwise the page keeps
        // what it shows.
        if (query.length() > 0 && queryView != null) {
            queryView.setText(query);
            search(query);
        }
    }

    public String getSearchString() {
        // Before the view exists, or after it is gone, this falls back to the last query stored in
        // the field.
        return queryView != null ? queryView.getText().toString() : searchString;
    }

    /** The page's checkbox state: the one it was opened with, else base. */
    public String getCheckboxString(String base) {
        return checkboxString.length() > 0 ? checkboxString : base;
    }

    @Override
    public String getDebugName() {
        return "ContactsFragment:" + searchType + ":" + getSearchString();
    }

    /** Asks the server for text; an empty text clears the results. */
    public void search(final String text) {
        searchString = text.trim();
        // With the stored query now empty, showResults hides the empty view rather than showing
        // "nothing found".
        if (searchString.length() == 0) {
            showResults(new ArrayList<String>());
            return;
        }
        final String url;
        try {
            // The query goes at the end of the URL, after the type and the element are filled in.
            // For example, type 1, element "2:15" and query "a b" give __TYPE__ 1, __ELEMENT__
            // "2%3A15" and "a+b" appended.
            url = AppLog.resolveUrl(AppLog.buildUrl("global_search")
                    .replace("__TYPE__", String.valueOf(searchType))
                    .replace("__ELEMENT__", URLEncoder.encode(defaultElement, "UTF-8"))
                    + URLEncoder.encode(searchString, "UTF-8"));
        } catch (Exception e) {
            // If the URL cannot be built, the search stops quietly and the old rows stay.
            return;
        }
        // Old rows are cleared and the empty text hidden while the request runs, so nothing stale
        // shows.
        results.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
        // The query this request was sent for, compared on arrival with the current one.
        final String asked = searchString;
        new AsyncTaskBase() {
            JSONObject answer;

            @Override
            protected Void doInBackground(Void... params) {
                answer = JsonUtils.parseObject(ForumApi.request(url, null));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Drops the answer if the page is detached or a newer search, including one that
                // cleared the query, has started since.
                if (!isAdded() || !asked.equals(searchString))
                    return;
                ArrayList<String> found = new ArrayList<String>();
                if (!JsonUtils.getBoolean(answer, "status", false)) {
                    // A null answer means no reply could be read; otherwise the server's
                    // error_text is shown, with "Ошибка сервера" when it has none.
                    emptyView.setText(answer == null ? "Нет связи с сервером"
                            : JsonUtils.getString(answer, "error_text", "Ошибка сервера"));
                    results.clear();
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                JSONArray items = JsonUtils.getArray(answer, "items", new JSONArray());
                foundItems.clear();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Entries that are not objects are skipped in both lists, which keeps rows and
                    // items at the same positions.
                    if (item == null)
                        continue;
                    foundItems.add(item);
                    String line = item.optString("name");
                    // A row reads "name: text" when the item has text, else just the name.
                    if (item.optString("text").length() > 0)
                        line += ": " + item.optString("text");
                    found.add(line);
                }
                // Set before showResults, which makes it visible only if no rows were found.
                emptyView.setText("Ничего не найдено");
                showResults(found);
            }
        }.execute();
    }

    /**
     * Opens a found item as the app does elsewhere: a person or organisation on its screen's info,
     * a channel, a message's channel (the intent names the message), a mark in its editor. A person
     * or channel the user does not hold is made known first (not a contact, not subscribed).
     */
    private void open(JSONObject item) {
        BaseActivity activity = getMainActivity();
        int type = item.optInt("type");
        int id = item.optInt("id");
        String name = item.optString("name");
        // On pages 0 to 2, a non-group element missing from ChatFactory is added first: a user as
        // a Contact, anything else as a plain Element.
        if (searchType < 3 && type != Element.GROUP && ChatFactory.find(type, id) == null)
            ChatFactory.put(type == Element.USER ? new Contact(id, name) : new Element(type, id, name));
        // The branch follows the page's type, not the item's; any type above 2 is treated as a
        // mark.
        if (searchType == 0) {
            BaseActivity.openElementInfo(activity, id, type);
        } else if (searchType == 1) {
            BaseActivity.startActivitySafe(activity, BaseActivity.buildRepostIntent(activity, id, type, false,
                    name, id, item.optInt("num")), "search:message");
        } else if (searchType == 2) {
            BaseActivity.openElementScreen(activity, type, id, "forum");
        } else {
            FavoriteStore.MarkInfo mark = new FavoriteStore.MarkInfo();
            // The mark is identified by the item's ser and num values.
            mark.markId = new AppLog.ElementId(item.optInt("ser"), item.optInt("num"));
            MarksClickListener.open(activity, mark, "global_search");
        }
    }

    private void showResults(ArrayList<String> found) {
        // Copies found into results rather than swapping the list, because the adapter holds
        // results.
        results.clear();
        results.addAll(found);
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (emptyView != null)
            emptyView.setVisibility(found.isEmpty() && searchString.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
