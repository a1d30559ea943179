/*
 * Runs one element's marks tab. refreshMarks rebuilds the shown rows from FavoriteStore for the
 * current folder and both filters. Filter changes, folder steps, sends, pastes, deletes, edits and
 * store messages all end by calling it. The adapter, the search and the row handlers all index the
 * same shown list, so search matches are recomputed after each rebuild while the search bar is
 * open. A new mark's flag, reminder, star and images wait in fields until sendMark stores them.
 * Several methods check for null views so they can run before initViews.
 */
package app.element;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.animation.FolderDialogs;
import app.animation.PopupMenus;
import app.animation.ReminderDialog;
import app.animation.ReminderHelper;
import app.animation.ResourceUtils;
import app.contacts.BaseFragment;
import app.favorites.FavoriteStore;
import core.AppLog;
import listener.ElementClickListener;
import model.ChatFactory;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.MarkEditActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025840.utils.FlowLayout;

/**
 * An element's marks (OneElementMarksFragment, OtherUserMarksFragment): the marks and folders of
 * one folder, the colour and reminder filters, search with next / previous, writing a new mark
 * with a flag, a reminder and a star, copy / cut into another folder, and opening a mark in
 * MarkEditActivity (request 3113). The marks live in FavoriteStore.
 */
public class ElementMarksController {
    /**
     * onActivityResult refreshes on this code whatever the result code.
     */
    public static final int REQUEST_EDIT_MARK = 3113;
    /** Colour filter: 0 every mark, n the marks with flag n. Flags 1..7. */
    public static final String[] FLAG_NAMES = {"Все цвета", "Красный", "Оранжевый", "Жёлтый", "Зелёный", "Синий", "Фиолетовый", "Серый"};
    /** Reminder filter: 0 every mark, 1 with a reminder, 2 the reminder went off, 3 without. */
    public static final String[] REMINDER_FILTERS = {"Все напоминания", "С напоминанием", "Сработавшие", "Без напоминания"};

    /**
     * addAttachment calls it when storage permission is missing; a grant carrying permissionCode
     * then opens the picker in onRequestPermissionsResult.
     */
    public interface PermissionRequester {
        void requestPermission();
    }

    /** The marks changed (the host passes its key on to the tab label). */
    public interface OnActionCallback {
        void onAction();
    }

    /**
     * Supplies the x and y handed to PopupMenus for both menus; without a provider (0, 0) is used.
     */
    public interface AnchorPointProvider {
        Point getAnchorPoint();
    }

    /** A mark's element was tapped: (serId, numId) = (kind, id) of that element. */
    public interface MarkActionListener {
        void onMarkAction(int serId, int numId);
    }

    public int elementSerId;
    public int elementNumId;
    /**
     * Changed by navigation. -1 is the top level: goUp falls back to it, and the up row shows only
     * for folderId of 0 or more.
     */
    public int folderId;

    private final BaseActivity activity;
    private final BaseFragment fragment;
    /**
     * A one-shot target to scroll to after the first refresh. A positive startIncrementId takes
     * precedence over startMark, and goToStartMark clears both.
     */
    private AppLog.ElementId startMark;
    private int startIncrementId;
    private boolean tryOpenReminder;
    private String searchString;
    /**
     * Used both as the permission request code and as the image picker's request code.
     */
    private final int permissionCode;
    private final ElementClickListener elementClickListener;
    private final PermissionRequester permissionRequester;
    private final OnActionCallback actionCallback;
    private final AnchorPointProvider anchorPointProvider;
    private final MarkActionListener markActionListener;

    /**
     * Positions in FLAG_NAMES and REMINDER_FILTERS; 0 turns the filter off.
     */
    private int colorFilter = 0;
    private int reminderFilter = 0;
    /** The new mark's flag, reminder (seconds, 0 none; a periodic one's next time) and star. */
    private int newFlag = 0;
    private int newAlarm = 0;
    private String newPeriodic = "";
    private boolean newFavorite = false;
    /**
     * Images picked for the next mark; sendMark appends their URIs to its text.
     */
    private final ArrayList<Uri> newAttachments = new ArrayList<Uri>();
    /** A mark held for copy / cut, -1 none. */
    private int clipboardId = -1;
    /**
     * True copies the held mark on paste, false moves it.
     */
    private boolean clipboardCopy = true;
    /**
     * The rows on screen after filtering, in the store's order. Adapter positions, search matches
     * and row handlers all index into this list.
     */
    private final ArrayList<FavoriteStore.MarkInfo> shown = new ArrayList<FavoriteStore.MarkInfo>();
    /**
     * Positions in shown whose text contains the search text, ascending. matchIndex points into
     * this list and is -1 when nothing matches.
     */
    private final ArrayList<Integer> matches = new ArrayList<Integer>();
    private int matchIndex = -1;

