/*
 * Drives an app settings screen whose widgets are created elsewhere and handed in. After
 * construction, injectViews stores every widget and bindViews styles them, builds the spinner
 * adapters and applies saved values from the "App_Settings_Prefs_File" preferences. User changes
 * are written back as they happen: spinner selections, the silent-mode checkbox and the time
 * pickers. They are written again in onPause through saveSettings. onResume starts an
 * EditLinksTask that fetches edit-settings URLs for the current user and the current element over
 * HTTP; the results come back as message 167 to handleMessage, which swaps in the static URL map
 * and re-tags the two settings links that onClick later opens in a web activity.
 */
package app.element;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.animation.AppConfig;
import app.animation.AsyncTaskBase;
import app.animation.BundleUtils;
import app.animation.DelayedRunner;
import app.animation.ElementNames;
import app.animation.Logger;
import app.animation.Prefs;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.SilentModeScheduler;
import app.animation.UrlUtils;
import app.animation.UserAgentHelper;
import app.animation.ViewUtils;
import account.AccountType;
import app.core.Accounts;
import core.AppLog;
import events.Events;
import model.Element;
import app.model.ElementKind;
import util.StringUtils;

import ru.talvovan.app_288000025840.ApplicationCustom;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.BlacklistActivity;
import ru.talvovan.app_288000025840.ContactsMainMenuActivity;
import ru.talvovan.app_288000025840.MainMenuActivity;
import ru.talvovan.app_288000025840.WebAppUrlActivity;
import ru.talvovan.app_288000025840.utils.AppUtils;

/**
 * Serves as both the click listener and the time-set listener for its own views, so one onClick
 * switch dispatches on view id and one onTimeSet serves both silent-mode pickers.
 */
