/*
 * Shows the catalogue of services the user can still add, and a search in it, both fetched from
 * the server a page at a time, and adds the service the user picks. init gives each of the two
 * ListViews its own item list and adapter, and starts the first catalogue load. search switches
 * between the two lists through the query field, which showLists reads to decide what is visible.
 * Each load or add runs its network call in an AsyncTaskBase and is counted in running, so the
 * spinner and the empty caption reflect the state only when every request has returned. A loaded
 * page replaces its list from the page's offset on.
 */
package element;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.adapter.ApplicationItem;
import app.adapter.ApplicationListAdapter;
import app.animation.AsyncTaskBase;
import app.animation.BadgeAnimator;
import app.animation.DelayedRunner;
import app.animation.ElementActions;
import app.animation.Logger;
import app.animation.UserAgentHelper;
import app.core.Accounts;
import core.AppLog;
import core.Codes;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

/**
 * The "add service" screen's logic: the catalogue of services the user has not added yet, page by
 * page ("Ещё" loads the next page), a search in it, and adding the picked service.
 */
public class AddApplicationsRepresentationController {
    private final BaseActivity activity;
    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchText;
    private ImageView clearImage;
    private ImageView preloaderImage;
    private LinearLayout preloaderLayout;

    /**
     * Items of the catalogue list; when the server reports more, a trailing ApplicationItem built
     * without arguments is the "more" row.
     */
    private final ArrayList<ApplicationItem> availableItems = new ArrayList<ApplicationItem>();
    private final ArrayList<ApplicationItem> searchItems = new ArrayList<ApplicationItem>();
    /**
     * Both adapters get these two maps, so icons and keys worked out for one list are reused by
     * the other.
     */
    private final HashMap<String, android.graphics.drawable.Drawable> drawableCache = new HashMap<String, android.graphics.drawable.Drawable>();
    private final HashMap<Element, String> keyCache = new HashMap<Element, String>();
    private ApplicationListAdapter availableAdapter;
    private ApplicationListAdapter searchAdapter;
    /** The query the search list shows; null while the catalogue is shown. */
    private String query = null;
    /**
     * The number of loads and adds still running; it goes up before each task starts and down in
     * onPostExecute.
     */
    private int running = 0;

    public AddApplicationsRepresentationController(BaseActivity activity) {
        this.activity = activity;
    }