    private LinearLayout alarmsLayout;
    private TextView alarmCaption;
    private LinearLayout dropFiltersLayout;
    private Spinner colorFilterSpinner;
    private Spinner reminderFilterSpinner;
    private LinearLayout searchLayout;
    private EditText searchText;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private ScrollView noMarksScrollView;
    private TextView noMarksCaptionText;
    private LinearLayout listViewLayout;
    private LinearLayout upFolderLayout;
    private LinearLayout copyCutLayout;
    private ListView listView;
    private ImageButton flagButton;
    private ImageButton reminderButton;
    private EditTextWithKeyPrelistener markText;
    private TextView reminderText;
    private FlowLayout attachmentsPanel;
    private ImageView favoriteImg;
    private LinearLayout preloaderLayout;
    private final MarksAdapter adapter = new MarksAdapter();

    public ElementMarksController(BaseActivity activity, BaseFragment fragment, int elementNumId, int elementSerId,
                                  int folderId, AppLog.ElementId startMark, int startIncrementId,
                                  boolean tryOpenReminder, String searchString, int permissionCode,
                                  ElementClickListener elementClickListener, PermissionRequester permissionRequester,
                                  OnActionCallback actionCallback, AnchorPointProvider anchorPointProvider,
                                  MarkActionListener markActionListener) {
        this.activity = activity;
        this.fragment = fragment;
        this.elementNumId = elementNumId;
        this.elementSerId = elementSerId;
        this.folderId = folderId;
        this.startMark = startMark;
        this.startIncrementId = startIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        // A null search becomes empty, so later length checks need no null test.
        this.searchString = searchString == null ? "" : searchString;
        this.permissionCode = permissionCode;
        this.elementClickListener = elementClickListener;
        this.permissionRequester = permissionRequester;
        this.actionCallback = actionCallback;
        this.anchorPointProvider = anchorPointProvider;
        this.markActionListener = markActionListener;
    }

    public void initViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText, LinearLayout baseLayout,
                          LinearLayout filterLayout, LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                          LinearLayout searchBtnLay, ImageView searchBtnFromFilters, LinearLayout searchLayout,
                          ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText, ImageView searchProgress,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLayout, ImageView searchCloseBtn,
                          ScrollView noMarksScrollView, LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout,
                          LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide,
                          TextView noMarksCaptionText, LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText,
                          LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible,
                          LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout, LinearLayout listViewCopyCutLayout,
                          ListView listView, LinearLayout sendMarkPanel, Spinner dummySpinner,
                          ImageButton btnFlag, ImageButton btnReminder, LinearLayout markTextLayout,
                          EditTextWithKeyPrelistener markText, ImageView menuImg, LinearLayout btnSendLayout, ImageView btnSend,
                          TextView sendMarkPanelReminderText, ScrollView sendAttachmentsScrollView,
                          FlowLayout sendAttachmentsPanel, View unused, ImageView addMarkImg,
                          LinearLayout preloaderLayout, ImageView preloaderImageView,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = alarmsLayout;
        this.alarmCaption = alarmCaption;
        this.dropFiltersLayout = dropFiltersImgLayout;
        this.colorFilterSpinner = colorFilter;
        this.reminderFilterSpinner = reminderFilter;
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.noMarksScrollView = noMarksScrollView;
        this.noMarksCaptionText = noMarksCaptionText;
        this.listViewLayout = listViewLayout;
        this.upFolderLayout = listViewUpFolderLayout;
        this.copyCutLayout = listViewCopyCutLayout;
        this.listView = listView;
        this.flagButton = btnFlag;
        this.reminderButton = btnReminder;
        this.markText = markText;
        this.reminderText = sendMarkPanelReminderText;
        this.attachmentsPanel = sendAttachmentsPanel;
        this.favoriteImg = favoriteImg;
        this.preloaderLayout = preloaderLayout;
        // The send panel is always shown once views are bound.
        sendMarkPanel.setVisibility(View.VISIBLE);

