/*
 * Runs the all-marks tab. It reads every mark from FavoriteStore, keeps those that pass the
 * colour, reminder and favourites filters, and sorts them newest first. It shows them either as a
 * paged flat list or grouped by element in an expandable list. reloadMarks is the single refresh
 * path: filter changes, view mode switches, menu actions, resuming and store-change messages all
 * go through it, and it recomputes the search hits, the lists and the reminder badge in that
 * order. Search keeps a list of indices into the sorted marks and moves a cursor over them,
 * growing the page when a hit lies beyond it. bindViews must be called before anything can be
 * shown; until then the show methods return early.
 */
package app.element;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import app.adapter.MarkItem;
import app.adapter.MarkListAdapter;
import app.animation.ResourceUtils;
import app.contacts.BaseFragment;
import app.favorites.FavoriteStore;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The all-marks tab: every mark of the user (FavoriteStore), as one list ("Ещё" loads the next
 * page) or as "last marks" grouped by the element they are on (view mode 2); filters by flag
 * colour, by reminder and by favourite; a search that walks its hits; the notice and the badge of
 * reminders that went off. A tap on a mark opens it in MarkEditActivity (request 3113).
 */
public class MarksPresenter {
    /**
     * The two view modes; any other value given to the constructor or to setMarksViewMode becomes
     * MODE_ALL.
     */
    public static final int MODE_ALL = 1;
    public static final int MODE_LAST = 2;
    /**
     * Rows per page of the flat list; shownCount grows in steps of this size.
     */
    static final int PAGE = 20;

    private final BaseActivity activity;
    private final BaseFragment fragment;
    private int marksViewMode;
    private final boolean needToShowActiveReminders;
    /**
     * An index into ElementMarksController.FLAG_NAMES. 0 accepts every flag; a positive value
     * keeps only marks whose flag equals it.
     */
    private int colorFilter;
    /**
     * An index into ElementMarksController.REMINDER_FILTERS, judged by
     * FavoriteStore.matchesReminderFilter.
     */
    private int reminderFilter;
    private boolean favoritesOnly = false;
    /**
     * Set when the user hides the notice and never cleared by this class, so later reloads keep
     * the notice hidden.
     */
    private boolean reminderNoticeHidden = false;
    /**
     * How many marks the flat list shows before the Ещё row; setFilters resets it to PAGE.
     */
    private int shownCount = PAGE;

    /** The marks that pass the filters, newest change first. */
    private final ArrayList<MarkItem> marks = new ArrayList<MarkItem>();
    /** What the flat list shows: a page of marks and the "Ещё" row. */
    private final ArrayList<MarkItem> rows = new ArrayList<MarkItem>();
    /**
     * Marks per element, keyed by "type:id". Insertion follows the sorted marks, so the groups are
     * ordered by their newest mark.
     */
    private final LinkedHashMap<String, ArrayList<MarkItem>> groups = new LinkedHashMap<String, ArrayList<MarkItem>>();

    private String searchText = "";
    /**
     * Indices into marks whose text matches searchText, in list order.
     */
    private final ArrayList<Integer> hits = new ArrayList<Integer>();
    /**
     * Position in hits of the current hit, or -1 when there is none.
     */
    private int hitIndex = -1;

    private LinearLayout alarmsLayout;
    private TextView alarmCaption;
    private TextView alarmCountText;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private LinearLayout navigationLayout;
    private TextView navigationText;
    private LinearLayout filterLayout;
    private Spinner colorSpinner;
    private ImageView colorImage;
    private Spinner reminderSpinner;
    private LinearLayout totalLayout;
    private ListView totalList;
    private LinearLayout lastLayout;
    private ExpandableListView lastList;
    private LinearLayout noMarksLayout;
    private LinearLayout reminderNoticeLayout;
    private TextView reminderNoticeMessage;
    private TextView noMarksCaption;
    private ImageView favoriteImg;

    private MarkListAdapter listAdapter;
    private LastMarksAdapter lastAdapter;

