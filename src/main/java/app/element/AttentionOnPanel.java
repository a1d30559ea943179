/*
 * Shows the user's marked contacts as a list that can be filtered and searched. injectViews wires
 * the supplied views and spinners and then calls reload. reload rebuilds rows from the mark store
 * and the reminder store for each user element, applying the two spinner filters, and RowAdapter
 * draws its rows from that list. search stores the indices of matching rows in hits, and hit
 * points into hits, so moveHit and showHit cycle through the matches while the adapter highlights
 * the current one. Lifecycle callbacks and handleMessage call reload again, and onStop drops the
 * search state.
 */
package app.element;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.adapter.StringAdapter;
import app.animation.Prefs;
import app.animation.ReminderController;
import app.model.Contact;
import core.AppLog;
import core.Codes;
import events.Events;
import listener.ElementClickListener;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.OneAttOnActivity;
import ru.talvovan.app_288000025840.R;
import util.StringUtils;

/**
 * All attention marks of the user's contacts (Events store of subtype 37, "code;comment") with
 * their reminders (subtype 36): filters by mark kind and by reminder, a search that walks its
 * hits with next / previous, adding a mark to a contact, a tap opening the contact.
 */
public class AttentionOnPanel {
    /**
     * Used three ways: as the mark store's subtype, as the request code for the mark screen, and
     * as a message arg1 that triggers reload.
     */
    public static final int SUBTYPE = 37;
    /**
     * Indexed by mark code 1..3, and by colorFilter position, since those positions equal the
     * codes. Slot 0 is never drawn for a row, because reload keeps only codes 1..3.
     */
    private static final int[] MARK_ICONS = {0, R.drawable.mark_simple, R.drawable.mark_important, R.drawable.mark_do_not_forget};
    /**
     * Slot 0 is blank because spinner position 0 is the "all" entry, built separately in
     * injectViews.
     */
    private static final String[] MARK_NAMES = {"", "Обычная", "Важная", "Не забыть"};

    /** One row: a contact, its mark and its reminder (stored seconds, 0 = none). */
    public static class Row {
        public final Element element;
        public final int code;
        public final String comment;
        public final long reminder;

        /**
         * Values come already parsed from reload: code is 1..3 and comment is unescaped text that
         * may be empty.
         */
        Row(Element element, int code, String comment, long reminder) {
            this.element = element;
            this.code = code;
            this.comment = comment;
            this.reminder = reminder;
        }
    }

    private final BaseActivity activity;
    private final ElementClickListener listener;
    private final ArrayList<Row> rows = new ArrayList<Row>();
    /**
     * Positions in rows, in ascending order because search scans rows from the start; they are
     * only valid until the next reload.
     */
    private final ArrayList<Integer> hits = new ArrayList<Integer>();
    /**
     * Index into hits, not into rows; -1 means no current match, either because no search has run
     * or because it found nothing.
     */
    private int hit = -1;

    private ListView listView;
    private ScrollView noMarksScrollView;
    private LinearLayout listViewLayout;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksCaptionText;
    private LinearLayout searchLayout;
    private LinearLayout searchNavigationLayout;
    private EditText searchText;
    private ImageView searchBtn;
    private TextView searchNavigationText;
    private Spinner colorFilter;
    private ImageView colorFilterImage;
    private Spinner reminderFilter;
    private LinearLayout preloaderLayout;
    private final RowAdapter adapter = new RowAdapter();

    /**
     * No view is attached yet, so reload returns early until injectViews has run.
     */
    public AttentionOnPanel(BaseActivity activity, ElementClickListener listener, boolean tryOpenReminder) {
        this.activity = activity;
        this.listener = listener;
        this.startWithReminders = tryOpenReminder;
    }

    /**
     * When true, injectViews preselects the "with reminder" filter entry before the first reload.
     */
    private final boolean startWithReminders;