public class AppSettingsPanel implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private BaseActivity activity;
    private AboutListener aboutListener;
    private TechListener techListener;
    private AccountListener accountListener;
    private LinearLayout rootLayout;
    private TextView myLink;
    private TextView elementLink;
    /**
     * Static, so every panel instance shares it and it outlives a single screen. It maps an
     * Element to the edit-settings URL fetched by EditLinksTask, and a value is null when that
     * fetch failed. Message 167 replaces the whole map rather than merging into it, so an element
     * missing from the last fetch looks up to null and its link stays disabled.
     */
    private static HashMap<Element, String> elementTitles = new HashMap<>();
    private Spinner startTabSpinner;
    private TextView startTabCaption;
    private LinearLayout syncRow;
    private CheckBox homePageCheckBox;
    private TextView homePageCaption;
    private CheckBox silentModeCheckBox;
    private TextView silentModeLabel;
    private TextView silentModeDescription;
    private TextView silentModeStartLabel;
    private TextView silentModeStartTime;
    private TextView silentModeEndLabel;
    private TextView silentModeEndTime;
    private TextView startPageLabel;
    private Spinner reminderSpinner;
    private ImageView reminderArrow;
    private LinearLayout elementSettingsRow;
    private LinearLayout userSettingsRow;
    private ImageView elementIcon;
    private ImageView userIcon;
    private ImageView aboutIcon;
    private TextView elementCaption;
    private TextView userSettingsCaption;
    private TextView aboutCaption;
    /**
     * Backing list of the start-tab spinner adapter. populateStartTabs refills it in place with
     * clear and addAll, so the adapter keeps reading the same list object. It holds fragment
     * codes, not captions; the adapter turns each code into a caption when drawing.
     */
    private ArrayList<String> startTabCodes = new ArrayList<>();
    private ArrayAdapter<String> startTabAdapter = null;
    /**
     * Backing list of the home-page spinner adapter; its codes are drawn through
     * AppConfig.getHomePageCaption.
     */
    private ArrayList<String> homePageCodes = new ArrayList<>();
    private ArrayAdapter<String> homePageAdapter = null;
    private ImageView startTabArrow;
    private LinearLayout startTabRow;
    private CheckBox startPageCheckBox;
    private TextView startPageHint;
    private ScrollView scrollView;
    private Spinner homePageSpinner;
    private ImageView homePageArrow;
    private LinearLayout homePageRow;
    private LinearLayout techSupportRow;
    private ImageView techIcon;
    private TextView techCaption;
    /**
     * Non-null while a fetch is outstanding. loadEditLinks starts no second task until
     * handleMessage clears this on receiving message 167 with a body.
     */
    private EditLinksTask editLinksTask = null;
    /**
     * Silent-mode start and end as epoch milliseconds. Only their hour and minute are shown,
     * edited and passed to SilentModeScheduler together with the checkbox state.
     */
    private long silentStartMillis;
    private long silentEndMillis;
    /**
     * Set by onClick just before a TimePickerDialog opens, so that onTimeSet knows whether the
     * chosen time belongs to the start field or the end field.
     */
    private boolean editingSilentStart;

    /**
     * Hour (0 to 23) and minute pair produced by toTimeOfDay.
     */
    private static class TimeOfDay { int hour, minute; }

    /**
     * Only stores the activity and the listeners; no view work happens until injectViews. Any
     * listener may be null, in which case the matching open method does nothing.
     */
    public AppSettingsPanel(BaseActivity activity, AboutListener aboutListener, TechListener techListener, AccountListener accountListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techListener = techListener;
        this.accountListener = accountListener;
    }

    /**
     * Minutes since local midnight, using the default time zone through toTimeOfDay. For example,
     * a value falling at 14:35 local time gives 14 * 60 + 35 = 875.
     */
    public static int minuteOfDay(long millis) {
        TimeOfDay timeOfDay = toTimeOfDay(millis);
        return timeOfDay.hour * 60 + timeOfDay.minute;
    }

    /**
     * Called once from injectViews after every field is set. Most views are used here without null
     * checks, so only startPageLabel, reminderArrow and reminderSpinner may be absent. It hides
     * the element and user settings rows, styles the links, chooses the about icon and builds the
     * three spinner adapters. It ends with loadPreferences, so saved selections are applied after
     * the adapters exist.
     */
    private void bindViews() {
        elementSettingsRow.setVisibility(View.GONE);
        elementIcon.setVisibility(View.GONE);
        elementCaption.setVisibility(View.GONE);
        userSettingsRow.setVisibility(View.GONE);
        userIcon.setVisibility(View.GONE);
        userSettingsCaption.setVisibility(View.GONE);
        ViewUtils.applyCaptionStyle(userSettingsCaption);
        // Both links share one state-based color list, so a link disabled for lack of a URL turns
        // gray without any further code.
        ColorStateList linkColors = createLinkColors();
        myLink.setOnClickListener(this);
        ViewUtils.applyCaptionStyle(myLink);
        SpannableString userSettingsTitle = new SpannableString("Мои настройки");
        userSettingsTitle.setSpan(new UnderlineSpan(), 0, userSettingsTitle.length(), 0);
        myLink.setText(userSettingsTitle);
        // The link's tag carries its URL, and onClick reads it back from there. An empty or
        // missing URL disables the link. On a first bind the map may not yet hold this user, which
        // leaves the link disabled until refreshElementLinks runs.
        String userSettingsLink = elementTitles.get(Accounts.getCurrentUser());
        myLink.setTag(userSettingsLink);
        myLink.setEnabled(!StringUtils.isEmpty(userSettingsLink));
        myLink.setSingleLine(true);
        myLink.setEllipsize(TextUtils.TruncateAt.END);
        myLink.setTextColor(linkColors);
        elementLink.setOnClickListener(this);
        ViewUtils.applyCaptionStyle(elementLink);
        elementLink.setSingleLine(true);
        elementLink.setEllipsize(TextUtils.TruncateAt.END);
        elementLink.setTextColor(linkColors);
        // For account types with element settings, the element link is filled and shown only when
        // a current element exists; with no current element it keeps its layout visibility. For
        // other account types it is hidden.
        if (AccountType.hasElementSettings()) {
            Element currentElement = currentElement();
            if (currentElement != null) {
                String elementLinkUrl = elementTitles.get(currentElement);
                elementLink.setTag(elementLinkUrl);
                elementLink.setEnabled(!StringUtils.isEmpty(elementLinkUrl));
                SpannableString elementLinkTitle = new SpannableString(buildLinkTitle(currentElement));
                elementLinkTitle.setSpan(new UnderlineSpan(), 0, elementLinkTitle.length(), 0);
                elementLink.setText(elementLinkTitle);
                elementLink.setVisibility(View.VISIBLE);
            }
        } else {
            elementLink.setVisibility(View.GONE);
        }
        elementIcon.setOnClickListener(this);
        aboutIcon.setOnClickListener(this);
        elementCaption.setOnClickListener(this);
        ViewUtils.applyCaptionStyle(elementCaption);
        aboutCaption.setOnClickListener(this);
        ViewUtils.applyCaptionStyle(aboutCaption);
        techIcon.setOnClickListener(this);
        techCaption.setOnClickListener(this);
        ViewUtils.applyCaptionStyle(techCaption);
        // Visibility follows blacklist availability; updateTechRow repeats the same check when
        // message 66 names the blacklist module.
        techSupportRow.setVisibility(AppUtils.isBlacklistAvailable() ? View.VISIBLE : View.GONE);
        boolean brandedAboutIconSet = false;
        // Branded accounts try a 24dp square about icon. The first choice is a ready-made
        // drawable; failing that, the original icon is converted to a bitmap and scaled to the
        // same square. Any exception or missing resource leaves brandedAboutIconSet false, and the
        // default about icon is set below.
        if (AccountType.isBranded()) {
            float sizeDp = 24;
            try {
                int sizePx = ViewUtils.dpToPx(sizeDp, activity);
                Drawable icon = null;
                int dimension = ResourceUtils.getDrawableId(activity, "vmg_branded_application_icon");
                // A positive id is taken to mean the resource was found; zero or less moves on to
                // the next candidate.
                if (dimension > 0) {
                    icon = ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                } else {
                    dimension = ResourceUtils.getDrawableId(activity, "branded_application_icon_original");
                    if (dimension > 0) {
                        Bitmap bitmap = ResourceUtils.scaleBitmap(ResourceUtils.toBitmap(ResourceUtils.getDrawable("@drawable;branded_application_icon_original"), "branded_application_icon_original", false), sizePx, sizePx);
                        if (bitmap != null) {
                            icon = new BitmapDrawable(ResourceUtils.getResources(), bitmap);
                        }
                    }
                }
                if (icon != null) {
                    // The view width adds its left padding to the icon size, so the padding does
                    // not shrink the drawn icon.
                    int width = aboutIcon.getPaddingLeft() + sizePx;
                    aboutIcon.setImageDrawable(icon);
                    ResourceUtils.setSize(aboutIcon, width, sizePx);
                    brandedAboutIconSet = true;
                }
            } catch (Exception ignored) {
            }
        }
        if (!brandedAboutIconSet) {
            aboutIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_main_menu_item_about"));
        }
        // Runs before the adapter below is attached, so startTabAdapter is still null and its
        // notifyDataSetChanged is skipped. loadPreferences applies the saved selection again once
        // the adapter is set.
        populateStartTabs();
        final float textScale = FontSettings.getTextScale() * 1.0f;
        // Tapping the arrow or the whole row opens the spinner's drop-down, just as tapping the
        // spinner itself would.
        View.OnClickListener openStartTabSpinner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startTabSpinner != null) {
                    startTabSpinner.performClick();
                }
            }
        };
        startTabArrow.setOnClickListener(openStartTabSpinner);
        startTabRow.setOnClickListener(openStartTabSpinner);
        // Items are tab codes, and both views replace the displayed text with
        // ContactsMainMenuActivity.getTabCaption for that code. The bounds check guards against a
        // position outside the refillable list. Closed and drop-down views share the same
        // settings: font, text scale, black text, transparent background, a left padding of twice
        // 5dp and a single line ending in an ellipsis.
        ArrayAdapter startTabSpinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, startTabCodes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownView = super.getDropDownView(position, convertView, parent);
                // If the superclass returns no view, the recycled view is handed back unchanged
                // instead of being cast.
                if (dropDownView == null) {
                    return convertView;
                }
                TextView textView = (TextView) dropDownView;
                dropDownView.setBackgroundColor(0);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                int dp5 = ViewUtils.dpToPx(5.0f, activity);
                ViewUtils.applyFont(textView, activity);
                textView.setPadding(dp5 * 2, dp5, textView.getPaddingRight(), dp5);
                ViewUtils.applyTextScale(textView, textScale);
                textView.setTextColor(Color.BLACK);
                if (position >= 0 && position < startTabCodes.size()) {
                    textView.setText(ContactsMainMenuActivity.getTabCaption(startTabCodes.get(position)));
                }
                return dropDownView;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View superView = super.getView(position, view, parent);
                if (superView == null) {
                    return view;
                }
                TextView textView = (TextView) superView;
                superView.setBackgroundColor(0);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                ViewUtils.applyFont(textView, activity);
                ViewUtils.applyTextScale(textView, textScale);
                int dp5 = ViewUtils.dpToPx(5.0f, activity);
                textView.setPadding(dp5 * 2, dp5, textView.getPaddingRight(), dp5);
                textView.setTextColor(Color.BLACK);
                if (position >= 0 && position < startTabCodes.size()) {
                    textView.setText(ContactsMainMenuActivity.getTabCaption(startTabCodes.get(position)));
                }
                return textView;
            }

            // Every entry stays selectable; none is greyed out in the drop-down.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        startTabAdapter = startTabSpinnerAdapter;
        startTabSpinner.setAdapter(startTabSpinnerAdapter);
        // Every selection change is saved at once through saveStartTab, including selections set
        // from code.
        startTabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                saveStartTab();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        ViewUtils.applyTextScale(rootLayout, ApplicationCustom.getAppContext(), textScale);
        // The sync row is shown and enabled only when AppConfig reports sync as available.
        boolean syncRowVisible = AppConfig.isSyncAvailable();
        syncRow.setVisibility(syncRowVisible ? View.VISIBLE : View.GONE);
        syncRow.setEnabled(syncRowVisible);
        // The checkbox starts unchecked here. Clicks reach onClick, which routes them to
        // onHomePageChanged.
        homePageCheckBox.setChecked(false);
        homePageCheckBox.setOnClickListener(this);
        // Tapping the caption forwards a click to the checkbox, toggling it and running its
        // listener as a direct tap would.
        homePageCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (homePageCheckBox != null) {
                    homePageCheckBox.performClick();
                }
            }
        });
        View.OnClickListener openHomePageSpinner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (homePageSpinner != null) {
                    homePageSpinner.performClick();
                }
            }
        };
        homePageArrow.setOnClickListener(openHomePageSpinner);
        homePageRow.setOnClickListener(openHomePageSpinner);
        onElementsReloaded();
        // Renders like the start-tab adapter, but each caption comes from
        // AppConfig.getHomePageCaption for the code at that position.
        ArrayAdapter homePageSpinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, homePageCodes) {
            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                View superView = super.getDropDownView(position, view, parent);
                if (superView == null) {
                    return view;
                }
                TextView textView = (TextView) superView;
                superView.setBackgroundColor(0);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine(true);
                int dp5 = ViewUtils.dpToPx(5.0f, activity);
                ViewUtils.applyFont(textView, activity);
                textView.setPadding(dp5 * 2, dp5, textView.getPaddingRight(), dp5);
                ViewUtils.applyTextScale(textView, textScale);
                textView.setTextColor(Color.BLACK);
                if (position >= 0 && position < homePageCodes.size()) {
                    textView.setText(AppConfig.getHomePageCaption(homePageCodes.get(position)));
                }
                return superView;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View textView = super.getView(position, view, parent);
                if (textView == null) {
                    return view;
                }
                TextView textView1 = (TextView) textView;
                textView.setBackgroundColor(0);
                textView1.setEllipsize(TextUtils.TruncateAt.END);
                textView1.setSingleLine(true);
                ViewUtils.applyFont(textView1, activity);
                ViewUtils.applyTextScale(textView1, textScale);
                int dp5 = ViewUtils.dpToPx(5.0f, activity);
                textView1.setPadding(dp5 * 2, dp5, textView1.getPaddingRight(), dp5);
                textView1.setTextColor(Color.BLACK);
                if (position >= 0 && position < homePageCodes.size()) {
                    textView1.setText(AppConfig.getHomePageCaption(homePageCodes.get(position)));
                }
                return textView1;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        homePageAdapter = homePageSpinnerAdapter;
        homePageSpinner.setAdapter(homePageSpinnerAdapter);
        // Home-page selections go to onHomePageChanged, the same handler the checkbox click uses.
        homePageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                onHomePageChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Secondary captions are drawn at 90% of the main scale; for example, a text scale of 1.2
        // gives 1.08.
        float subTextScale = textScale * 0.9f;
        // Keeps the scrollbar permanently visible instead of letting it fade out.
        scrollView.setScrollbarFadingEnabled(false);
        ViewUtils.applyTextScale(startTabCaption, ApplicationCustom.getAppContext(), subTextScale);
        startTabCaption.setTextColor(Color.BLACK);
        ViewUtils.applyTextScale(homePageCaption, ApplicationCustom.getAppContext(), subTextScale);
        homePageCaption.setTextColor(Color.BLACK);
        ViewUtils.applyFont(silentModeLabel, ApplicationCustom.getAppContext());
        ViewUtils.applyCaptionStyle(silentModeLabel);
        silentModeLabel.setTextColor(Color.BLACK);
        silentModeLabel.setText("Режим тишины:");
        ViewUtils.applyTextScale(silentModeDescription, ApplicationCustom.getAppContext(), subTextScale);
        silentModeDescription.setTextColor(Color.BLACK);
        silentModeDescription.setText("отключение всех уведомлений");
        // Tapping the silent-mode label toggles the checkbox through performClick, so the save in
        // onClick runs as well.
        silentModeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (silentModeCheckBox != null) {
                    silentModeCheckBox.performClick();
                }
            }
        });
        if (startPageLabel != null) {
            ViewUtils.applyCaptionStyle(startPageLabel);
            startPageLabel.setTextColor(Color.BLACK);
        }
        ViewUtils.applyTextScale(silentModeStartLabel, ApplicationCustom.getAppContext(), subTextScale);
        silentModeStartLabel.setTextColor(Color.BLACK);
        ViewUtils.applyTextScale(silentModeStartTime, ApplicationCustom.getAppContext(), subTextScale);
        // The start and end times are underlined to read as tappable. Their click listeners are
        // attached later, in loadPreferences.
        silentModeStartTime.setPaintFlags(silentModeStartTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ViewUtils.applyTextScale(silentModeEndLabel, ApplicationCustom.getAppContext(), subTextScale);
        silentModeEndLabel.setTextColor(Color.BLACK);
        ViewUtils.applyTextScale(silentModeEndTime, ApplicationCustom.getAppContext(), subTextScale);
        silentModeEndTime.setPaintFlags(silentModeEndTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (reminderArrow != null) {
            reminderArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (reminderSpinner != null) {
                        reminderSpinner.performClick();
                    }
                }
            });
        }
        // Builds 48 half-hour labels, so position 2h holds h:00 and position 2h+1 holds h:30. For
        // example, position 19 is "09:30". saveReminderTime and loadPreferences convert between
        // positions and times through ReminderDialog helpers.
        if (reminderSpinner != null) {
            ArrayList<String> times = new ArrayList<>();
            for (int hour = 0; hour < 24; hour++) {
                times.add(String.format("%02d:%02d", hour, 0));
                times.add(String.format("%02d:%02d", hour, 30));
            }
            // Unlike the other two adapters, this one uses a white background, allows several
            // lines without an ellipsis and gives the drop-down no left padding. The label text is
            // the time string itself.
            ArrayAdapter reminderAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, times) {
                @Override
                public View getDropDownView(int position, View view, ViewGroup parent) {
                    View superView = super.getDropDownView(position, view, parent);
                    if (superView == null) {
                        return view;
                    }
                    TextView textView = (TextView) superView;
                    superView.setBackgroundColor(Color.WHITE);
                    textView.setEllipsize(null);
                    textView.setSingleLine(false);
                    int dp5 = ViewUtils.dpToPx(5.0f, activity);
                    ViewUtils.applyFont(textView, activity);
                    textView.setPadding(0, dp5, textView.getPaddingRight(), dp5);
                    ViewUtils.applyTextScale(textView, textScale);
                    return superView;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    View textView = super.getView(position, view, parent);
                    if (textView == null) {
                        return view;
                    }
                    TextView textView1 = (TextView) textView;
                    textView.setBackgroundColor(Color.WHITE);
                    textView1.setEllipsize(null);
                    ViewUtils.applyFont(textView1, activity);
                    ViewUtils.applyTextScale(textView1, textScale);
                    return textView1;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
            reminderSpinner.setAdapter(reminderAdapter);
            // Each selection is written at once as the stored reminder hour and minute.
            reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveReminderTime();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Runs last, so that spinner selections are applied only after their adapters are
        // attached.
        loadPreferences();
    }

    /**
     * The enabled state uses the main-menu text color resource and the disabled state uses gray
     * #808080. The enabled entry comes first because ColorStateList returns the color of the first
     * state set that matches.
     */
    private ColorStateList createLinkColors() {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}},
                new int[]{ResourceUtils.getColor(null, ru.talvovan.app_288000025840.R.color.colorMainMenuItemText), Color.parseColor("#808080")});
    }

    /**
     * Comes from ElementKind.getCurrent and can be null; callers check for that before use.
     */
    private Element currentElement() {
        return ElementKind.getCurrent();
    }

    /**
     * Reads the hour (0 to 23, via HOUR_OF_DAY) and the minute of millis in the default time zone;
     * the date and the seconds are dropped.
     */
    public static TimeOfDay toTimeOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        TimeOfDay timeOfDay = new TimeOfDay();
        timeOfDay.hour = calendar.get(Calendar.HOUR_OF_DAY);
        timeOfDay.minute = calendar.get(Calendar.MINUTE);
        return timeOfDay;
    }

    /**
     * Returns today's date at hour:minute with seconds and milliseconds zeroed, in the default
     * time zone. For example, (23, 0) gives today at 23:00:00.000. Because the date part is today,
     * two values for the same time of day made on different days differ, though only hour and
     * minute are ever displayed.
     */
    public static long timeInMillisOf(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Formats as 24-hour, two-digit "HH:mm" in the default time zone; a time of 8:05 gives
     * "08:05".
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    /**
     * Must be called once, before any other use of the panel. It stores every widget and then
     * immediately runs bindViews, which depends on these fields being set.
     */
    public void injectViews(LinearLayout rootLayout, TextView myLink, TextView elementLink, Spinner startTabSpinner, TextView startTabCaption, LinearLayout syncRow, CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox, TextView silentModeLabel, TextView silentModeDescription, TextView silentModeStartLabel, TextView silentModeStartTime, TextView silentModeEndLabel, TextView silentModeEndTime, TextView startPageLabel, Spinner reminderSpinner, ImageView reminderArrow, LinearLayout elementSettingsRow, LinearLayout userSettingsRow, ImageView elementIcon, ImageView userIcon, ImageView aboutIcon, TextView elementCaption, TextView userSettingsCaption, TextView aboutCaption, ImageView startTabArrow, LinearLayout startTabRow, CheckBox startPageCheckBox, TextView startPageHint, ScrollView scrollView, Spinner homePageSpinner, ImageView homePageArrow, LinearLayout homePageRow, LinearLayout techSupportRow, ImageView techIcon, TextView techCaption) {
        this.rootLayout = rootLayout;
        this.myLink = myLink;
        this.elementLink = elementLink;
        this.startTabSpinner = startTabSpinner;
        this.startTabCaption = startTabCaption;
        this.syncRow = syncRow;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageCaption = homePageCaption;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeLabel = silentModeLabel;
        this.silentModeDescription = silentModeDescription;
        this.silentModeStartLabel = silentModeStartLabel;
        this.silentModeStartTime = silentModeStartTime;
        this.silentModeEndLabel = silentModeEndLabel;
        this.silentModeEndTime = silentModeEndTime;
        this.startPageLabel = startPageLabel;
        this.reminderSpinner = reminderSpinner;
        this.reminderArrow = reminderArrow;
        this.elementSettingsRow = elementSettingsRow;
        this.userSettingsRow = userSettingsRow;
        this.elementIcon = elementIcon;
        this.userIcon = userIcon;
        this.aboutIcon = aboutIcon;
        this.elementCaption = elementCaption;
        this.userSettingsCaption = userSettingsCaption;
        this.aboutCaption = aboutCaption;
        this.startTabArrow = startTabArrow;
        this.startTabRow = startTabRow;
        this.startPageCheckBox = startPageCheckBox;
        this.startPageHint = startPageHint;
        this.scrollView = scrollView;
        this.homePageSpinner = homePageSpinner;
        this.homePageArrow = homePageArrow;
        this.homePageRow = homePageRow;
        this.techSupportRow = techSupportRow;
        this.techIcon = techIcon;
        this.techCaption = techCaption;
        bindViews();
    }

    /**
     * Returns true only for message 167; messages 3 and 66 cause refreshes but still return false.
     * Message 3 always refreshes the links, whatever its body. Message 66 updates the tech row
     * only when its body is an Events.Event from the blacklist module.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                Object body = msg.obj;
                if (body != null && Element.isSameElement(body, AppConfig.getHomeElement())) {
                    onElementsReloaded();
                }
                refreshElementLinks();
                return false;
            case 66:
                Object body2 = msg.obj;
                if (body2 != null && (body2 instanceof Events.Event) && ((Events.Event) body2).getModuleId() == AppUtils.getBlacklistModuleId()) {
                    updateTechRow();
                }
                return false;
            case 167:
                Object body3 = msg.obj;
                if (body3 != null) {
                    // The fetched map is installed as a whole through an unchecked cast. Clearing
                    // editLinksTask then lets the next onResume start a new fetch. A null body
                    // leaves both the map and the task reference as they were.
                    elementTitles = (HashMap) body3;
                    refreshElementLinks();
                    editLinksTask = null;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true when there is no result data, or when the main menu (MainMenuActivity.REQUEST
     * with RESULT_OK) chose "base_activity_app_settings", which is this screen. Returns false
     * otherwise; for example, "base_activity_contacts" strips to "contacts" and gives false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return true;
        }
        if (requestCode == MainMenuActivity.REQUEST && resultCode == android.app.Activity.RESULT_OK) {
            String chosenItemUrl = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (chosenItemUrl.startsWith("base_activity_") && chosenItemUrl.replace("base_activity_", "").equals("app_settings")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Each handled id returns from its own branch, and ids without a
        // case do nothing.
        switch (view.getId()) {
            case ru.talvovan.app_288000025840.R.id.appSettingSilentModeCheckBox:
                saveSilentMode();
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsAboutImg:
            case ru.talvovan.app_288000025840.R.id.appSettingsAboutText:
                openAbout();
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsAccountImg:
            case ru.talvovan.app_288000025840.R.id.appSettingsAccountText:
                openAccount();
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsAppElementSettingsLinkCaption:
            case ru.talvovan.app_288000025840.R.id.appSettingsMyInformationCaption:
                // Both link captions share this branch. The clicked id picks either myLink with
                // the current user, or elementLink with the current element.
                boolean isMyInformation = view.getId() == ru.talvovan.app_288000025840.R.id.appSettingsMyInformationCaption;
                View linkView = isMyInformation ? myLink : elementLink;
                if (linkView != null) {
                    // The URL comes from the tag set by bindViews or refreshElementLinks and is
                    // passed through UrlUtils.prepareUrl before use.
                    String editSettingUrl = UrlUtils.prepareUrl((String) linkView.getTag());
                    Intent intent = new Intent(activity, WebAppUrlActivity.class);
                    BundleUtils.putString(intent, "web_app_title_param", "Настройки");
                    BundleUtils.putString(intent, "web_app_start_url_param", editSettingUrl);
                    BundleUtils.putString(intent, "web_app_tag_for_log_param", "WEBEDITSETTINGS");
                    BundleUtils.putString(intent, "web_app_own_urls_param", "");
                    BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
                    BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
                    BundleUtils.putBoolean(intent, "web_app_back_is_arrow_param", true);
                    Element currentElement = isMyInformation ? Accounts.getCurrentUser() : currentElement();
                    if (currentElement != null) {
                        // Element ids travel as "typeId:id"; for example, type 2 with id 15 gives
                        // "2:15".
                        BundleUtils.putString(intent, "web_app_element_ids_param", String.format("%d:%d", currentElement.getTypeId(), currentElement.getId()));
                        BundleUtils.putBoolean(intent, "web_app_element_captions_like_in_activity", true);
                        BundleUtils.putBoolean(intent, "web_app_element_status_like_in_activity", true);
                    }
                    // The intent is built first but started only when the URL is non-empty.
                    // Without a URL, a log line is written and a toast appears if the activity is
                    // still alive.
                    if (StringUtils.isEmpty(editSettingUrl)) {
                        Logger.info("ASRC", String.format("click on %s - no url!", isMyInformation ? "userSettings" : "elementSettings"));
                        if (BaseActivity.isAlive(activity)) {
                            Toast.makeText(activity, "Нет ссылки на редактирование настроек", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        return;
                    }
                    BaseActivity.startActivityLogged(activity, intent, "asrc:edit_settings");
                    return;
                }
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsBlackListImg:
            case ru.talvovan.app_288000025840.R.id.appSettingsBlackListText:
                // Availability is checked again at click time, since the row's visibility may be
                // stale.
                if (AppUtils.isBlacklistAvailable()) {
                    BaseActivity.startActivityLogged(activity, new Intent(activity, BlacklistActivity.class), "appsettings:BLACKLIST");
                    return;
                }
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsHomePageCheckBox:
                onHomePageChanged();
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsSilentModeEnd:
                // Records that the end field is being edited, then opens a 24-hour picker preset
                // to the stored end time; onTimeSet receives the choice.
                editingSilentStart = false;
                TimeOfDay endTimeOfDay = toTimeOfDay(silentEndMillis);
                new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Panel, this, endTimeOfDay.hour, endTimeOfDay.minute, true).show();
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsSilentModeStart:
                // Records that the start field is being edited, then opens a 24-hour picker preset
                // to the stored start time.
                editingSilentStart = true;
                TimeOfDay startTimeOfDay = toTimeOfDay(silentStartMillis);
                new TimePickerDialog(activity, android.R.style.Theme_Holo_Light_Panel, this, startTimeOfDay.hour, startTimeOfDay.minute, true).show();
                return;
            case ru.talvovan.app_288000025840.R.id.appSettingsTechImg:
            case ru.talvovan.app_288000025840.R.id.appSettingsTechText:
                openTech();
                return;
            default:
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Converts the picked time to today's millis and updates the field and label chosen by
        // editingSilentStart. It then saves at once, which also reschedules silent mode with the
        // new bounds.
        long millis = timeInMillisOf(hourOfDay, minute);
        if (editingSilentStart) {
            silentStartMillis = millis;
            silentModeStartTime.setText(formatTime(millis));
        } else {
            silentEndMillis = millis;
            silentModeEndTime.setText(formatTime(millis));
        }
        saveSilentMode();
    }

    /**
     * Saves every setting when the host pauses, so values persist even where no listener fired.
     */
    public void onPause() {
        saveSettings();
    }

    /**
     * Starts the link fetch each time the host resumes, unless a fetch is already outstanding.
     */
    public void onResume() {
        loadEditLinks();
    }

    /**
     * Looks both URLs up in the shared map; an exception during a lookup leaves that URL null, and
     * the link disabled. The element link is touched only while visible, and its title is rebuilt
     * because the current element may have changed since bindViews.
     */
    private void refreshElementLinks() {
        String userSettingsLink = null;
        try {
            userSettingsLink = elementTitles.get(Accounts.getCurrentUser());
        } catch (Exception ignored) {
        }
        Element currentElement = currentElement();
        String elementSettingsLink = null;
        try {
            elementSettingsLink = elementTitles.get(currentElement);
        } catch (Exception ignored) {
        }
        if (myLink != null) {
            myLink.setTag(userSettingsLink);
            myLink.setEnabled(!StringUtils.isEmpty(userSettingsLink));
        }
        if (elementLink != null && elementLink.getVisibility() == View.VISIBLE) {
            elementLink.setTag(elementSettingsLink);
            elementLink.setEnabled(!StringUtils.isEmpty(elementSettingsLink));
            SpannableString elementLinkTitle = new SpannableString(buildLinkTitle(currentElement));
            elementLinkTitle.setSpan(new UnderlineSpan(), 0, elementLinkTitle.length(), 0);
            elementLink.setText(elementLinkTitle);
        }
    }

    private void onElementsReloaded() {
    }

    /**
     * Lists the start-page code first only when ContactsMainMenuActivity.hasStartPage is true,
     * then four fixed tab codes. The saved code is normalised before the search. If it is not in
     * the list, position 0 is chosen and written back. For example, a saved
     * "startpage_fragment_code" with no start page is not found, so position 0,
     * "contacts_fragment_code", is selected and saved.
     */
    private void populateStartTabs() {
        ArrayList<String> startTabOptions = new ArrayList<>();
        if (ContactsMainMenuActivity.hasStartPage()) {
            startTabOptions.add("startpage_fragment_code");
        }
        startTabOptions.add("contacts_fragment_code");
        startTabOptions.add("messages_history_fragment_code");
        startTabOptions.add("forums_fragment_code");
        startTabOptions.add("services_fragment_code");
        startTabCodes.clear();
        startTabCodes.addAll(startTabOptions);
        ArrayAdapter<String> adapter = startTabAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        String savedStartTab = ContactsMainMenuActivity.normalizeTabCode(Prefs.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true));
        int selectedPosition = startTabCodes.indexOf(savedStartTab);
        boolean saveSelection = false;
        if (selectedPosition < 0) {
            saveSelection = true;
            selectedPosition = 0;
        }
        startTabSpinner.setSelection(selectedPosition);
        if (saveSelection) {
            saveStartTab();
        }
    }

    /**
     * Applies stored values to the bound views: the silent-mode flag, the start tab, both silent
     * times and the reminder slot. It also re-registers silent mode with SilentModeScheduler each
     * time it runs, so the schedule matches what is shown.
     */
    private void loadPreferences() {
        if (silentModeCheckBox != null) {
            silentModeCheckBox.setChecked(Prefs.getBoolean("App_Settings_Prefs_File", "silent_mode", false, true));
            silentModeCheckBox.setOnClickListener(this);
        }
        if (startTabCodes != null && startTabSpinner != null) {
            String savedStartTab = ContactsMainMenuActivity.normalizeTabCode(Prefs.getString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true));
            int index = startTabCodes.indexOf(savedStartTab);
            if (index < 0) {
                index = 0;
            }
            startTabSpinner.setSelection(index);
        }
        // Times are stored as decimal strings in the form AppLog.toStoredTime produces and are
        // read back through AppLog.fromStoredTime. The fallback handed to parseLong is the stored
        // form of today's 23:00 for the start and today's 08:00 for the end.
        silentStartMillis = AppLog.fromStoredTime(StringUtils.parseLong(Prefs.getString("App_Settings_Prefs_File", "silent_mode_start", "", true), AppLog.toStoredTime(timeInMillisOf(23, 0))));
        silentEndMillis = AppLog.fromStoredTime(StringUtils.parseLong(Prefs.getString("App_Settings_Prefs_File", "silent_mode_end", "", true), AppLog.toStoredTime(timeInMillisOf(8, 0))));
        if (silentModeStartTime != null) {
            silentModeStartTime.setText(formatTime(silentStartMillis));
        }
        if (silentModeEndTime != null) {
            silentModeEndTime.setText(formatTime(silentEndMillis));
        }
        if (silentModeStartTime != null) {
            silentModeStartTime.setOnClickListener(this);
        }
        if (silentModeEndTime != null) {
            silentModeEndTime.setOnClickListener(this);
        }
        if (silentModeCheckBox != null) {
            SilentModeScheduler.getInstance().schedule(silentModeCheckBox.isChecked(), silentStartMillis, silentEndMillis);
        }
        if (reminderSpinner != null) {
            // The reminder defaults to 9:00 when nothing is stored. A negative slot index leaves
            // the spinner selection untouched, and any exception from setSelection is swallowed.
            int reminderSelection = ReminderDialog.timeToSlotIndexFloor(
                    Prefs.getInt("App_Settings_Prefs_File", "reminder_start_hour", 9, true),
                    Prefs.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true));
            if (reminderSelection >= 0) {
                try {
                    reminderSpinner.setSelection(reminderSelection);
                } catch (Exception ignored) {
                }
            }
        }
        if (syncRow != null) {
            syncRow.setVisibility(View.GONE);
        }
    }

    /**
     * Writes silent mode, start tab and reminder time to preferences, and also runs the start-page
     * and home-page handlers.
     */
    private void saveSettings() {
        saveSilentMode();
        onStartPageChanged();
        saveStartTab();
        saveReminderTime();
        onHomePageChanged();
    }

    private void onHomePageChanged() {
    }

    private void onStartPageChanged() {
    }

    /**
     * Does nothing without the checkbox. Otherwise it writes the flag and both times, each
     * converted through AppLog.toStoredTime and saved as a string, then reschedules. Reached from
     * the checkbox click, from onTimeSet and from onPause.
     */
    private void saveSilentMode() {
        if (silentModeCheckBox != null) {
            Prefs.putBoolean("App_Settings_Prefs_File", "silent_mode", silentModeCheckBox.isChecked(), true);
            Prefs.putString("App_Settings_Prefs_File", "silent_mode_start", String.valueOf(AppLog.toStoredTime(silentStartMillis)), true);
            Prefs.putString("App_Settings_Prefs_File", "silent_mode_end", String.valueOf(AppLog.toStoredTime(silentEndMillis)), true);
            SilentModeScheduler.getInstance().schedule(silentModeCheckBox.isChecked(), silentStartMillis, silentEndMillis);
        }
    }

    /**
     * Any position outside 0 to size-1, including -1 when nothing is selected, saves
     * "contacts_fragment_code" instead.
     */
    private void saveStartTab() {
        if (startTabSpinner != null && startTabCodes != null) {
            int selectedPosition = startTabSpinner.getSelectedItemPosition();
            String startTabCode = "contacts_fragment_code";
            if (selectedPosition >= 0 && selectedPosition <= startTabCodes.size() - 1) {
                startTabCode = startTabCodes.get(selectedPosition);
            }
            Prefs.putString("App_Settings_Prefs_File", "ini_contacts_main_menu_start_tab_name", startTabCode, true);
        }
    }

    /**
     * The selected position is converted through ReminderDialog.halfHourIndexToTime, with x as the
     * hour and y as the minute. The pair is written only when it is non-null, the hour is 0 to 23
     * and the minute is 0 to 59; otherwise the earlier stored reminder stays.
     */
    private void saveReminderTime() {
        if (reminderSpinner != null) {
            Point time = ReminderDialog.halfHourIndexToTime(reminderSpinner.getSelectedItemPosition());
            if (time != null && time.x >= 0 && time.x < 24 && time.y >= 0 && time.y < 60) {
                Prefs.putInt("App_Settings_Prefs_File", "reminder_start_hour", time.x, true);
                Prefs.putInt("App_Settings_Prefs_File", "reminder_start_minute", time.y, true);
            }
        }
    }

    /**
     * Shows the tech row only while the blacklist is available; called for message 66.
     */
    private void updateTechRow() {
        if (techSupportRow != null) {
            techSupportRow.setVisibility(AppUtils.isBlacklistAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs at most one task at a time. Any exception while creating or starting the task is logged
     * and not rethrown.
     */
    private void loadEditLinks() {
        try {
            if (editLinksTask != null) {
                return;
            }
            editLinksTask = new EditLinksTask(Accounts.getCurrentUser(), currentElement());
            editLinksTask.execute();
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("ASRC", "checkEditLinks except", e);
        }
    }

    /**
     * Starts from "Настройки" and appends the element's title when the element has a name and its
     * title is not generic. Otherwise it appends a suffix by account type: " организации" for
     * organisations and their groups, " сообщества" for communities and their groups, nothing for
     * other types. For example, a null element under a community account gives "Настройки
     * сообщества".
     */
    private String buildLinkTitle(Element element) {
        StringBuilder sb = new StringBuilder("Настройки");
        boolean useElementTitle = true;
        if (element != null && !StringUtils.isEmpty(element.getName())) {
            ElementNames.Title elementTitle = ElementNames.Title.of(element);
            if (!elementTitle.isGeneric) {
                sb.append(" ");
                sb.append(elementTitle.text);
                useElementTitle = false;
            }
        }
        if (useElementTitle) {
            if (AccountType.isOrganization() || AccountType.isOrganizationGroup()) {
                sb.append(" организации");
            } else if (AccountType.isCommunity() || AccountType.isCommunityGroup()) {
                sb.append(" сообщества");
            }
        }
        return sb.toString();
    }

    /**
     * Each open method only forwards to its host listener and does nothing when that listener is
     * null.
     */
    public void openAbout() {
        if (aboutListener != null) {
            aboutListener.onSelected();
        }
    }

    public void openAccount() {
        if (accountListener != null) {
            accountListener.onSelected();
        }
    }

    public void openTech() {
        if (techListener != null) {
            techListener.onSelected();
        }
    }

    /**
     * Host callbacks with a single no-argument method, invoked by openAbout, openAccount and
     * openTech.
     */
    public interface AboutListener {
        void onSelected();
    }

    public interface AccountListener {
        void onSelected();
    }

    public interface TechListener {
        void onSelected();
    }

    // Loads the edit-settings URLs of the user and the current element in the background.
    public static class EditLinksTask extends AsyncTaskBase {
        /**
         * The two elements to fetch; either may be null and is then skipped.
         */
        private Element userElement;
        private Element element;
        /**
         * Element to fetched URL; a value is null when that element's fetch failed. This map is
         * the message body that handleMessage installs as elementTitles.
         */
        private HashMap<Element, String> results;

        public EditLinksTask(Element userElement, Element element) {
            this.userElement = userElement;
            this.element = element;
            results = new HashMap<>();
        }

        /**
         * Returns the "settings_href" value only when every step succeeds: the URL is non-empty,
         * the response code is 200, the body is non-empty, the JSON "result" is exactly "true" and
         * the href is non-empty. Every other path returns null with a log line. For example, a
         * body whose "result" is "false" gives null with an info log, and a "true" result with no
         * href gives null with a warning. IOExceptions are logged and also give null.
         */
        private String fetchEditUrl(Element element) {
            if (element == null) {
                return null;
            }
            String url = "";
            String responseString = null;
            String editSettingsUrl = null;
            try {
                url = UrlUtils.getEditInfoUrl(element);
                if (StringUtils.isEmpty(url)) {
                    return null;
                }
                // A GET with caching off and the app's user agent; getResponseCode is what sends
                // the request.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    Logger.warn("ASRC", String.format("error getting edit setting info response_code=%s url=%s", responseCode, url));
                    Logger.logErrorResponse(connection);
                    return null;
                }
                responseString = StringUtils.readStream(connection.getInputStream());
                if (responseString.length() == 0) {
                    Logger.warn("ASRC", String.format("error getting edit setting info empty response, url=%s", url));
                    Logger.logErrorResponse(connection);
                    return null;
                }
                // Values are read as strings, so "result" must equal the string "true" to count as
                // success.
                HashMap<String, String> jsonData = UrlUtils.parseJson(responseString);
                String resultValue = jsonData.get("result");
                if (resultValue == null || resultValue.length() == 0) {
                    Logger.warn("OUIF", String.format("error getting edit setting info - url=%s wrong json=%s", url, responseString));
                    return null;
                } else if (!resultValue.equals("true")) {
                    Logger.info("ASRC", String.format("getting edit setting info result=false - url=%s json=%s", url, responseString));
                    return null;
                } else {
                    editSettingsUrl = jsonData.get("settings_href");
                }
            } catch (IOException e) {
                Logger.logException(e);
                Logger.error("ASRC", String.format("exception getting edit setting info url=%s", StringUtils.orDefault(url, "null")), e);
                return null;
            }
            if (!StringUtils.isEmpty(editSettingsUrl)) {
                Logger.debug("ASRC", String.format("edit_url=%s - get_url=%s json=%s", StringUtils.orDefault(editSettingsUrl, "(empty)"), url, responseString));
                return editSettingsUrl;
            }
            Logger.warn("ASRC", String.format("getting edit setting info no href - url=%s json=%s", url, responseString));
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (userElement != null) {
                results.put(userElement, fetchEditUrl(userElement));
            }
            if (element != null) {
                results.put(element, fetchEditUrl(element));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DelayedRunner.sendMessage(167, 0, 0, results);
        }
    }
}