    public MarksPresenter(BaseActivity activity, BaseFragment fragment, int marksViewMode,
                          boolean needToShowActiveReminders, int colorFilterValue, int reminderFilterValue) {
        this.activity = activity;
        this.fragment = fragment;
        this.marksViewMode = marksViewMode == MODE_LAST ? MODE_LAST : MODE_ALL;
        this.needToShowActiveReminders = needToShowActiveReminders;
        // Out-of-range filter values are clamped to a valid spinner index; e.g. with four names, 7
        // becomes 3 and -2 becomes 0.
        this.colorFilter = Math.max(0, Math.min(colorFilterValue, ElementMarksController.FLAG_NAMES.length - 1));
        this.reminderFilter = Math.max(0, Math.min(reminderFilterValue, ElementMarksController.REMINDER_FILTERS.length - 1));
    }

    public void bindViews(LinearLayout totalLayoutAlarms, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                          EditText searchText, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          ImageView searchProgress, LinearLayout searchNavigationLayout,
                          TextView searchNavigationText, ImageView searchNavigationNextBtn,
                          ImageView searchNavigationPrevBtn, LinearLayout searchCloseLay, ImageView searchClose,
                          LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg, LinearLayout filterLayout,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                          LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                          LinearLayout totalMarksListViewLayout, ListView totalMarksListView,
                          LinearLayout lastMarksListViewLayout, ExpandableListView lastMarksExpandableListView,
                          LinearLayout noMarksTotalLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderMessage, TextView noMarksReminderButtonHide,
                          TextView noMarksCaptionText, LinearLayout preloaderLayout, ImageView preloaderImageView,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = totalLayoutAlarms;
        this.alarmCaption = alarmCaption;
        this.alarmCountText = alarmAnimationCountText;
        this.searchLayout = searchLayout;
        this.searchEdit = searchText;
        this.navigationLayout = searchNavigationLayout;
        this.navigationText = searchNavigationText;
        this.filterLayout = filterLayout;
        this.colorSpinner = colorFilter;
        this.colorImage = colorFilterImage;
        this.reminderSpinner = reminderFilter;
        this.totalLayout = totalMarksListViewLayout;
        this.totalList = totalMarksListView;
        this.lastLayout = lastMarksListViewLayout;
        this.lastList = lastMarksExpandableListView;
        this.noMarksLayout = noMarksTotalLayout;
        this.reminderNoticeLayout = noMarksReminderLayout;
        this.reminderNoticeMessage = noMarksReminderMessage;
        this.noMarksCaption = noMarksCaptionText;
        this.favoriteImg = favoriteImg;
        // The preloader and the search progress image are not kept after binding, so they are
        // hidden here once.
        preloaderLayout.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);