    /**
     * Fields keep only the views that later methods update; the other parameters are used, if at
     * all, only inside this method.
     */
    public void injectViews(LinearLayout baseLayout, LinearLayout listViewLayout, ListView listView, ScrollView noMarksScrollView,
                            LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
                            TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                            TextView noMarksCaptionTextInvisible, LinearLayout noMarksAddMarkLayout,
                            LinearLayout noMarksTotalLayout, LinearLayout noMarksDummyBottomLayout, LinearLayout filterLayout,
                            ImageView addMarkImg, View unused, LinearLayout sendMarkPanel, LinearLayout searchLayout,
                            LinearLayout searchNavigationLayout, LinearLayout searchCloseLay, ImageView searchClose,
                            LinearLayout searchEditLayout, EditText searchText, ImageView searchBtn, ImageView searchProgress,
                            ImageView searchBtnDefault, ImageView searchNavigationPrevBtn, ImageView searchNavigationNextBtn,
                            TextView searchNavigationText, LinearLayout colorFilterLayout, Spinner colorFilter,
                            ImageView colorFilterImage, LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                            LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                            LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.listViewLayout = listViewLayout;
        this.listView = listView;
        this.noMarksScrollView = noMarksScrollView;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksCaptionText = noMarksCaptionText;
        this.searchLayout = searchLayout;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchText = searchText;
        this.searchBtn = searchBtn;
        this.searchNavigationText = searchNavigationText;
        this.colorFilter = colorFilter;
        this.colorFilterImage = colorFilterImage;
        this.reminderFilter = reminderFilter;
        this.preloaderLayout = preloaderLayout;

        // Positions in the list map one to one onto rows, so the click hands the listener that
        // row's contact.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onElementClick(adapter.getItem(position).element, position);
            }
        });

        noMarksReminderMessage.setText("Пометка выделяет контакт: обычная, важная или «не забыть», с комментарием. Нажмите «+», чтобы поставить её.");
        noMarksReminderButtonHide.setText("Скрыть");
        noMarksReminderButtonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload reads this same key on every run, so once the hint is hidden it stays
                // hidden.
                Prefs.putBoolean("App_Settings_Prefs_File", "attention_on_hint_hidden", true, true);
                AttentionOnPanel.this.noMarksReminderLayout.setVisibility(View.GONE);
            }
        });
        noMarksCaptionTextInvisible.setVisibility(View.GONE);

        // The plus icon and the empty-state layout share this listener, so both open the same
        // contact chooser.
        View.OnClickListener addMark = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseContactToMark();
            }
        };
        addMarkImg.setOnClickListener(addMark);
        noMarksAddMarkLayout.setOnClickListener(addMark);

        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttentionOnPanel.this.searchLayout.setVisibility(View.VISIBLE);
                AttentionOnPanel.this.searchText.requestFocus();
            }
        };
        searchBtnDefault.setOnClickListener(openSearch);
        searchBtnFromFilters.setOnClickListener(openSearch);
        searchBtnLay.setOnClickListener(openSearch);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged with an empty string, which calls
                // clearSearch, so closing also drops hits and the highlight.
                AttentionOnPanel.this.searchText.setText("");
                AttentionOnPanel.this.searchLayout.setVisibility(View.GONE);
                BaseActivity.hideKeyboard(activity, AttentionOnPanel.this.searchText);
            }
        };
        searchClose.setOnClickListener(closeSearch);
        searchCloseLay.setOnClickListener(closeSearch);
        searchLayout.setVisibility(View.GONE);
        searchNavigationLayout.setVisibility(View.GONE);
        searchProgress.setVisibility(View.GONE);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text hides the search button but does not clear earlier hits;
                // only fully empty text does.
                AttentionOnPanel.this.searchBtn.setVisibility(s.toString().trim().length() > 0 ? View.VISIBLE : View.GONE);
                if (s.length() == 0)
                    clearSearch();
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(AttentionOnPanel.this.searchText.getText().toString());
            }
        });
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHit(-1);
            }
        });
        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveHit(1);
            }
        });

        // Order matters: position 0 means every kind, and positions 1..3 equal the mark codes that
        // reload compares against.
        colorFilter.setAdapter(new StringAdapter(activity, new ArrayList<String>(Arrays.asList("Все пометки", MARK_NAMES[1], MARK_NAMES[2], MARK_NAMES[3]))));
        reminderFilter.setAdapter(new StringAdapter(activity, new ArrayList<String>(Arrays.asList("Все", "С напоминанием", "Без напоминания"))));
        // Set before the listeners are attached, so the reload below already reads the preselected
        // filter.
        if (startWithReminders)
            reminderFilter.setSelection(1);
        reminderFilterImage.setImageResource(android.R.drawable.ic_lock_idle_alarm);
        AdapterView.OnItemSelectedListener refilter = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        colorFilter.setOnItemSelectedListener(refilter);
        reminderFilter.setOnItemSelectedListener(refilter);
        // The first load happens here, now that every view reload touches has been assigned.
        reload();
    }

    /**
     * Each contact id is a key whose value has the form "code;comment"; an empty value means the
     * contact has no mark.
     */
    public static Events.Event marks() {
        return Events.find(Codes.codeFor(3, SUBTYPE));
    }

    /** The rows that pass the filters, in the contacts' order. */
    public void reload() {
        // Calls from lifecycle events or messages before injectViews are ignored.
        if (listView == null)
            return;
        setLoading(true);
        int kind = colorFilter.getSelectedItemPosition();
        int withReminder = reminderFilter.getSelectedItemPosition();
        // With no kind chosen, a generic icon replaces the mark icon.
        colorFilterImage.setImageResource(kind > 0 ? MARK_ICONS[kind] : android.R.drawable.ic_menu_view);
        rows.clear();
        for (Element e : ChatFactory.getAll(Element.USER)) {
            String value = marks().getProperty(String.valueOf(e.id), "");
            // The code is the part before the first ';'. For example "2;call back" gives code 2
            // and comment "call back". Since the comment is the remainder after that point,
            // further ';' characters stay inside the comment.
            StringUtils.SplitIterator it = new StringUtils.SplitIterator(value);
            int code = StringUtils.parseIntOr(it.nextPart(";"), 0);
            // Any value that does not yield a code from 1 to 3, including an empty one, drops the
            // contact. A chosen kind keeps only that code.
            if (code < 1 || code > 3 || (kind > 0 && code != kind))
                continue;
            long reminder = StringUtils.parseLong(ReminderController.store().getProperty(String.valueOf(e.id), ""), 0);
            // Filter positions: 0 keeps every row, 1 keeps rows whose reminder is above 0, and 2
            // keeps rows with no reminder.
            if ((withReminder == 1 && reminder <= 0) || (withReminder == 2 && reminder > 0))
                continue;
            rows.add(new Row(e, code, StringUtils.unescape(it.remaining()), reminder));
        }
        adapter.notifyDataSetChanged();
        // An empty result swaps the list for the empty-state panel, whose caption depends on
        // whether any filter is active.
        boolean empty = rows.isEmpty();
        listViewLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noMarksScrollView.setVisibility(empty ? View.VISIBLE : View.GONE);
        noMarksCaptionText.setText(kind > 0 || withReminder > 0 ? "Нет пометок, подходящих под фильтр" : "Пометок нет");
        noMarksReminderLayout.setVisibility(Prefs.getBoolean("App_Settings_Prefs_File", "attention_on_hint_hidden", false, true) ? View.GONE : View.VISIBLE);
        // Row positions may have shifted, so an earlier successful search is run again to rebuild
        // hits against the new rows.
        if (searchText.getText().toString().trim().length() > 0 && !hits.isEmpty())
            search(searchText.getText().toString());
        setLoading(false);
    }

    /**
     * Returns the live list itself, so callers see its contents change on the next reload.
     */
    public List<Row> getRows() {
        return rows;
    }

    private void clearSearch() {
        hits.clear();
        hit = -1;
        searchNavigationLayout.setVisibility(View.GONE);
        // Refreshes the list so the highlighted row returns to white.
        adapter.notifyDataSetChanged();
    }

    /** The rows whose name or comment hold text; the first hit is shown. */
    private void search(String text) {
        // The query and each field are lowercased with the same locale, which makes the match
        // case-insensitive. For example "an" matches a contact named "Anna".
        String query = text.trim().toLowerCase(Locale.getDefault());
        hits.clear();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.element.name.toLowerCase(Locale.getDefault()).contains(query)
                    || row.comment.toLowerCase(Locale.getDefault()).contains(query))
                hits.add(i);
        }
        // The navigation bar is shown even when nothing matched, so it can display "Не найдено".
        hit = hits.isEmpty() ? -1 : 0;
        searchNavigationLayout.setVisibility(View.VISIBLE);
        showHit();
    }

    private void moveHit(int step) {
        if (hits.isEmpty())
            return;
        // Adding size keeps the value non-negative before %, because Java's % keeps the sign of
        // the left side. With 3 hits, (0 - 1 + 3) % 3 = 2 wraps back to the last hit, and (2 + 1 +
        // 3) % 3 = 0 wraps forward to the first.
        hit = (hit + step + hits.size()) % hits.size();
        showHit();
    }

    private void showHit() {
        if (hit < 0) {
            searchNavigationText.setText("Не найдено");
        } else {
            // The counter is one-based, for example hit 0 of 4 reads "1 из 4", and the list
            // scrolls to that row.
            searchNavigationText.setText((hit + 1) + " из " + hits.size());
            listView.setSelection(hits.get(hit));
        }
        // getView compares each position with getCurrentHit, so this redraw moves the highlight.
        adapter.notifyDataSetChanged();
    }

    /** The row the search shows now, or -1. */
    public int getCurrentHit() {
        return hit < 0 ? -1 : hits.get(hit);
    }

    /** A contact without a mark is chosen; its mark screen opens. */
    private void chooseContactToMark() {
        // names runs parallel to unmarked, so the dialog's which index selects the matching
        // element.
        final ArrayList<Element> unmarked = new ArrayList<Element>();
        ArrayList<String> names = new ArrayList<String>();
        int contacts = 0;
        for (Element e : ChatFactory.getAll(Element.USER)) {
            // Contacts are counted separately so that the message can tell "no contacts" apart
            // from "all already marked".
            if (!Contact.isInContacts(e.id))
                continue; // a user the search made known
            contacts++;
            if (marks().getProperty(String.valueOf(e.id), "").length() == 0) {
                unmarked.add(e);
                names.add(e.name);
            }
        }
        if (unmarked.isEmpty()) {
            String message = contacts == 0 ? "Контактов нет" : "Все контакты уже с пометками";
            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Пометить контакт")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, OneAttOnActivity.class)
                                .putExtra("oosubtype", SUBTYPE)
                                .putExtra("objectID", unmarked.get(which).id);
                        // Whatever the outcome, onActivityResult reloads, so a newly saved mark
                        // appears in the list.
                        activity.startActivityForResult(intent, 37);
                    }
                }).show();
    }

    public void setLoading(boolean loading) {
        // The null check allows calls before injectViews.
        if (preloaderLayout != null)
            preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** A store of marks or reminders changed, or the sync brought the contacts. */
    public boolean handleMessage(Message msg) {
        // Any other message is ignored. The method always returns false, so the message is never
        // reported as handled.
        if ((msg.what == 66 && (msg.arg1 == SUBTYPE || msg.arg1 == ReminderController.SUBTYPE)) || (msg.what == 3 && msg.arg1 == 1))
            reload();
        return false;
    }

    /**
     * Request and result codes are not checked; every return reloads.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reload();
    }

    public void onStart() {
        reload();
    }

    public void onNewIntent(Intent intent) {
        reload();
    }

    public void onPause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    public void onResume() {
        AppLog.refresh();
    }

    public void onStop() {
        // hits hold row positions that a later reload could invalidate, so the search state is
        // dropped while the screen is stopped.
        clearSearch();
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The contact id serves as the row id.
            return rows.get(position).element.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(16, 16, 16, 16);
            // Rows are rebuilt on each call, so the highlight always reflects the current hit
            // after a notifyDataSetChanged.
            boolean current = getCurrentHit() == position;
            line.setBackgroundColor(current ? Color.parseColor("#FFF3C4") : Color.WHITE);
            ImageView icon = new ImageView(activity);
            // row.code is 1..3 by reload's filter, so the index stays within MARK_ICONS.
            icon.setImageResource(MARK_ICONS[row.code]);
            line.addView(icon);
            TextView text = new TextView(activity);
            text.setTextColor(Color.BLACK);
            text.setPadding(16, 0, 0, 0);
            StringBuilder sb = new StringBuilder(row.element.name);
            if (row.comment.length() > 0)
                sb.append("\n").append(row.comment);
            // The stored reminder value is converted by AppLog.fromStoredTime before it is
            // formatted as day.month.year hours:minutes in the default locale.
            if (row.reminder > 0)
                sb.append("\nНапоминание: ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(AppLog.fromStoredTime(row.reminder)));
            text.setText(sb.toString());
            line.addView(text);
            return line;
        }
    }
}