    public void init(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption,
                     EditText searchText, ImageView clearImage, LinearLayout btnSearch, ImageView imgSearch,
                     LinearLayout nothingCaptionLayout, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        // One click listener serves both item-click parameters of both adapters; it acts only on
        // views whose tag is an ApplicationItem.
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ApplicationItem)
                    onItemClick((ApplicationItem) v.getTag());
            }
        };
        // The adapters keep references to availableItems and searchItems, so fill changes those
        // lists in place and then calls notifyDataSetChanged.
        availableAdapter = new ApplicationListAdapter(activity, availableItems, pick, pick, drawableCache, keyCache);
        searchAdapter = new ApplicationListAdapter(activity, searchItems, pick, pick, drawableCache, keyCache);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(searchAdapter);

        View.OnClickListener search = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchText.getText().toString());
            }
        };
        btnSearch.setOnClickListener(search);
        imgSearch.setOnClickListener(search);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the Search and the Done keyboard actions run the search and consume the
                // event; any other action is left to the EditText.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is emptied before search(""), so query becomes null and the catalogue
                // shows again.
                searchText.setText("");
                search("");
            }
        });
        preloaderLayout.setVisibility(View.GONE);
        nothingLayout.setVisibility(View.GONE);
        nothingCaptionLayout.setVisibility(View.VISIBLE);
        // query is still null here, so the catalogue list is shown; the first page starts at
        // offset 0.
        showLists();
        load(null, 0);
    }

    /** Shows the preloader (spinning) while the screen loads. */
    public void setLoading(boolean loading) {
        if (preloaderLayout == null)
            return;
        preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The number and tag passed here go to BadgeAnimator as they stand; the image is animated
        // only while loading is true.
        BadgeAnimator.updateTarget(444, preloaderImage, loading, "addApplication", activity);
    }

    /** A finished sync changes which services are available: the catalogue is loaded again. */
    public boolean handleMessage(Message message) {
        // The catalogue is reloaded from offset 0, which replaces its list. An open search is
        // reloaded too, so both lists show the new state. The method returns false in every case.
        if (message.what == 3 && message.arg1 == 1) {
            load(null, 0);
            if (query != null)
                load(query, 0);
            return false;
        }
        return false;
    }

    /** An empty text goes back to the catalogue; else the search list shows the matches. */
    private void search(String text) {
        BaseActivity.hideKeyboard(activity, searchText);
        // Blank or whitespace-only text, such as "   ", trims to "" and sets query to null, which
        // brings back the catalogue.
        String q = text == null ? "" : text.trim();
        query = q.length() == 0 ? null : q;
        // showLists runs before the load, so the search list appears at once with its old items;
        // the page at offset 0 replaces them when it arrives.
        showLists();
        if (query != null)
            load(query, 0);
    }

    private void showLists() {
        boolean searching = query != null;
        availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        clearImage.setVisibility(searching ? View.VISIBLE : View.GONE);
        ArrayList<ApplicationItem> shown = searching ? searchItems : availableItems;
        // The empty caption is shown only when no request is running. This way an empty list that
        // is still loading is not reported as having nothing.
        boolean empty = shown.isEmpty() && running == 0;
        nothingLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        nothingCaption.setText(searching ? "Ничего не найдено" : "Нет доступных сервисов");
    }

    private void onItemClick(ApplicationItem item) {
        if (item.more) {
            ArrayList<ApplicationItem> list = query == null ? availableItems : searchItems;
            // The more row is always the last entry, so size() - 1 is the count of real items. For
            // example, with 20 services plus the more row, size is 21 and the next page is asked
            // for at offset 20.
            load(query, list.size() - 1);
        } else {
            add(item);
        }
    }

    private void loadingChanged(int delta) {
        running += delta;
        // The spinner is shown as long as at least one task is running. With a load and an add
        // overlapping, running goes 1, 2, 1, 0, and the spinner hides only at 0.
        activity.setLoading(running > 0);
    }

    /** Loads the page at offset of the catalogue (q null) or of the search for q. */
    private void load(final String q, final int offset) {
        loadingChanged(1);
        new AsyncTaskBase() {
            JSONObject answer;

            @Override
            protected Void doInBackground(Void... params) {
                answer = getCatalogue(q, offset);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The counter is lowered before the liveness check, so a closed screen does not
                // leave it raised.
                loadingChanged(-1);
                if (!BaseActivity.isAlive(activity))
                    return;
                if (answer == null || answer.has("error")) {
                    Toast.makeText(activity, answer == null ? "Нет связи с сервером" : answer.optString("error"), Toast.LENGTH_LONG).show();
                } else if (q == null || q.equals(query)) {
                    ArrayList<ApplicationItem> list = q == null ? availableItems : searchItems;
                    fill(list, answer, offset);
                    (q == null ? availableAdapter : searchAdapter).notifyDataSetChanged();
                }
                showLists();
            }
        }.execute();
    }

    /** Puts the page's services into list from offset on, and the "Ещё" row when there are more. */
    private static void fill(ArrayList<ApplicationItem> list, JSONObject answer, int offset) {
        // Entries from offset on are dropped first; this removes the old more row, or at offset 0
        // the whole list. The new page then goes on the end.
        while (list.size() > offset)
            list.remove(list.size() - 1);
        JSONArray services = answer.optJSONArray("services");
        // A missing "services" array adds no rows. If "more" is still true, the list ends with
        // just the more row.
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject s = services.optJSONObject(i);
            list.add(new ApplicationItem(Element.SERVICE, s.optInt("id"), s.optString("name"),
                    s.optString("parent_name"), s.optString("icon"), null));
        }
        if (answer.optBoolean("more"))
            list.add(new ApplicationItem());
    }

    private static JSONObject getCatalogue(String q, int offset) {
        HttpURLConnection connection = null;
        try {
            // The URL comes from the template AppLog.buildUrl returns for "services_catalog". Its
            // token, query and offset placeholders are replaced with URL-encoded values; a null
            // query is sent as an empty string.
            String url = AppLog.buildUrl("services_catalog")
                    .replace("__TOKEN__", URLEncoder.encode(Accounts.getToken(), "UTF-8"))
                    .replace("__QUERY__", URLEncoder.encode(q == null ? "" : q, "UTF-8"))
                    .replace("__OFFSET__", String.valueOf(offset));
            connection = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(connection);
            // For status 400 and above the body is read from the error stream, so a JSON error
            // body still reaches the caller and load shows its "error" text.
            return new JSONObject(StringUtils.readStream(connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream()));
        } catch (Exception e) {
            Logger.error("ADDAPP", "catalogue failed", e);
            // Any failure, including a body that is not JSON, gives null; load then shows the
            // no-connection toast.
            return null;
        } finally {
            // The connection is handed to Logger.disconnect in every case, including when opening
            // it threw and it is still null.
            Logger.disconnect(connection);
        }
    }

    /** Adds the service on the server; it joins the user's services and the screen closes. */
    private void add(final ApplicationItem item) {
        loadingChanged(1);
        new AsyncTaskBase() {
            JSONObject answer;

            @Override
            protected Void doInBackground(Void... params) {
                answer = ElementActions.postForm("services_add", "id", String.valueOf(item.getId()));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loadingChanged(-1);
                // A reply without a "service" object counts as a failure; it shows the server's
                // "error" text, or a generic one when that is absent.
                JSONObject service = answer == null ? null : answer.optJSONObject("service");
                if (service == null) {
                    if (BaseActivity.isAlive(activity))
                        Toast.makeText(activity, answer == null ? "Нет связи с сервером" : answer.optString("error", "Ошибка"), Toast.LENGTH_LONG).show();
                    return;
                }
                Element element = new Element(Element.SERVICE, service.optInt("id"), service.optString("name"));
                // Each key of the reply's service object is copied into element.fields as a
                // string, including id and name, which also went into the constructor.
                Iterator<String> keys = service.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    element.fields.put(key, service.optString(key));
                }
                // The element is stored and the event is sent even if the screen has already
                // closed; only the toast and finish need a live activity.
                ChatFactory.put(element);
                DelayedRunner.sendMessage(66, Codes.SERVICE_EVENT, 0, element);
                if (BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, "Сервис «" + element.name + "» добавлен", Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }.execute();
    }
}