        // the reminders that went off: the badge sets the reminder filter to them
        totalLayoutAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the colour and favourites filters so that only reminder filter 2 applies.
                setFilters(0, 2, false);
            }
        });

        // filters
        colorFilter.setAdapter(spinnerAdapter(ElementMarksController.FLAG_NAMES));
        reminderFilter.setAdapter(spinnerAdapter(ElementMarksController.REMINDER_FILTERS));
        // The selections are set without animation, before the listeners are attached.
        colorFilter.setSelection(this.colorFilter, false);
        reminderFilter.setSelection(this.reminderFilter, false);
        colorFilter.setOnItemSelectedListener(new FilterListener(true));
        reminderFilter.setOnItemSelectedListener(new FilterListener(false));
        colorFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorSpinner.performClick();
            }
        });
        reminderFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderSpinner.performClick();
            }
        });
        View.OnClickListener drop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilters(0, 0, false);
            }
        };
        dropFiltersImgLayout.setOnClickListener(drop);
        dropFiltersImg.setOnClickListener(drop);
        View.OnClickListener favorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles favourites only, keeping the current colour and reminder filters.
                setFilters(MarksPresenter.this.colorFilter, MarksPresenter.this.reminderFilter, !favoritesOnly);
            }
        };
        favoriteLayout.setOnClickListener(favorites);
        favoriteImg.setOnClickListener(favorites);
        // a long press on the filters switches between all marks and the last marks by element
        filterLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setMarksViewMode(marksViewMode == MODE_ALL ? MODE_LAST : MODE_ALL);
                return true;
            }
        });

        // search
        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(true);
            }
        };
        searchBtnLay.setOnClickListener(openSearch);
        searchBtnFromFilters.setOnClickListener(openSearch);
        View.OnClickListener runSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchEdit.getText().toString());
            }
        };
        searchBtnDefaultLayout.setOnClickListener(runSearch);
        searchBtnDefault.setOnClickListener(runSearch);
        searchBtn.setOnClickListener(runSearch);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Besides the search and done actions, an Enter key event also starts the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search(searchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHit(1);
            }
        });
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHit(-1);
            }
        });
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(false);
            }
        };
        searchCloseLay.setOnClickListener(closeSearch);
        searchClose.setOnClickListener(closeSearch);

        // the reminder notice
        noMarksReminderButtonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderNoticeHidden = true;
                reminderNoticeLayout.setVisibility(View.GONE);
            }
        });

        // lists
        listAdapter = new MarkListAdapter(activity, rows, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button's tag carries its mark; views with any other tag are ignored.
                if (v.getTag() instanceof MarkItem)
                    showMarkMenu(v, (MarkItem) v.getTag());
            }
        }, new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkClick(MarkItem markItem) {
                onFirstAction(markItem);
            }
        }, new MarkListAdapter.MarkClickListener() {
            @Override
            public void onMarkClick(MarkItem markItem) {
                openElement(markItem);
            }
        }, null, null, null, this, true);
        totalMarksListView.setAdapter(listAdapter);
        lastAdapter = new LastMarksAdapter();
        lastMarksExpandableListView.setAdapter(lastAdapter);
        lastMarksExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child taps take the same route as taps on flat-list rows.
                onFirstAction((MarkItem) lastAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        // First load, once every view and adapter exists.
        reloadMarks();
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private class FilterListener implements AdapterView.OnItemSelectedListener {
        private final boolean color;

        FilterListener(boolean color) {
            this.color = color;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Returns when the position already equals the filter, so the setSelection call in
            // setFilters does not cause a second reload.
            if (color ? position == colorFilter : position == reminderFilter)
                return;
            if (color)
                setFilters(position, reminderFilter, favoritesOnly);
            else
                setFilters(colorFilter, position, favoritesOnly);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** Sets the filters (colour, reminder, favourites only) and shows the marks again from the top. */
    public void setFilters(int color, int reminder, boolean favorites) {
        colorFilter = color;
        reminderFilter = reminder;
        favoritesOnly = favorites;
        // A filter change starts again from the first page.
        shownCount = PAGE;
        // The spinners exist only after bindViews; before that only the values change, and
        // showMarks returns early.
        if (colorSpinner != null) {
            colorSpinner.setSelection(color);
            reminderSpinner.setSelection(reminder);
        }
        reloadMarks();
    }

    public void setMarksViewMode(int mode) {
        marksViewMode = mode == MODE_LAST ? MODE_LAST : MODE_ALL;
        reloadMarks();
    }

    public int getMarksViewMode() {
        return marksViewMode;
    }

    public int getColorFilterValue() {
        return colorFilter;
    }

    public int getReminderFilterValue() {
        return reminderFilter;
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    /**
     * Copies a store record into a list item. The mark's type and id fill both serId/numId and
     * ownerId/itemId, and the element is created from the mark's element type and id.
     */
    static MarkItem toItem(FavoriteStore.MarkInfo m) {
        MarkItem item = new MarkItem();
        item.incrementId = m.incrementId;
        item.serId = m.markId.type;
        item.numId = m.markId.id;
        item.ownerId = m.markId.type;
        item.itemId = m.markId.id;
        item.elementType = m.elementId.type;
        item.elementId = m.elementId.id;
        item.flag = m.flag;
        item.folderId = m.folderId;
        item.reminder = m.reminder;
        item.notify = m.notify;
        item.periodicReminder = m.periodicReminder;
        item.dateModify = m.dateModify;
        item.text = m.text;
        item.element = ChatFactory.create(m.elementId.type, m.elementId.id);
        return item;
    }

    /**
     * Folders are never kept; colour filter 0 accepts any flag; favourites-only drops marks that
     * are not favourites; the store decides the reminder filter.
     */
    private boolean passes(FavoriteStore.MarkInfo m) {
        if (m.isFolder)
            return false;
        if (colorFilter > 0 && m.flag != colorFilter)
            return false;
        if (favoritesOnly && !m.favorite)
            return false;
        return FavoriteStore.matchesReminderFilter(m, reminderFilter);
    }

    /** Reads the marks again from the store and shows them with the filters and the search. */
    public void reloadMarks() {
        marks.clear();
        // Counts reminders in state 1 over all non-folder marks, before any filtering, so the
        // badge does not depend on the chosen filters.
        int fired = 0;
        for (FavoriteStore.MarkInfo m : FavoriteStore.getAllMarks()) {
            if (!m.isFolder && FavoriteStore.reminderState(m) == 1)
                fired++;
            if (passes(m))
                marks.add(toItem(m));
        }
        Collections.sort(marks, new Comparator<MarkItem>() {
            @Override
            public int compare(MarkItem a, MarkItem b) {
                // Newest dateModify comes first; on equal dates the larger incrementId comes
                // first, e.g. two marks at the same time with ids 5 and 7 list 7 before 5.
                return b.dateModify != a.dateModify ? (b.dateModify < a.dateModify ? -1 : 1) : b.incrementId - a.incrementId;
            }
        });
        // Hits are recomputed before showing, since they are indices into the list just rebuilt.
        findHits();
        showMarks();
        showReminders(fired);
    }

    private void showMarks() {
        // Returns until bindViews has set the views and the adapters.
        if (totalList == null)
            return;
        rows.clear();
        // Example: 45 marks with shownCount 20 give 20 rows plus the Ещё row; at 40 they give 40
        // plus Ещё; at 60 they give all 45 and no Ещё row.
        for (int i = 0; i < marks.size() && i < shownCount; i++)
            rows.add(marks.get(i));
        if (marks.size() > shownCount)
            rows.add(MarkItem.more());
        listAdapter.notifyDataSetChanged();

        groups.clear();
        // Groups are built from all filtered marks, not just the current page.
        for (MarkItem m : marks) {
            String key = m.elementType + ":" + m.elementId;
            if (!groups.containsKey(key))
                groups.put(key, new ArrayList<MarkItem>());
            groups.get(key).add(m);
        }
        lastAdapter.notifyDataSetChanged();
        // Every group is expanded again after each refresh.
        for (int i = 0; i < lastAdapter.getGroupCount(); i++)
            lastList.expandGroup(i);

        boolean empty = marks.isEmpty();
        noMarksLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The caption depends on whether any filter is set, so an empty result under filters reads
        // differently from having no marks at all.
        noMarksCaption.setText(colorFilter == 0 && reminderFilter == 0 && !favoritesOnly
                ? "Пометок нет" : "Нет пометок с такими отборами");
        // Only the list of the current mode is shown, and neither when there are no marks.
        totalLayout.setVisibility(!empty && marksViewMode == MODE_ALL ? View.VISIBLE : View.GONE);
        lastLayout.setVisibility(!empty && marksViewMode == MODE_LAST ? View.VISIBLE : View.GONE);
        favoriteImg.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "vmg_favorites_star" : "vmg_favorites_star_standard"));
        colorImage.setImageDrawable(ResourceUtils.getDrawable(ElementMarksController.getFlagDrawableName(colorFilter, false)));
    }

    private void showReminders(int fired) {
        if (alarmsLayout == null)
            return;
        alarmsLayout.setVisibility(fired > 0 ? View.VISIBLE : View.GONE);
        alarmCaption.setText("Сработавшие напоминания");
        alarmCountText.setText(String.valueOf(fired));
        // The notice needs the constructor flag, the user not having hidden it, and at least one
        // fired reminder.
        boolean notice = needToShowActiveReminders && !reminderNoticeHidden && fired > 0;
        reminderNoticeLayout.setVisibility(notice ? View.VISIBLE : View.GONE);
        reminderNoticeMessage.setText("Сработало напоминаний: " + fired);
    }

    // ---- search ----

    private void showSearch(boolean show) {
        searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        filterLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        // Opening the search hides the filter bar, and closing it brings the bar back.
        if (show) {
            searchEdit.requestFocus();
        } else {
            // Closing clears the text and runs an empty search, which empties the hits and hides
            // the navigation.
            searchEdit.setText("");
            search("");
            BaseActivity.hideKeyboard(activity, searchEdit);
        }
    }

    /** Finds the marks whose text holds value and goes to the first one. */
    public void search(String value) {
        // A null value counts as empty; the text is trimmed before matching.
        searchText = value == null ? "" : value.trim();
        findHits();
        // Each new search starts at the first hit.
        hitIndex = hits.isEmpty() ? -1 : 0;
        showHit();
    }

    public String getSearchText() {
        return searchText;
    }

    private void findHits() {
        hits.clear();
        // An empty search text matches nothing.
        if (searchText.length() == 0)
            return;
        for (int i = 0; i < marks.size(); i++)
            if (marks.get(i).matches(searchText))
                hits.add(i);
        // If the hits shrank after a reload, the cursor is pulled back to the last hit; with no
        // hits it becomes -1.
        if (hitIndex >= hits.size())
            hitIndex = hits.size() - 1;
    }

    private void moveHit(int step) {
        if (hits.isEmpty())
            return;
        // Wraps around both ends, e.g. with 5 hits a step of -1 from 0 gives (0 - 1 + 5) % 5 = 4,
        // and a step of 1 from 4 gives 0.
        hitIndex = (hitIndex + step + hits.size()) % hits.size();
        showHit();
    }

    /** The current hit's number ("2 / 5", "0 / 0" when none), its mark in view. */
    private void showHit() {
        if (navigationLayout == null)
            return;
        // The navigation shows whenever there is search text, even when there are no hits.
        navigationLayout.setVisibility(searchText.length() > 0 ? View.VISIBLE : View.GONE);
        navigationText.setText((hitIndex + 1) + " / " + hits.size());
        if (hitIndex < 0)
            return;
        int position = hits.get(hitIndex);
        if (position >= shownCount) {
            // A hit beyond the shown page grows the page to the one that holds it, e.g. position
            // 47 gives (47 / 20 + 1) * 20 = 60.
            shownCount = (position / PAGE + 1) * PAGE;
            showMarks();
        }
        if (marksViewMode == MODE_ALL) {
            // rows hold the marks in the same order from the start, so a mark's index is also its
            // row index.
            totalList.setSelection(position);
        } else {
            MarkItem hit = marks.get(position);
            int group = 0;
            // Walks the groups in order, counting them, until one holds the hit, and then selects
            // that child.
            for (ArrayList<MarkItem> items : groups.values()) {
                int child = items.indexOf(hit);
                if (child >= 0) {
                    lastList.setSelectedChild(group, child, true);
                    break;
                }
                group++;
            }
        }
    }

    /** The mark at the current search hit, or null. */
    public MarkItem getCurrentHit() {
        // Maps the cursor through hits to the mark it points at.
        return hitIndex < 0 ? null : marks.get(hits.get(hitIndex));
    }

    // ---- rows ----

    private void onFirstAction(MarkItem item) {
        if (item == null)
            return;
        // An item with visible set is not opened; instead the flat list shows PAGE more marks.
        if (item.visible) {
            shownCount += PAGE;
            showMarks();
            return;
        }
        openMark(item);
    }

    /** Opens the mark in MarkEditActivity; the list shows the change when the tab is back. */
    public void openMark(MarkItem item) {
        // The mark is read again by incrementId; if it no longer exists, the list is reloaded
        // instead of opening it.
        FavoriteStore.MarkInfo m = FavoriteStore.getMarkByIncrementId(item.incrementId);
        if (m == null) {
            reloadMarks();
            return;
        }
        // Passes "all_marks" as the caller's name, along with the current search text.
        ElementMarksController.openMark(activity, m.elementId.type, m.markId.type, m.markId.id, m.chatId, m.msgId,
                m.count, m.text, m.flag, m.notify, m.reminder, "all_marks", searchText);
    }

    private void openElement(MarkItem item) {
        // Items with visible set and marks without an element are ignored; 3114 is the request
        // code the activity gets back.
        if (item == null || item.visible || item.element == null)
            return;
        activity.openElement(item.element, 3114);
    }

    private void showMarkMenu(View anchor, final MarkItem item) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 1, 0, "Изменить");
        // The favourite entry's label follows the mark's current state, and choosing it flips that
        // state.
        menu.getMenu().add(0, 2, 1, FavoriteStore.isFavorite(item.serId, item.numId) ? "Убрать из избранного" : "В избранное");
        menu.getMenu().add(0, 3, 2, "Удалить");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1:
                        openMark(item);
                        break;
                    case 2:
                        FavoriteStore.setFavorite(item.serId, item.numId, !FavoriteStore.isFavorite(item.serId, item.numId));
                        // Both changes reload, so the filters, counts and lists reflect them at
                        // once.
                        reloadMarks();
                        break;
                    case 3:
                        FavoriteStore.deleteMark(item.incrementId);
                        reloadMarks();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    // ---- lifecycle ----

    public void onResume() {
        // Reloads when the tab comes back, to pick up changes made while it was away.
        reloadMarks();
    }

    public void onPause() {
        BaseActivity.hideKeyboard(activity, searchEdit);
    }

    /** The store changed (FavoriteStore.MSG_CHANGED): the marks are read again. */
    public boolean handleMessage(Message msg) {
        // Reloads only while the fragment is resumed, and onResume covers the rest. Both paths
        // return false, so the message is not reported as consumed.
        if (msg.what == FavoriteStore.MSG_CHANGED && fragment.isResumed()) {
            reloadMarks();
            return false;
        }
        return false;
    }

    /** The last marks: one group per element, its marks newest first. */
    private class LastMarksAdapter extends BaseExpandableListAdapter {
        private ArrayList<MarkItem> group(int position) {
            // Copies the map's values into a new list on each call and picks by position, in the
            // map's insertion order.
            return new ArrayList<ArrayList<MarkItem>>(groups.values()).get(position);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return group(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return group(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return group(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are the marks' incrementId, while hasStableIds reports that ids are not
            // stable.
            return group(groupPosition).get(childPosition).incrementId;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            List<MarkItem> items = group(groupPosition);
            // The title comes from the group's first mark: a null or empty element text shows as
            // "Без названия", followed by the group's mark count.
            String name = items.get(0).getElementText();
            view.setText((name == null || name.length() == 0 ? "Без названия" : name) + " (" + items.size() + ")");
            view.setTextColor(0xFF000000);
            // 8 dp converted to pixels with the screen density; the left side gets four times that
            // to indent the title.
            int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
            view.setPadding(pad * 4, pad, pad, pad);
            view.setBackgroundColor(0xFFF3F4F7);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused only if it carries a mark view holder; otherwise a fresh
            // row is inflated and tagged with one.
            if (view == null || !(view.getTag() instanceof MarkListAdapter.MarkViewHolder)) {
                view = BaseActivity.getLayoutInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);
                view.setTag(MarkListAdapter.createViewHolder(view));
            }
            final ArrayList<MarkItem> items = group(groupPosition);
            final MarkItem item = items.get(childPosition);
            // The listeners are created on each bind, so a recycled row acts on the mark it now
            // shows.
            View.OnClickListener first = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFirstAction(item);
                }
            };
            View.OnClickListener second = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openElement(item);
                }
            };
            View.OnClickListener menu = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMarkMenu(v, item);
                }
            };
            // The row is drawn by the flat list's shared routine, given its position within the
            // group and the group's marks.
            MarkListAdapter.fillViewForMark(activity, item, (MarkListAdapter.MarkViewHolder) view.getTag(), childPosition,
                    items.size(), items, first, second, null, null, null, menu, MarksPresenter.this, true, false);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