        colorFilter.setAdapter(spinnerAdapter(FLAG_NAMES));
        reminderFilter.setAdapter(spinnerAdapter(REMINDER_FILTERS));
        // FilterListener skips a selection equal to the stored value, so setting the adapters here
        // does not trigger an extra refresh.
        colorFilter.setOnItemSelectedListener(new FilterListener(true));
        reminderFilter.setOnItemSelectedListener(new FilterListener(false));
        dropFiltersImgLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setFilters(0, 0);
            }
        });
        alarmsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fired-reminders banner shows every colour with reminder filter 2.
                setFilters(0, 2);
            }
        });

        View.OnClickListener openSearch = new View.OnClickListener() {
            public void onClick(View v) {
                showSearch(true);
            }
        };
        searchBtnFromFilters.setOnClickListener(openSearch);
        searchBtnDefault.setOnClickListener(openSearch);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runSearch(ElementMarksController.this.searchText.getText().toString());
            }
        });
        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stepMatch(1);
            }
        });
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stepMatch(-1);
            }
        });
        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSearch(false);
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Searches on every edit, including setText from this class. When showSearch(false)
            // clears the text, this runs an empty search that hides the navigation.
            public void afterTextChanged(Editable s) {
                runSearch(s.toString());
            }
        });

        noMarksAddMarkLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ElementMarksController.this.markText.requestFocus();
                BaseActivity.showKeyboard(activity, ElementMarksController.this.markText);
            }
        });
        listViewUpFolderLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goUp();
            }
        });
        listViewCopyCutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                paste();
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRow(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showRowMenu(view, position);
                return true;
            }
        });

        btnFlag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles through the eight flags and wraps: flag 7 plus 1 gives 8 % 8 = 0, no
                // flag.
                newFlag = (newFlag + 1) % FLAG_NAMES.length;
                showNewMarkState();
            }
        });
        btnReminder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseReminder();
            }
        });
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newFavorite = !newFavorite;
                showNewMarkState();
            }
        });
        btnSendLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMark();
            }
        });
        menuImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMenu(v);
            }
        });
        addMarkImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ElementMarksController.this.markText.requestFocus();
                BaseActivity.showKeyboard(activity, ElementMarksController.this.markText);
            }
        });

        // setText fires the watcher while shown is still empty; the refreshMarks call below
        // repeats the search once the rows exist.
        if (searchString.length() > 0) {
            showSearch(true);
            searchText.setText(searchString);
        } else {
            showSearch(false);
        }
        showNewMarkState();
        // The host keeps the element's state up to date while the tab is shown.
        Element element = ChatFactory.find(elementSerId, elementNumId);
        // Only when the element is known locally and the host gave a listener.
        if (element != null && elementClickListener != null)
            elementClickListener.onElementClick(element, 3);
        if (tryOpenReminder) {
            // Opened to show reminders: the list starts with the marks that have one.
            this.reminderFilter = 1;
            // The field is set before the spinner, so the listener sees an equal value and skips
            // its own refresh; refreshMarks below runs once.
            reminderFilter.setSelection(1);
        }
        refreshMarks();
        // Runs after the first refresh, and may switch folder, clear the filters and scroll to the
        // mark.
        if (startIncrementId > 0 || startMark != null)
            goToStartMark();
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> a = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, items);
        // The drop-down uses the same layout as the closed spinner.
        a.setDropDownViewResource(R.layout.simple_spinner_item);
        return a;
    }

    /**
     * One listener class serves both spinners; color chooses which field it updates.
     */
    private class FilterListener implements AdapterView.OnItemSelectedListener {
        private final boolean color;

        FilterListener(boolean color) {
            this.color = color;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A repeated position does nothing. This also stops the setSelection calls in
            // setFilters and changeFiltersForMarkToBeVisible from refreshing a second time.
            if (color ? position == colorFilter : position == reminderFilter)
                return;
            if (color)
                colorFilter = position;
            else
                reminderFilter = position;
            refreshMarks();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void setFilters(int color, int reminder) {
        // The fields are set before the spinners move, so the listener callbacks see equal values
        // and the single refresh below is the only one.
        colorFilter = color;
        reminderFilter = reminder;
        if (colorFilterSpinner != null) {
            colorFilterSpinner.setSelection(color);
            reminderFilterSpinner.setSelection(reminder);
        }
        refreshMarks();
    }

    private boolean passes(FavoriteStore.MarkInfo m) {
        // Folders show only with both filters off, so a filtered view lists just this level's
        // matching marks.
        if (m.isFolder)
            return colorFilter == 0 && reminderFilter == 0;
        // A mark without a flag (0) never passes a colour filter.
        if (colorFilter > 0 && m.flag != colorFilter)
            return false;
        return FavoriteStore.matchesReminderFilter(m, reminderFilter);
    }

    /** Reads the current folder's marks again, with the filters, and shows them. */
    public void refreshMarks() {
        // Rebuilt in place because the adapter reads shown directly.
        shown.clear();
        for (FavoriteStore.MarkInfo m : FavoriteStore.listMarks(elementSerId, elementNumId, folderId))
            if (passes(m))
                shown.add(m);
        adapter.notifyDataSetChanged();
        // Before initViews only the data is rebuilt.
        if (listView == null)
            return;
        boolean empty = shown.isEmpty();
        listViewLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noMarksScrollView.setVisibility(empty ? View.VISIBLE : View.GONE);
        noMarksCaptionText.setText(colorFilter != 0 || reminderFilter != 0 ? "Нет пометок с такими фильтрами" : "Пометок нет");
        // The up row shows inside any folder and hides at the top level (-1).
        upFolderLayout.setVisibility(folderId >= 0 ? View.VISIBLE : View.GONE);
        // The paste row shows only while a mark is held.
        copyCutLayout.setVisibility(clipboardId > 0 ? View.VISIBLE : View.GONE);
        dropFiltersLayout.setVisibility(colorFilter != 0 || reminderFilter != 0 ? View.VISIBLE : View.GONE);
        preloaderLayout.setVisibility(View.GONE);
        // Counts this element's marks whose reminderState is 1, in every folder and ignoring the
        // filters; the banner hides at zero.
        int fired = 0;
        for (FavoriteStore.MarkInfo m : FavoriteStore.getAllMarks())
            if (!m.isFolder && m.elementId.type == elementSerId && m.elementId.id == elementNumId
                    && FavoriteStore.reminderState(m) == 1)
                fired++;
        alarmsLayout.setVisibility(fired > 0 ? View.VISIBLE : View.GONE);
        alarmCaption.setText("Сработавших напоминаний: " + fired);
        // Match positions index into shown, so the search is redone after every rebuild while the
        // bar is open.
        if (searchLayout.getVisibility() == View.VISIBLE)
            runSearch(searchText.getText().toString());
    }

    public int getCurrentFolderId() {
        return folderId;
    }

    public void setTryOpenReminder(boolean tryOpenReminder) {
        // The colour filter is kept and the reminder filter moves to 1. Before initViews only the
        // flag is stored, and initViews applies it.
        this.tryOpenReminder = tryOpenReminder;
        if (tryOpenReminder && listView != null)
            setFilters(colorFilter, 1);
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString == null ? "" : searchString;
        // Only a non-empty string opens the bar, and only once views exist; an empty one leaves
        // the current search as it is.
        if (searchText != null && this.searchString.length() > 0) {
            showSearch(true);
            searchText.setText(this.searchString);
        }
    }

    private void openFolder(int id) {
        folderId = id;
        refreshMarks();
        // Tells the host, which passes the change on to the tab label.
        if (actionCallback != null)
            actionCallback.onAction();
    }

    private void goUp() {
        FavoriteStore.MarkInfo folder = FavoriteStore.getMarkByIncrementId(folderId);
        // The parent is the current folder's own folderId; when the store has no mark with this
        // id, the top level (-1) opens.
        openFolder(folder == null ? -1 : folder.folderId);
    }

    private void openRow(int position) {
        // A position outside shown, e.g. a tap that lands during a rebuild, is ignored.
        if (position < 0 || position >= shown.size())
            return;
        FavoriteStore.MarkInfo m = shown.get(position);
        if (m.isFolder) {
            openFolder(m.incrementId);
            return;
        }
        // A mark opens in the editor and carries the search text only while the bar is open.
        openMark(activity, m.elementId.type, m.markId.type, m.markId.id, m.chatId, m.msgId, m.count, m.text, m.flag, m.notify,
                m.reminder, "element_marks", searchLayout.getVisibility() == View.VISIBLE ? searchText.getText().toString() : "");
    }

    private void showRowMenu(View anchor, int position) {
        if (position < 0 || position >= shown.size())
            return;
        final FavoriteStore.MarkInfo m = shown.get(position);
        ArrayList<PopupMenus.Item> items = new ArrayList<PopupMenus.Item>();
        // Marks get copy, cut and "go to element"; folders get rename; both get delete.
        if (!m.isFolder) {
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Копировать", new View.OnClickListener() {
                public void onClick(View v) {
                    hold(m.incrementId, true);
                }
            }));
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Вырезать", new View.OnClickListener() {
                public void onClick(View v) {
                    hold(m.incrementId, false);
                }
            }));
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_info", "Элемент пометки", new View.OnClickListener() {
                public void onClick(View v) {
                    if (markActionListener != null)
                        markActionListener.onMarkAction(m.elementId.type, m.elementId.id);
                }
            }));
        } else {
            items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "Переименовать", new View.OnClickListener() {
                public void onClick(View v) {
                    FolderDialogs.showEditFolderDialog(activity, "Папка пометок", m.text, new FolderDialogs.NameValidator() {
                        public boolean validate(String name) {
                            // Empty and whitespace-only names are refused.
                            return name != null && name.trim().length() > 0;
                        }
                    }, new FolderDialogs.NameCallback() {
                        public void accept(String name) {
                            // The name is stored as typed, not trimmed.
                            m.text = name;
                            FavoriteStore.saveMark(m);
                            refreshMarks();
                        }
                    });
                }
            }));
        }
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_delete", "Удалить", new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes by increment id and redraws.
                FavoriteStore.deleteMark(m.incrementId);
                refreshMarks();
            }
        }));
        Point size = anchorPointProvider != null ? anchorPointProvider.getAnchorPoint() : new Point(0, 0);
        // Without an anchor view the menu anchors to the list.
        PopupMenus.show(items, activity, anchor != null ? anchor : listView, size.x, size.y, 0, 0, false);
    }

    private void hold(int incrementId, boolean copy) {
        // Replaces any mark already held; the refresh shows the paste row.
        clipboardId = incrementId;
        clipboardCopy = copy;
        refreshMarks();
    }

    /** Puts the held mark into the current folder: a copy, or moved when it was cut. */
    private void paste() {
        // With nothing held there is nothing to paste.
        if (clipboardId <= 0)
            return;
        FavoriteStore.MarkInfo m = FavoriteStore.getMarkByIncrementId(clipboardId);
        if (m != null) {
            // The mark goes into the current folder, and the returned id is looked up again. A
            // mark held from another element's tab is re-pointed at this element, so it belongs
            // where it was pasted.
            int id = FavoriteStore.moveMark(clipboardId, folderId, clipboardCopy);
            FavoriteStore.MarkInfo moved = FavoriteStore.getMarkByIncrementId(id);
            if (moved != null && (moved.elementId.type != elementSerId || moved.elementId.id != elementNumId)) {
                moved.elementId = new AppLog.ElementId(elementSerId, elementNumId);
                FavoriteStore.saveMark(moved);
            }
        }
        // The hold is cleared even when the mark no longer exists, so a stale hold is simply
        // dropped.
        clipboardId = -1;
        refreshMarks();
    }

    private void showNewMarkState() {
        // Before initViews there is nothing to draw.
        if (flagButton == null)
            return;
        flagButton.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;" + getFlagDrawableName(newFlag, false)));
        flagButton.setContentDescription(newFlag == 0 ? "Без флажка" : FLAG_NAMES[newFlag]);
        reminderButton.setImageDrawable(ResourceUtils.getDrawableByName(newAlarm > 0 ? "@drawable;vmg_alarm" : "@drawable;vmg_alarm_inactive"));
        reminderText.setVisibility(newAlarm > 0 ? View.VISIBLE : View.GONE);
        // Shows the next time, then the repeat's name in brackets when the reminder repeats.
        reminderText.setText(newAlarm > 0 ? "Напоминание: " + formatDate(newAlarm, true)
                + (newPeriodic.length() > 0 ? " (" + ReminderHelper.repeatName(newPeriodic) + ")" : "") : "");
        favoriteImg.setImageDrawable(ResourceUtils.getDrawableByName(newFavorite ? "@drawable;vmg_favorites_star" : "@drawable;vmg_favorites_star_standard"));
        // Rebuilt from scratch on each call, one label per URI showing its last path segment.
        attachmentsPanel.removeAllViews();
        for (Uri uri : newAttachments) {
            TextView chip = new TextView(activity);
            chip.setText(uri.getLastPathSegment());
            attachmentsPanel.addView(chip);
        }
    }

    private void chooseReminder() {
        // A repeating reminder opens the dialog with time 0 and its rule; a one-off opens with its
        // time.
        ReminderDialog.showReminderDialogSimple(activity, newPeriodic.length() > 0 ? 0 : newAlarm, newPeriodic, newAlarm > 0, new ReminderDialog.ReminderCallback() {
            public void onReminderResult(int result, int timestampSecs, String reminder) {
                // Saving a fixed time clears any repeat. Saving with only a rule takes the rule's
                // next occurrence, and a result of 0 clears both.
                if (result == ReminderDialog.RESULT_SAVE && timestampSecs > 0) {
                    newAlarm = timestampSecs;
                    newPeriodic = "";
                } else if (result == ReminderDialog.RESULT_SAVE && reminder != null) {
                    newAlarm = ReminderHelper.nextOccurrence(reminder);
                    newPeriodic = newAlarm > 0 ? reminder : "";
                } else if (result == ReminderDialog.RESULT_DELETE) {
                    newAlarm = 0;
                    newPeriodic = "";
                }
                // A cancelled dialog changes nothing but still redraws.
                showNewMarkState();
            }
        });
    }

    /** Writes the typed mark into the current folder; an empty text is refused. */
    private void sendMark() {
        // A null text counts as empty, and so does whitespace after the trim.
        String text = markText.getText() == null ? "" : markText.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(activity, "Введите текст пометки", Toast.LENGTH_SHORT).show();
            return;
        }
        FavoriteStore.MarkInfo m = new FavoriteStore.MarkInfo();
        m.elementId = new AppLog.ElementId(elementSerId, elementNumId);
        m.folderId = folderId;
        m.text = text;
        m.flag = newFlag;
        m.reminder = newAlarm;
        m.periodicReminder = newPeriodic;
        m.favorite = newFavorite;
        // Each picked image's URI goes on its own line after the text.
        for (Uri uri : newAttachments)
            m.text += "\n" + uri;
        FavoriteStore.saveMark(m);
        // After the save, the panel goes back to no flag, no reminder, no star and no images.
        markText.setText("");
        newFlag = 0;
        newAlarm = 0;
        newPeriodic = "";
        newFavorite = false;
        newAttachments.clear();
        showNewMarkState();
        refreshMarks();
        if (actionCallback != null)
            actionCallback.onAction();
    }

    /** The send panel's menu: attach an image to the new mark, create a folder here. */
    private void showMenu(View anchor) {
        ArrayList<PopupMenus.Item> items = new ArrayList<PopupMenus.Item>();
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_context_menu_take_picture", "Прикрепить изображение", new View.OnClickListener() {
            public void onClick(View v) {
                addAttachment();
            }
        }));
        items.add(new PopupMenus.Item("@drawable;vmg_empty;vmg_mark_folder_new", "Создать папку", new View.OnClickListener() {
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        }));
        Point size = anchorPointProvider != null ? anchorPointProvider.getAnchorPoint() : new Point(0, 0);
        PopupMenus.show(items, activity, anchor, size.x, size.y, 0, 0, false);
    }

    private void addAttachment() {
        // Without storage permission the host asks for it, and the picker opens later from
        // onRequestPermissionsResult.
        if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequester != null)
                permissionRequester.requestPermission();
            return;
        }
        pickImage();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The pick comes back under permissionCode, and onActivityResult adds its URI.
        fragment.startActivityForResult(intent, permissionCode);
    }

    /** A new folder of this element's marks (FolderDialogs: it is made at the top of the marks). */
    public void showCreateFolderDialog() {
        Element element = ChatFactory.find(elementSerId, elementNumId);
        // An element that ChatFactory does not know is passed as a bare Element with an empty
        // title.
        FolderDialogs.showCreateFolderDialog(activity, element != null ? element : new Element(elementSerId, elementNumId, ""),
                new Runnable() {
                    public void run() {
                        refreshMarks();
                    }
                });
    }

    private void showSearch(boolean show) {
        // Before initViews there is no bar to show or hide.
        if (searchLayout == null)
            return;
        searchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            // Closing clears the text (its watcher runs an empty search) as well as the matches
            // and the highlights.
            searchText.setText("");
            matches.clear();
            matchIndex = -1;
            searchNavigationLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            searchText.requestFocus();
        }
    }

    /** Finds the shown marks whose text holds the search text, and goes to the first. */
    private void runSearch(String text) {
        matches.clear();
        matchIndex = -1;
        // A trimmed, case-insensitive substring test: " Milk" matches a mark "Buy milk". Blank
        // text clears the matches and hides the navigation.
        String needle = text == null ? "" : text.trim().toLowerCase();
        if (needle.length() > 0)
            for (int i = 0; i < shown.size(); i++)
                if (shown.get(i).text.toLowerCase().contains(needle))
                    matches.add(i);
        searchNavigationLayout.setVisibility(needle.length() > 0 ? View.VISIBLE : View.GONE);
        if (!matches.isEmpty())
            matchIndex = 0;
        // With no match the counter reads 0/0 and the list stays where it is.
        showMatch();
    }

    private void stepMatch(int step) {
        if (matches.isEmpty())
            return;
        // Wraps both ways: with 3 matches, stepping back from 0 gives (0 - 1 + 3) % 3 = 2, and
        // stepping forward from 2 gives 0.
        matchIndex = (matchIndex + step + matches.size()) % matches.size();
        showMatch();
    }

    private void showMatch() {
        searchNavigationText.setText(matches.isEmpty() ? "0/0" : (matchIndex + 1) + "/" + matches.size());
        if (matchIndex >= 0)
            listView.setSelection(matches.get(matchIndex));
        adapter.notifyDataSetChanged();
    }

    private void goToStartMark() {
        // A positive increment id takes precedence; otherwise the mark is found by startMark's
        // type and id.
        FavoriteStore.MarkInfo m = startIncrementId > 0 ? FavoriteStore.getMarkByIncrementId(startIncrementId)
                : FavoriteStore.findMark(startMark.type, startMark.id);
        // Both are cleared before the lookup's result is used, so the jump happens at most once.
        startIncrementId = -1;
        startMark = null;
        if (m == null)
            return;
        changeFiltersForMarkToBeVisible(m.incrementId);
    }

    private FavoriteStore.MarkInfo find(int incrementId) {
        for (FavoriteStore.MarkInfo r : shown)
            if (r.incrementId == incrementId)
                return r;
        return null;
    }

    /** Shows the mark (after an edit): its folder, filters that let it through, scrolled to it. */
    public void changeFiltersForMarkToBeVisible(int incrementId) {
        FavoriteStore.MarkInfo m = FavoriteStore.getMarkByIncrementId(incrementId);
        // A mark missing from the store leaves the folder and filters as they are and only
        // redraws.
        if (m == null) {
            refreshMarks();
            return;
        }
        // Moves to the mark's own folder and clears both filters so it passes; the fields are set
        // before the spinners so their listener does not refresh on its own.
        folderId = m.folderId;
        colorFilter = 0;
        reminderFilter = 0;
        if (colorFilterSpinner != null) {
            colorFilterSpinner.setSelection(0);
            reminderFilterSpinner.setSelection(0);
        }
        refreshMarks();
        // The row's position is known only after the rebuild, so it is looked up in shown
        // afterwards.
        FavoriteStore.MarkInfo r = find(incrementId);
        if (r != null && listView != null)
            listView.setSelection(shown.indexOf(r));
    }

    /** Back closes the search, then goes up a folder; false when there is nothing to close. */
    public boolean handleBackPressed() {
        // The search closes first; a later Back goes up a folder, and at the top level the host
        // handles it.
        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            showSearch(false);
            return true;
        }
        if (folderId >= 0) {
            goUp();
            return true;
        }
        return false;
    }

    public boolean handleMessage(Message message) {
        // Only store change messages refresh, and only after initViews; the result is false in
        // every case.
        if (message != null && message.what == FavoriteStore.MSG_CHANGED && listView != null) {
            refreshMarks();
            return false;
        }
        return false;
    }

    public void onRefreshRequested(boolean background) {
        refreshMarks();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An edit result refreshes whatever its code, since the editor may have changed or deleted
        // the mark.
        if (requestCode == REQUEST_EDIT_MARK) {
            refreshMarks();
        } else if (requestCode == permissionCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            newAttachments.add(data.getData());
            showNewMarkState();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The picker opens again only on a grant; a denial does nothing.
        if (requestCode == permissionCode && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickImage();
    }

    public void onStart() {
    }

    public void onResume() {
        // Each resume refreshes after views exist, picking up changes made elsewhere.
        if (listView != null)
            refreshMarks();
    }

    public void onPause() {
        BaseActivity.hideKeyboard(activity, markText);
    }

    public void onStop() {
        // Closes any folder dialog still open when the screen stops.
        FolderDialogs.dismissDialog();
    }

    // ---- statics ----

    /** Opens a mark in MarkEditActivity (request 3113); the rest of the mark comes from the store. */
    public static void openMark(BaseActivity activity, int type, int markSer, int markNum, int chatId, int msgId,
                                int count, String text, int flag, int notify, int alarm, String from, String search) {
        if (activity == null)
            return;
        // The stored mark is found by markSer and markNum. When it is missing, the extras fall
        // back to -1, "" and 0, and the element is formatted from type and chatId.
        FavoriteStore.MarkInfo m = FavoriteStore.findMark(markSer, markNum);
        Intent intent = new Intent(activity, MarkEditActivity.class);
        intent.putExtra("mark_increment_id", m == null ? -1 : m.incrementId);
        intent.putExtra("mark_ser_id", markSer);
        intent.putExtra("mark_num_id", markNum);
        intent.putExtra("bundle_param_element", m == null ? Element.formatElementId(type, chatId)
                : Element.formatElementId(m.elementId.type, m.elementId.id));
        // Flag, reminder and text come from the caller, not from the stored mark.
        intent.putExtra("mark_flag", flag);
        intent.putExtra("mark_reminder", alarm);
        intent.putExtra("mark_periodic_reminder", m == null ? "" : m.periodicReminder);
        intent.putExtra("mark_date_modify", m == null ? 0 : m.dateModify);
        intent.putExtra("mark_text", text == null ? "" : text);
        intent.putExtra("mark_folder_id", m == null ? -1 : m.folderId);
        intent.putExtra("mark_search_text", search == null ? "" : search);
        // msgId, count and notify go only into this log line.
        AppLog.debug("MARKS", "openMark from " + from + " msg " + chatId + ":" + msgId + " count " + count + " notify " + notify);
        activity.startActivityForResult(intent, REQUEST_EDIT_MARK);
    }

    /** The drawable of flag 0..7 (0: no flag); big: the larger one for menus and the editor. */
    public static String getFlagDrawableName(int flag, boolean big) {
        // Out-of-range flags fall back to 0: flag 3 gives "vmg_mark_flag_3" (big:
        // "vmg_mark_flag_big_3"), and flag 9 gives "vmg_mark_flag_0".
        if (flag < 0 || flag >= FLAG_NAMES.length)
            flag = 0;
        return (big ? "vmg_mark_flag_big_" : "vmg_mark_flag_") + flag;
    }

    /** "dd.MM.yyyy", with withTime " HH:mm"; seconds since 1970. */
    public static String formatDate(int seconds, boolean withTime) {
        SimpleDateFormat format = new SimpleDateFormat(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", Locale.getDefault());
        // Multiplying by 1000L makes the product a long; 1,700,000,000 * 1000 would overflow an
        // int. The default locale and time zone are used.
        return format.format(new Date(seconds * 1000L));
    }

    /** Rows: a folder (name) or a mark (flag, text, date, reminder, star); search matches marked. */
    private class MarksAdapter extends BaseAdapter {
        public int getCount() {
            return shown.size();
        }

        public Object getItem(int position) {
            return shown.get(position);
        }

        public long getItemId(int position) {
            // A row's id is its mark's increment id.
            return shown.get(position).incrementId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteStore.MarkInfo m = shown.get(position);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 8dp converted to pixels for this screen's density.
            int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;" + (m.isFolder ? "vmg_mark_folder_new" : getFlagDrawableName(m.flag, false))));
            row.addView(icon);
            TextView text = new TextView(activity);
            text.setTextColor(0xFF202020);
            text.setPadding(pad, 0, pad, 0);
            StringBuilder sb = new StringBuilder(m.text);
            if (!m.isFolder) {
                // A mark gets a second line with its modification time, then the reminder time and
                // a star when these are set.
                sb.append("\n").append(formatDate(m.dateModify, true));
                if (m.reminder > 0)
                    sb.append("  \u23F0 ").append(formatDate(m.reminder, true));
                if (m.favorite)
                    sb.append("  \u2605");
            }
            text.setText(sb.toString());
            // The current match gets a stronger yellow, other matches a pale one, and all other
            // rows stay transparent.
            boolean current = matchIndex >= 0 && matches.get(matchIndex) == position;
            row.setBackgroundColor(current ? 0xFFFFF3B0 : (matches.contains(position) ? 0xFFFFFBE0 : 0x00000000));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return row;
        }
    }
}
