/*
 * Builds and runs a modal reminder editor with two modes. A one-time reminder is picked as a
 * calendar date plus an hh:mm time. A periodic reminder is described by a daily, weekly, monthly
 * or yearly rule, with a start date, an optional end date and a start time. showReminderDialog
 * inflates the layout, wires every widget, optionally prefills the periodic panel from a parsed
 * reminder string, and reports the outcome through ReminderCallback as a save, delete or cancel
 * code. The dialog, time popup, chosen dates and first-selection skip flags live in static fields
 * that each call resets, so only one dialog is active at a time and all calls belong on the UI
 * thread.
 */
package app.animation;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import app.adapter.StringAdapter;
import core.AppLog;
import ru.talvovan.app_288000025840.ApplicationCustom;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.FlowLayout;
import util.StringUtils;

public class ReminderDialog {
	
	/**
	 * Result codes passed as the first argument of onReminderResult: 0 for save, 1 for delete and
	 * 2 for cancel.
	 */
	public static final int RESULT_SAVE = 0;
	public static final int RESULT_DELETE = 1;
	public static final int RESULT_CANCEL = 2;
	
	/** The repeat kinds by a rule's type (0 daily .. 3 yearly), as the repeat spinner names them. */
	public static final String[] REPEAT_NAMES = {"напоминать ежедневно", "напоминать еженедельно", "напоминать ежемесячно", "напоминать ежегодно"};
	
	/**
	 * Receives the dialog outcome. A saved one-time reminder passes epoch seconds in timestampSecs
	 * and a null reminder. A saved periodic reminder passes -1 and the string built by
	 * ReminderHelper.buildReminder. Delete and cancel pass 0 and null.
	 */
	public interface ReminderCallback {
		public void onReminderResult(int result, int timestampSecs, String reminder);
	}
	
	/**
	 * Reports whether exact alarms may be scheduled. From S onward, as judged by AppLog.isApiAtLeast,
	 * it asks the AlarmManager obtained through the application context and treats a missing
	 * service as false. On older releases it returns true. showReminderDialog refuses to build the
	 * dialog while this is false.
	 */
	public static boolean canScheduleAlarms(BaseActivity activity) {
		if (AppLog.isApiAtLeast(Build.VERSION_CODES.S)) {
			AlarmManager alarmManager = (AlarmManager)ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
			return (alarmManager != null) ? alarmManager.canScheduleExactAlarms() : false;
		} else {
			return true;
		}
	}
	
	
	// определение времени по индексу получасового слота дня
	public static Point halfHourIndexToTime(int halfHourIndex) {
		// Both fields start at -1, so every rejected index returns (-1, -1) and callers test for a
		// negative value. Example: index 27 gives hours 13 and an odd remainder, so 13:30. Index
		// 48 gives hours 24 and is rejected, and so is any negative index.
		Point time = new Point(-1, -1);
		
		if (halfHourIndex < 0) {
			return time;
		}
		
		int hours = halfHourIndex / 2;
		if (hours >= 24) {
			return time;
		}
		
		int minutes = ((halfHourIndex % 2) == 0) ? 0 : 30;
		
		time.x = hours;
		time.y = minutes;
		
		return time;
	}
	
	// разбор времени hh:mm
	public static Point parseTime(String time) {
		// Returns (-1, -1) for null, empty or out-of-range text, and otherwise x = hours and y =
		// minutes. The text is split on ':' and each part is trimmed before parsing, so " 9 : 05 "
		// yields (9, 5). "24:00" and "12:60" fail the range check, and a non-numeric part parses
		// to -1 and fails it too. The time popup and the OK handler rely on this negative result
		// to fall back or to reject input.
		Point res = new Point(-1, -1);
		
		if ((time == null) || (time.length() == 0)) {
			return res;
		}
		
		StringUtils.SplitIterator splitter = new StringUtils.SplitIterator(time);
		String hoursStr = splitter.nextPart(":");
		String minutesStr = splitter.nextPart(":");
		
		int hours = StringUtils.parseIntOr(hoursStr.trim(), -1);
		int minutes = StringUtils.parseIntOr(minutesStr.trim(), -1);
		
		if ((hours < 0) || (hours >= 24) || (minutes < 0) || (minutes >= 60)) {
			return res;
		}
		
		res.x = hours;
		res.y = minutes;
		
		return res;
	}
	
	// безопасно прочитать целое число из EditText, получив значение по умолчанию
	public static int readIntOrDefault(EditText editText, int defaultIntValue) {
		// A null view yields the default. So does any text that Integer.valueOf cannot parse,
		// including empty text and values beyond the int range. The OK handler passes -1, so a
		// failed read falls into its "must be positive" checks.
		if (editText == null) {
			return defaultIntValue;
		}
		
		try {
			return Integer.valueOf(editText.getText().toString());
		} catch (Exception e) {
			return defaultIntValue;
		}
	}
	
	/**
	 * Combines the one-time date and time into epoch seconds. The date comes from pickedDateMillis
	 * when it is non-zero, and otherwise from the selector's current value. It is truncated to
	 * local midnight, and then the seconds of the time text are added. Example: a chosen day plus
	 * "14:30" gives that day's midnight plus 870 * 60 = 52,200 seconds. Null arguments return 0,
	 * which the OK handler rejects as not being in the future.
	 */
	public static int computeReminderSeconds(DateSelector dateSelector, EditText timeView) {
		if ((dateSelector == null) || (timeView == null)) {
			return 0;
		}
		
		long dateStamp = (pickedDateMillis != 0) ? pickedDateMillis : dateSelector.getSelectedMillis();
		
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTimeInMillis(dateStamp);
		dateCal.set(Calendar.HOUR_OF_DAY, 0);
		dateCal.set(Calendar.MINUTE, 0);
		dateCal.set(Calendar.SECOND, 0);
		dateCal.set(Calendar.MILLISECOND, 0);
		
		int reminderSeconds = (int)(dateCal.getTimeInMillis() / 1000);
		reminderSeconds += timeStringToSeconds(timeView.getText().toString());
		
		return reminderSeconds;
	}
	
	/**
	 * Maps a time to the half-hour slot at or before it; the time popup uses it to pick the row to
	 * scroll to. Minutes 30 to 59 take the odd slot. Example: (7, 10) gives 14, the 07:00 row, and
	 * (7, 45) gives 15, the 07:30 row. Out-of-range input returns -1, which matches no row, so the
	 * popup offset stays at 0.
	 */
	public static int timeToSlotIndexFloor(int hours, int minutes) {
		if ((hours >= 0) && (hours < 24) && (minutes >= 0) && (minutes < 60)) {
			int index = 2 * hours;
			if (minutes >= 30) {
				index += 1;
			}
			
			return index;
		}
		
		return -1;
	}
	
	/**
	 * Rounds toward the odd slot instead: any minute above zero adds one. Example: (7, 0) gives 14
	 * and (7, 10) gives 15. Invalid hours or minutes return -1.
	 */
	public static int timeToSlotIndexCeil(int hours, int minutes) {
		if ((hours >= 0) && (hours < 24) && (minutes >= 0) && (minutes < 60)) {
			int index = 2 * hours;
			if (minutes > 0)
			{
				index += 1;
			}
			
			return index;
		}
		
		return -1;
	}
	
	/**
	 * Reads the preferred start hour, which is 8 when the preference is unset. Day-based quick
	 * picks and the periodic time preset use it. A stored value outside 0..24 is replaced by 9.
	 */
	public static int defaultStartHour() {
		int hour = Prefs.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true);
		
		if ((hour < 0) || (hour > 24)) {
			hour = 9;
		}
		
		return hour;
	}
	
	/**
	 * Reads the start minute in the same way: it defaults to 0, and anything outside 0..59 becomes
	 * 0. Together with defaultStartHour it forms the hh:mm preset of the periodic time field and
	 * the time of day used by the "Завтра" and later quick picks.
	 */
	public static int defaultStartMinute() {
		int minute = Prefs.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
		
		if ((minute < 0) || (minute > 59)) {
			minute = 0;
		}
		
		return minute;
	}
	
	/**
	 * Labels for the quick-pick spinner. Entry i pairs with relativeOffsets[i], and the spinner
	 * lists them after a header row, so spinner position p maps to index p - 1. The label and
	 * offset arrays must stay the same length and order.
	 */
	public static String[] relativeLabels = new String[]{
			"Через 5 минут",
			"Через 10 минут",
			"Через 30 минут",
			"Через час",
			"Через 2 часа",
			"Через 6 часов",
			"Завтра",
			"Послезавтра",
			"Через 3 дня",
			"Через неделю",
			"Через месяц"
	};
	
	/**
	 * Mutable list copy of relativeLabels, appended after the header when the quick-pick adapter
	 * is built.
	 */
	public static ArrayList<String> relativeLabelList = new ArrayList<String>(Arrays.asList(relativeLabels));
	
	/**
	 * A second wording for the same eleven offsets, index-aligned with relativeLabels and
	 * relativeOffsets.
	 */
	public static String[] absoluteLabels = new String[]{
			"На 5 минут",
			"На 10 минут",
			"На 30 минут",
			"На час",
			"На 2 часа",
			"На 6 часов",
			"До завтра",
			"До послезавтра",
			"На 3 дня",
			"На неделю",
			"На месяц"
	};
	
	// поле календаря и величина смещения; отрицательная величина - смещение в днях/месяцах со временем начала по умолчанию
	public static Point[] relativeOffsets = new Point[]{
		new Point(Calendar.MINUTE, 5), new Point(Calendar.MINUTE, 10),
		new Point(Calendar.MINUTE, 30), new Point(Calendar.MINUTE, 60),
		new Point(Calendar.MINUTE, 120), new Point(Calendar.MINUTE, 360),
		new Point(Calendar.DAY_OF_YEAR, -1), new Point(Calendar.DAY_OF_YEAR, -2),
		new Point(Calendar.DAY_OF_YEAR, -3), new Point(Calendar.DAY_OF_YEAR, -7),
		new Point(Calendar.MONTH, -1)
	};
	
	/**
	 * Month names in Calendar.MONTH order, with index 0 for January. A spinner position therefore
	 * doubles as a Calendar month and as the 0-based month_index written for yearly reminders.
	 */
	public static String[] monthNames = {
		"январь",
		"февраль",
		"март",
		"апрель",
		"май",
		"июнь",
		"июль",
		"август",
		"сентябрь",
		"октябрь",
		"ноябрь",
		"декабрь"
	};
	
	/**
	 * Weekday choices for the monthly and yearly rules: 0 is any day, 1 a working day, 2 a weekend
	 * day, and 3 to 9 are Monday to Sunday. The OK handler maps these positions to the codes
	 * everyday, workday, weekend, m, tu, w, th, f, sa and su. The prefill code maps today's
	 * Calendar weekday into the same 3..9 range.
	 */
	public static String[] weekdayNames = {
		"день",
		"рабочий день",
		"выходной",
		"понедельник",
		"вторник",
		"среда",
		"четверг",
		"пятница",
		"суббота",
		"воскресенье"
	};
	
	/**
	 * Ordinals for "which week of the month": positions 0 to 3 are the first to fourth week, and 4
	 * is the last one. The selected position is stored as weekday_index, and prefill accepts only
	 * 0..4.
	 */
	public static String[] weekIndexNames = {
		"1",
		"2",
		"3",
		"4",
		"последн."
	};
	
	/**
	 * Converts "hh:mm" to seconds since midnight with no range check. Null or empty text gives 0,
	 * and an unparsable part counts as 0. Example: "07:30" gives 7 * 60 + 30 = 450 minutes, times
	 * 60 = 27,000 seconds; "25:00" would give 90,000.
	 */
	public static int timeStringToSeconds(String timeStr) {
		if ((timeStr == null) || (timeStr.length() <= 0)) {
			return 0;
		}
		
		StringUtils.SplitIterator splitter = new StringUtils.SplitIterator(timeStr);
		String hoursStr = splitter.nextPart(":");
		String minutesStr = splitter.nextPart(":");
		
		int hours = StringUtils.parseIntOr(hoursStr.trim(), 0);
		int minutes = StringUtils.parseIntOr(minutesStr.trim(), 0);
		
		int totalMinutes = (hours * 60) + minutes;
		return (totalMinutes * 60);
	}
	
	/**
	 * The single live dialog. showReminderDialog dismisses any previous one before creating a new
	 * instance, and each closing path sets this field back to null.
	 */
	private static Dialog dialog = null;
	
	/**
	 * Date chosen on the one-time calendar, as local midnight in milliseconds. 0 means nothing was
	 * picked since showTimestamp last cleared it, and then computeReminderSeconds reads the
	 * selector directly.
	 */
	private static long pickedDateMillis = 0;
	
	private static int pendingIndex = 0;
	/**
	 * The open half-hour picker, if any. It is replaced each time a popup opens and cleared when a
	 * row is chosen or a new dialog starts.
	 */
	private static PopupWindow timePopup = null;
	
	/**
	 * Periodic start and end dates in milliseconds, set by the date pickers or the parsed
	 * reminder. 0 means unset, and the end value is only used when it is greater than 0.
	 */
	private static long periodStartMillis = 0;
	private static long periodEndMillis = 0;
	
	// пропуск первого срабатывания выбора в спиннерах при их заполнении
	static boolean skipDayNameSelect = true;
	/**
	 * Each flag belongs to one monthly or yearly spinner. Its listener swallows one callback and
	 * clears the flag, so only later selections switch the matching radio button.
	 * showReminderDialog sets all of them back to true before wiring new spinners.
	 */
	static boolean skipWeekdayIndexSelect = true;
	static boolean skipMonthNameSelect = true;
	static boolean skipYearlyIndexSelect = true;
	static boolean skipYearlyWeekdaySelect = true;
	static boolean skipYearlyMonthSelect = true;
	
	/**
	 * Shows a one-time timestamp in the date selector and the time field. A zero or negative value
	 * means there is no existing reminder, so the default becomes five minutes from now. The hh:mm
	 * format keeps the minute and drops the seconds. pickedDateMillis is cleared first so that a
	 * date picked in an earlier dialog cannot carry over into this one.
	 */
	public static void showTimestamp(final DateSelector dateSelector, final EditText timeView, int timestampSecs) {
		if ((dateSelector == null) || (timeView == null)) {
			return;
		}
		
		pickedDateMillis = 0;
		
		Calendar dateCal = Calendar.getInstance();
		// The cast comes before the multiplication because int seconds times 1000 would overflow
		// for any value above 2,147,483 seconds.
		long timeMillis = (long)timestampSecs * 1000;
		if (timeMillis <= 0) {
			timeMillis = System.currentTimeMillis() + (300L * 1000L);   // + 5 мин.
		}
		dateCal.setTimeInMillis(timeMillis);
		
		String timeStr = String.format("%02d:%02d", dateCal.get(Calendar.HOUR_OF_DAY), dateCal.get(Calendar.MINUTE));
		
		dateSelector.setSelectedMillis(dateCal.getTimeInMillis());
		timeView.setText(timeStr);
	}
	
	/**
	 * Entry point; it returns at once, and results arrive later through callback.
	 * periodicTabEnabled shows the tab strip and enables prefill from reminder, and allowDeleting
	 * toggles the quick-pick defaults row. The delete button appears when timestampSecs is
	 * positive or ReminderHelper.shouldShowDelete accepts the parsed reminder. A blank title falls
	 * back to a default caption.
	 */
	public static void showReminderDialog(final BaseActivity activity, int timestampSecs, final String reminder,
										  final ReminderCallback callback, boolean allowDeleting, String title, boolean showTitleIcon, final boolean periodicTabEnabled) {
		// Without exact-alarm access the dialog is not built. A settings intent for this package
		// is launched instead and the method returns, so the caller has to invoke it again after
		// access is granted.
		if (!canScheduleAlarms(activity)) {
			if (AppLog.isApiAtLeast(Build.VERSION_CODES.TIRAMISU)) {
				Intent intent = new Intent(
						Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
				BaseActivity.startActivityWithTag(activity, intent, "showDialogForReminderDateTimePick");
			} else if (AppLog.isApiAtLeast(Build.VERSION_CODES.S)) {
				Intent intent = new Intent(
						Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
				BaseActivity.startActivityWithTag(activity, intent, "showDialogForReminderDateTimePick");
			} else {
				return;
			}
			
			return;
		}
		
		
		// Tears down anything left from a previous call before the static state is reused. The
		// popup and dialog are dismissed, the period dates cleared, and the spinner skip flags
		// re-armed, because a new set of spinners is about to fire its first selection callbacks.
		BaseActivity.dismissPopup(timePopup);
		timePopup = null;
		
		BaseActivity.dismissSafely(dialog);
		dialog = null;
		
		periodStartMillis = 0;
		periodEndMillis = 0;
		
		pendingIndex = 0;
		timePopup = null;
		
		skipDayNameSelect = true;
		skipWeekdayIndexSelect = true;
		skipMonthNameSelect = true;
		skipYearlyIndexSelect = true;
		skipYearlyWeekdaySelect = true;
		skipYearlyMonthSelect = true;
		
		// Inflated without a parent. Every findViewById below searches this tree, so the layout
		// must contain every id referenced here.
		final LinearLayout layout = (LinearLayout)BaseActivity.getInflater(activity).inflate(R.layout.mark_set_reminder_dialog_layout, null);
		
		dialog = DialogFactory.create(activity, layout);
		
		final boolean[] resultReported = new boolean[]{false};
		
		// Window features have to be requested before the dialog is shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		BackgroundUtils.setBackground((LinearLayout)layout.findViewById(R.id.markSetReminderDialogTopPart), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));
		
		
		// Four nine-patch pieces frame the dialog: top, caption, middle and bottom. The caption
		// gets 15 dp of bottom padding and the middle part 10 dp on each side, converted to pixels
		// for the current display.
		int zoomSize = ViewUtils.dpToPx(15, activity);
		
		LinearLayout bottomLinearLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogCaptionLayout);
		BackgroundUtils.setBackground(bottomLinearLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
		bottomLinearLayout.setPadding(0, 0, 0, zoomSize);
		
		
		zoomSize = ViewUtils.dpToPx(10, activity);
		
		LinearLayout middleLinearLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogMiddlePart);
		BackgroundUtils.setBackground(middleLinearLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
		middleLinearLayout.setPadding(zoomSize, 0, zoomSize, 0);
		
		BackgroundUtils.setBackground((LinearLayout)layout.findViewById(R.id.markSetReminderDialogBottomPart), (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));
		
		
		
		// Заголовок окна
		TextView captionView = (TextView)layout.findViewById(R.id.markSetReminderDialogCaptionText);
		ViewUtils.applyFont(captionView, activity);
		captionView.setText(StringUtils.isBlank(title) ? "Напомнить" : title);
		
		// иконка
		ImageView iconView = (ImageView)layout.findViewById(R.id.markSetReminderDialogCaptionImageView);
		iconView.setVisibility(showTitleIcon ? View.VISIBLE : View.GONE);
		
		LinearLayout tabsLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTabsLayout);
		tabsLayout.setVisibility(periodicTabEnabled ? View.VISIBLE : View.GONE);
		
		TextView oneTimeCaptionTabView = (TextView)layout.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
		
		// The Boolean tag on each tab caption and tab container tells the shared click listener
		// which panel to show: FALSE for one-time, TRUE for periodic.
		oneTimeCaptionTabView.setTag(Boolean.FALSE);
		ViewUtils.applyFont(oneTimeCaptionTabView, activity);
		ViewUtils.applyDefaultStyle(oneTimeCaptionTabView);
		oneTimeCaptionTabView.setTextColor(Color.parseColor("#000000"));
		
		TextView periodicCaptionTabView = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicCaptionText);
		periodicCaptionTabView.setTag(Boolean.TRUE);
		ViewUtils.applyFont(periodicCaptionTabView, activity);
		ViewUtils.applyDefaultStyle(periodicCaptionTabView);
		periodicCaptionTabView.setTextColor(Color.parseColor("#000000"));
		
		final LinearLayout oneTimeTabLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
		oneTimeTabLayout.setTag(Boolean.FALSE);
		
		final LinearLayout periodicTabLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
		periodicTabLayout.setTag(Boolean.TRUE);
		
		final LinearLayout oneTimeLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogOneTimeLayout);
		final LinearLayout periodicLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicLayout);
		
		oneTimeLayout.setVisibility(View.VISIBLE);
		periodicLayout.setVisibility(View.GONE);
		
		// Switches the tab backgrounds and the panel visibility according to the tag of the
		// clicked view; views without a tag are ignored. The OK handler later reads
		// periodicLayout's visibility to decide what kind of reminder to build, so this listener
		// effectively selects the mode.
		View.OnClickListener filterTabClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				
				Object tag = view.getTag();
				if (tag == null) {
					return;
				}
				
				boolean periodic = tag.equals(Boolean.TRUE);
				oneTimeTabLayout.setBackgroundResource(periodic ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
				periodicTabLayout.setBackgroundResource(periodic ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);
				
				oneTimeLayout.setVisibility(periodic ? View.GONE : View.VISIBLE);
				periodicLayout.setVisibility(periodic ? View.VISIBLE : View.GONE);
			}
		};
		
		oneTimeCaptionTabView.setOnClickListener(filterTabClickListener);
		periodicCaptionTabView.setOnClickListener(filterTabClickListener);
		
		oneTimeTabLayout.setOnClickListener(filterTabClickListener);
		periodicTabLayout.setOnClickListener(filterTabClickListener);
		
		final TextView timeEditCaption = (TextView)layout.findViewById(R.id.markSetReminderDialogTimeEditCaption);
		ViewUtils.applyFont(timeEditCaption, activity);
		ViewUtils.applyDefaultStyle(timeEditCaption);
		timeEditCaption.setTextColor(Color.parseColor("#000000"));
		
		final LinearLayout timePopupLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTimePopupLayout);
		final ImageView timePopupImage = (ImageView)layout.findViewById(R.id.markSetReminderDialogTimePopupImg);
		final LinearLayout periodicTimePopupLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
		final ImageView periodicTimePopupImage = (ImageView)layout.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);
		
		final EditText timeView = (EditText)layout.findViewById(R.id.markSetReminderDialogTimeEdit);
		// The numeric input type brings up a number keypad for the hh:mm text. The TextWatcher
		// added near the end of this method validates what is typed.
		timeView.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		final EditText periodicTimeView = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
		periodicTimeView.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Measured before layout to get a natural width. That width is later scaled by 5/4 for the
		// small number boxes of the monthly and yearly rules.
		periodicTimeView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int width = periodicTimeView.getMeasuredWidth();
		
		// 48 rows, from 00:00 to 23:30 in half-hour steps. Row i shows the same time as
		// halfHourIndexToTime(i).
		final ArrayList<String> timeItemList = new ArrayList<String>();
		for (int hours = 0; hours < 24; hours++) {
			timeItemList.add(String.format("%02d:%02d", hours, 0));
			timeItemList.add(String.format("%02d:%02d", hours, 30));
		}
		
		// Opens a scrolling list of the 48 half-hour times. Any string tag containing "periodic"
		// targets periodicTimeView, and every other string tag targets timeView. The list is
		// scrolled so that the row at or before the field's current time is at the top. Text that
		// cannot be parsed falls back to the current clock time.
		View.OnClickListener timePopupClick = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				
				Object tag = view.getTag();
				if ((tag == null) || !(tag instanceof String)) {
					return;
				}
				
				
				
				boolean periodic = ((String)tag).toLowerCase().contains("periodic");
				
				BaseActivity.dismissPopup(timePopup);
				timePopup = null;
				
				// 2.5 dp of vertical padding per row, and three times that on the right.
				int vm = ViewUtils.dpToPx(2.5f, activity);
				
				final ScrollView scrollView = new ScrollView(activity);
				scrollView.setScrollbarFadingEnabled(false);
				scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);
				
				// The popup height is the scroll background's padding plus the heights of the
				// first five rows, so five rows are visible and the rest scroll.
				int height = 0;
				
				Drawable bg = scrollView.getBackground();
				if (bg != null) {
					Rect bgPad = new Rect();
					if (bg.getPadding(bgPad)) {
						height += (bgPad.top + bgPad.bottom);
					}
				}
				
				scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				final LinearLayout list = new LinearLayout(activity);
				list.setOrientation(LinearLayout.VERTICAL);
				list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				String curTime = null;
				if (periodic) {
					if (periodicTimeView != null) {
						try {
							curTime = periodicTimeView.getText().toString();
						} catch (Exception ignored) {
						
						}
					}
				} else {
					if (timeView != null) {
						try {
							curTime = timeView.getText().toString();
						} catch (Exception ignored) {
						
						}
					}
				}
				
				// Example: "14:45" gives slot 29. "abc" fails parsing, so the current hour and
				// minute are used instead, and the popup always has a valid row to scroll to.
				Point parsed = parseTime(curTime);
				if ((parsed.x < 0) || (parsed.y < 0)) {
					Calendar cal = Calendar.getInstance();
					parsed.x = cal.get(Calendar.HOUR_OF_DAY);
					parsed.y = cal.get(Calendar.MINUTE);
				}
				
				int curIndex = timeToSlotIndexFloor(parsed.x, parsed.y);
				
				// Row click for the one-time field: it writes the row's tag text into the field
				// and closes the popup. The periodic variant below differs only in the field it
				// writes to.
				View.OnClickListener timeClick = new View.OnClickListener() {
					public void onClick(View view) {
						if (view == null) {
							return;
						}
						
						String timeStr = (String)view.getTag();
						if (timeStr == null) {
							return;
						}
						
						if (timeView != null) {
							timeView.setText(timeStr);
							
							BaseActivity.dismissPopup(timePopup);
							timePopup = null;
						}
					}
				};
				
				View.OnClickListener periodicTimeClick = new View.OnClickListener() {
					public void onClick(View view) {
						if (view == null) {
							return;
						}
						
						String timeStr = (String)view.getTag();
						if (timeStr == null) {
							return;
						}
						
						if (periodicTimeView != null) {
							periodicTimeView.setText(timeStr);
							
							BaseActivity.dismissPopup(timePopup);
							timePopup = null;
						}
					}
				};
				
				int scrollDeltaY = 0;
				int totalY = 0;
				
				// Each row and its text view both carry the time string as their tag and the click
				// listener, so a tap anywhere on the row selects it. totalY sums the heights of
				// the rows above the current one and becomes the scroll offset of the matching
				// row. Example: with 40 px rows and curIndex 29, the offset is 29 * 40 = 1160 px.
				for (int i = 0; i < timeItemList.size(); i++) {
					LinearLayout itemLayout = new LinearLayout(activity);
					itemLayout.setOrientation(LinearLayout.HORIZONTAL);
					itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					itemLayout.setPadding(0, vm, vm * 3, vm);
					
					TextView itemTextView = new TextView(activity);
					ViewUtils.applyFont(itemTextView, activity);
					itemTextView.setTextColor(Color.parseColor("#000000"));
					itemTextView.setText(timeItemList.get(i));
					
					itemLayout.addView(itemTextView);
					
					itemLayout.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					int itemHeight = itemLayout.getMeasuredHeight();
					if (i < 5) {
						height += itemHeight;
					}
					
					itemLayout.setTag(timeItemList.get(i));
					itemTextView.setTag(timeItemList.get(i));
					
					itemLayout.setOnClickListener(periodic ? periodicTimeClick : timeClick);
					itemTextView.setOnClickListener(periodic ? periodicTimeClick : timeClick);
					
					list.addView(itemLayout);
					
					if (i == curIndex) {
						scrollDeltaY = totalY;
					}
					
					totalY += itemHeight;
				}
				
				scrollView.addView(list);
				
				// The transparent popup background lets the scroll view's own edit-box background
				// show through. Outside touches are accepted by the popup.
				timePopup = new PopupWindow(activity);
				timePopup.setContentView(scrollView);
				timePopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorTransparent));
				timePopup.setWidth(LayoutParams.WRAP_CONTENT);
				timePopup.setHeight(height);
				timePopup.setTouchable(true);
				timePopup.setOutsideTouchable(true);
				timePopup.showAsDropDown(periodic ? periodicTimeView : timeView, 0, 0);
				
				final int scrollTargetDeltaY = scrollDeltaY;
				
				// The scroll is posted so that it runs after the popup content has been laid out
				// and its height is known.
				scrollView.post(new Runnable() {
					public void run() {
						if (scrollView != null) {
							scrollView.scrollTo(0, scrollTargetDeltaY);
						}
					}
				});
			}
		};
		
		// The string tags select the target field inside timePopupClick. Both the container and
		// its icon open the popup.
		timePopupLayout.setOnClickListener(timePopupClick);
		timePopupLayout.setTag("onetime");
		timePopupImage.setOnClickListener(timePopupClick);
		timePopupImage.setTag("onetime");
		
		periodicTimePopupLayout.setOnClickListener(timePopupClick);
		periodicTimePopupLayout.setTag("periodic");
		periodicTimePopupImage.setOnClickListener(timePopupClick);
		periodicTimePopupImage.setTag("periodic");
		
		// Quick-pick list: position 0 is a header prompt, and positions 1 to 11 map to
		// relativeOffsets[0..10].
		final ArrayList<String> remindList = new ArrayList<String>();
		
		remindList.add("Напомнить через...");
		remindList.addAll(relativeLabelList);
		
		final StringAdapter remindAdapter = new StringAdapter(activity, remindList);
		
		
		// Positions 0 to 3 are daily, weekly, monthly and yearly. The OK handler uses the selected
		// position as reminderType, and the prefill code selects it from the parsed "type".
		final ArrayList<String> repeatList = new ArrayList<String>(Arrays.asList(REPEAT_NAMES));
		
		final StringAdapter repeatAdapter = new StringAdapter(activity, repeatList);
		
		final LinearLayout dailyLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
		final LinearLayout weeklyLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
		final LinearLayout monthlyLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
		final LinearLayout yearlyLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);
		
		final Spinner repeatSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
		repeatSpinner.setAdapter(repeatAdapter);
		repeatSpinner.setSelection(0);
		// Shows only the rule panel for the selected repeat type. It needs no skip flag, because
		// its first callback at position 0 only repeats the visibility set right below.
		repeatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (position < 0) {
					return;
				}
				
				boolean dailyVis = (position == 0);
				boolean weeklyVis = (position == 1);
				boolean monthlyVis = (position == 2);
				boolean yearlyVis = (position == 3);
				
				if (dailyLayout != null) {
					dailyLayout.setVisibility(dailyVis ? View.VISIBLE : View.GONE);
				}
				
				if (weeklyLayout != null) {
					weeklyLayout.setVisibility(weeklyVis ? View.VISIBLE : View.GONE);
				}
				
				if (monthlyLayout != null) {
					monthlyLayout.setVisibility(monthlyVis ? View.VISIBLE : View.GONE);
				}
				
				if (yearlyLayout != null) {
					yearlyLayout.setVisibility(yearlyVis ? View.VISIBLE : View.GONE);
				}
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// This initial visibility matches repeat position 0 before the spinner's first callback
		// arrives.
		dailyLayout.setVisibility(View.VISIBLE);
		weeklyLayout.setVisibility(View.GONE);
		monthlyLayout.setVisibility(View.GONE);
		yearlyLayout.setVisibility(View.GONE);
		
		final TextView periodicTimeEditCaption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
		ViewUtils.applyFont(periodicTimeEditCaption, activity);
		ViewUtils.applyDefaultStyle(periodicTimeEditCaption);
		periodicTimeEditCaption.setTextColor(Color.parseColor("#000000"));
		
		final TextView datesCaption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
		ViewUtils.applyFont(datesCaption, activity);
		ViewUtils.applyDefaultStyle(datesCaption);
		datesCaption.setTextColor(Color.parseColor("#000000"));
		
		final TextView datesStartCaption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
		ViewUtils.applyFont(datesStartCaption, activity);
		ViewUtils.applyDefaultStyle(datesStartCaption);
		datesStartCaption.setTextColor(Color.parseColor("#000000"));
		
		final CheckBox datesEndCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyFont(datesEndCheckBox, activity);
		ViewUtils.applyDefaultStyle(datesEndCheckBox);
		datesEndCheckBox.setTextColor(Color.parseColor("#000000"));
		
		LinearLayout periodicTimeEditLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
		periodicTimeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		
		ViewUtils.applyFont(periodicTimeView, activity);
		ViewUtils.applyDefaultStyle(periodicTimeView);
		periodicTimeView.setTextColor(Color.parseColor("#000000"));
		
		ViewUtils.applyFont(datesEndCheckBox, activity);
		ViewUtils.applyDefaultStyle(datesEndCheckBox);
		datesEndCheckBox.setTextColor(Color.parseColor("#000000"));
		
		final LinearLayout datesStartView = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
		datesStartView.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		
		final LinearLayout datesEndView = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
		datesEndView.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		
		final TextView datesStartValue = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
		ViewUtils.applyFont(datesStartValue, activity);
		ViewUtils.applyDefaultStyle(datesStartValue);
		datesStartValue.setTextColor(Color.parseColor("#000000"));
		
		final TextView datesEndValue = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
		ViewUtils.applyFont(datesEndValue, activity);
		ViewUtils.applyDefaultStyle(datesEndValue);
		
		// ColorStateList uses the first state set that matches. The end date text is therefore
		// black while enabled and gray (#c4c4c4) while disabled, and the end-date checkbox toggles
		// between the two.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled},  // enabled
				new int[]{-android.R.attr.state_enabled},  // disabled
				new int[]{-android.R.attr.state_checked},  // unchecked
				new int[]{android.R.attr.state_pressed}   // pressed
		};
		
		int[] colors = new int[]{
				Color.parseColor("#000000"),
				Color.parseColor("#c4c4c4"),
				Color.parseColor("#000000"),
				Color.parseColor("#000000")
		};
		
		ColorStateList colorList = new ColorStateList(states, colors);
		datesEndValue.setTextColor(colorList);
		
		// Opens a DatePickerDialog for the start or end date, depending on whether the tag
		// contains "datestart". The picker starts at the stored date, or at today when that is 0.
		// On confirmation the date is stored in periodStartMillis or periodEndMillis and shown as
		// weekday plus dd.MM.yyyy in the matching text view.
		View.OnClickListener datePickerClick = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				
				Object tag = view.getTag();
				if ((tag == null) || !(tag instanceof String)) {
					return;
				}
				
				boolean startDate = ((String)tag).toLowerCase().contains("datestart");
				if (!startDate && !datesEndCheckBox.isChecked()) {
					return;
				}
				
				final TextView dateTextView = startDate ? datesStartValue : datesEndValue;
				
				long startMillis = startDate ? periodStartMillis : periodEndMillis;
				if (startMillis == 0) {
					startMillis = System.currentTimeMillis();
				}
				
				Calendar startCal = Calendar.getInstance();
				startCal.setTimeInMillis(startMillis);
				
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						
						long dateMillis = cal.getTimeInMillis();
						
						if (startDate) {
							periodStartMillis = dateMillis;
						} else {
							periodEndMillis = dateMillis;
						}
						
						if (dateTextView != null) {
							SimpleDateFormat fmt = new SimpleDateFormat("EEE dd.MM.yyyy");
							dateTextView.setText(fmt.format(dateMillis));
						}
					}
				};
				
				DatePickerDialog pickerDlg = new DatePickerDialog(activity, listener,
						startCal.get(Calendar.YEAR),
						startCal.get(Calendar.MONTH),
						startCal.get(Calendar.DAY_OF_MONTH));
				
				pickerDlg.show();
			}
		};
		
		// The icon, value text and container of each date share one tag, so any of them opens the
		// same picker.
		final ImageView startImgView = (ImageView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
		startImgView.setTag("datestart");
		startImgView.setOnClickListener(datePickerClick);
		
		datesStartValue.setTag("datestart");
		datesStartValue.setOnClickListener(datePickerClick);
		
		datesStartView.setTag("datestart");
		datesStartView.setOnClickListener(datePickerClick);
		
		final ImageView endImgView = (ImageView)layout.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
		endImgView.setTag("dateend");
		endImgView.setOnClickListener(datePickerClick);
		
		datesEndValue.setTag("dateend");
		datesEndValue.setOnClickListener(datePickerClick);
		
		datesEndView.setTag("dateend");
		datesEndView.setOnClickListener(datePickerClick);
		
		// The end date starts out unchecked, with its icon and text disabled.
		datesEndCheckBox.setChecked(false);
		endImgView.setEnabled(false);
		datesEndValue.setEnabled(false);
		
		// Enables the end-date widgets to follow the checkbox. The OK handler saves periodEndMillis
		// only while this checkbox is ticked.
		datesEndCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				datesEndValue.setEnabled(datesEndCheckBox.isChecked());
				endImgView.setEnabled(datesEndCheckBox.isChecked());
			}
		});
		
		// Today with its time fields reset. It serves as the default period start date, as the
		// weekday pre-checked in the weekly rule, and as the day and month preset of the yearly
		// rule.
		Calendar datesDefault = Calendar.getInstance();
		datesDefault.set(Calendar.HOUR_OF_DAY, 0);
		datesDefault.set(Calendar.MINUTE, 0);
		datesDefault.set(Calendar.SECOND, 0);
		datesDefault.set(Calendar.MILLISECOND, 0);
		
		long datesDefaultMillis = datesDefault.getTimeInMillis();
		
		// Выбор ежедневно
		
		final RadioButton dailyEveryNumberRadio = (RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
		ViewUtils.applyFont(dailyEveryNumberRadio, activity);
		ViewUtils.applyDefaultStyle(dailyEveryNumberRadio);
		dailyEveryNumberRadio.setTextColor(Color.parseColor("#000000"));
		
		final EditText dailyEveryNumberEdit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
		ViewUtils.applyFont(dailyEveryNumberEdit, activity);
		ViewUtils.applyDefaultStyle(dailyEveryNumberEdit);
		dailyEveryNumberEdit.setTextColor(Color.parseColor("#000000"));
		dailyEveryNumberEdit.setSingleLine(true);
		dailyEveryNumberEdit.setText("1");
		
		// Tapping or focusing the number box clicks its radio button, so entering a value also
		// selects that option. The monthly and yearly number boxes below follow the same pattern.
		dailyEveryNumberEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dailyEveryNumberRadio.performClick();
			}
		});
		
		dailyEveryNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if ((view != null) && view.equals(dailyEveryNumberEdit) && hasFocus) {
					dailyEveryNumberRadio.performClick();
				}
			}
		});
		
		LinearLayout dailyEveryNumberEditLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
		dailyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		
		final TextView dailyEveryNumberCaption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
		ViewUtils.applyFont(dailyEveryNumberCaption, activity);
		ViewUtils.applyDefaultStyle(dailyEveryNumberCaption);
		dailyEveryNumberCaption.setTextColor(Color.parseColor("#000000"));
		
		// ширина поля ввода числа дней = ширина "рабочий день" минус ширина переключателя и подписи
		dailyEveryNumberRadio.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Example: a 200 px working-day radio, a 40 px number radio and a 60 px caption give the
		// box 200 - (40 + 60) = 100 px.
		int dailyCaptionWidthDelta = dailyEveryNumberRadio.getMeasuredWidth();
		
		dailyEveryNumberCaption.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dailyCaptionWidthDelta += dailyEveryNumberCaption.getMeasuredWidth();
		
		final RadioButton dailyWorkingDayRadio = (RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
		ViewUtils.applyFont(dailyWorkingDayRadio, activity);
		ViewUtils.applyDefaultStyle(dailyWorkingDayRadio);
		dailyWorkingDayRadio.setTextColor(Color.parseColor("#000000"));
		
		dailyWorkingDayRadio.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		dailyCaptionWidthDelta = dailyWorkingDayRadio.getMeasuredWidth() - dailyCaptionWidthDelta;
		
		LinearLayout.LayoutParams dailyEveryNumberEditLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dailyEveryNumberEditLayoutParams.width = dailyCaptionWidthDelta;
		dailyEveryNumberEditLayout.setLayoutParams(dailyEveryNumberEditLayoutParams);
		
		dailyEveryNumberRadio.setChecked(true);
		dailyWorkingDayRadio.setChecked(false);
		
		// Exclusivity is enforced in code: the clicked radio is checked and the other cleared. Any
		// view other than the working-day radio counts as the number option.
		View.OnClickListener dailyRadioClick = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				
				RadioButton toCheckRadio;
				RadioButton toUncheckRadio;
				
				if (view.equals(dailyWorkingDayRadio)) {
					toCheckRadio = dailyWorkingDayRadio;
					toUncheckRadio = dailyEveryNumberRadio;
				} else {
					toCheckRadio = dailyEveryNumberRadio;
					toUncheckRadio = dailyWorkingDayRadio;
				}
				
				toCheckRadio.setChecked(true);
				toUncheckRadio.setChecked(false);
			}
		};
		
		dailyEveryNumberRadio.setOnClickListener(dailyRadioClick);
		dailyWorkingDayRadio.setOnClickListener(dailyRadioClick);
		
		// Конец Ежедневно
		
		// Выбор еженедельно
		
		final TextView weeklyEveryNumberCaptionStart = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
		ViewUtils.applyFont(weeklyEveryNumberCaptionStart, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberCaptionStart);
		weeklyEveryNumberCaptionStart.setTextColor(Color.parseColor("#000000"));
		
		weeklyEveryNumberCaptionStart.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout weeklyEveryNumberEditLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
		weeklyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		
		final EditText weeklyEveryNumberEdit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
		ViewUtils.applyFont(weeklyEveryNumberEdit, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberEdit);
		weeklyEveryNumberEdit.setTextColor(Color.parseColor("#000000"));
		weeklyEveryNumberEdit.setText("1");
		
		final TextView weeklyEveryNumberCaptionEnd = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
		ViewUtils.applyFont(weeklyEveryNumberCaptionEnd, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberCaptionEnd);
		weeklyEveryNumberCaptionEnd.setTextColor(Color.parseColor("#000000"));
		
		weeklyEveryNumberCaptionEnd.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		repeatSpinner.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Today's Calendar weekday. Exactly one of the seven checkboxes starts checked, the one
		// matching today.
		int dayOfWeek = datesDefault.get(Calendar.DAY_OF_WEEK);
		
		final CheckBox weeklyMondayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
		ViewUtils.applyFont(weeklyMondayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklyMondayCheckBox);
		weeklyMondayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklyMondayCheckBox.setChecked(dayOfWeek == Calendar.MONDAY);
		
		final CheckBox weeklyTuesdayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
		ViewUtils.applyFont(weeklyTuesdayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklyTuesdayCheckBox);
		weeklyTuesdayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklyTuesdayCheckBox.setChecked(dayOfWeek == Calendar.TUESDAY);
		
		final CheckBox weeklyWednesdayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
		ViewUtils.applyFont(weeklyWednesdayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklyWednesdayCheckBox);
		weeklyWednesdayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklyWednesdayCheckBox.setChecked(dayOfWeek == Calendar.WEDNESDAY);
		
		final CheckBox weeklyThursdayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
		ViewUtils.applyFont(weeklyThursdayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklyThursdayCheckBox);
		weeklyThursdayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklyThursdayCheckBox.setChecked(dayOfWeek == Calendar.THURSDAY);
		
		final CheckBox weeklyFridayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
		ViewUtils.applyFont(weeklyFridayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklyFridayCheckBox);
		weeklyFridayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklyFridayCheckBox.setChecked(dayOfWeek == Calendar.FRIDAY);
		
		final CheckBox weeklySaturdayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
		ViewUtils.applyFont(weeklySaturdayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklySaturdayCheckBox);
		weeklySaturdayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklySaturdayCheckBox.setChecked(dayOfWeek == Calendar.SATURDAY);
		
		final CheckBox weeklySundayCheckBox = (CheckBox)layout.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
		ViewUtils.applyFont(weeklySundayCheckBox, activity);
		ViewUtils.applyDefaultStyle(weeklySundayCheckBox);
		weeklySundayCheckBox.setTextColor(Color.parseColor("#000000"));
		weeklySundayCheckBox.setChecked(dayOfWeek == Calendar.SUNDAY);
		
		// Конец Еженедельно
		
		// Выбор Ежемесячно
		
		final RadioButton monthlyEveryDayNumberDayRadio = (RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
		ViewUtils.applyFont(monthlyEveryDayNumberDayRadio, activity);
		ViewUtils.applyDefaultStyle(monthlyEveryDayNumberDayRadio);
		monthlyEveryDayNumberDayRadio.setTextColor(Color.parseColor("#000000"));
		
		final RadioButton monthlyEveryWeekdayDayRadio = (RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
		ViewUtils.applyFont(monthlyEveryWeekdayDayRadio, activity);
		ViewUtils.applyDefaultStyle(monthlyEveryWeekdayDayRadio);
		monthlyEveryWeekdayDayRadio.setTextColor(Color.parseColor("#000000"));
		
		// The day-number radio is checked only when it is the clicked view; any other view checks
		// the weekday radio instead. The performClick calls from the edit boxes and spinners all
		// route through here.
		View.OnClickListener monthlyRadioClick = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				
				boolean day = view.equals(monthlyEveryDayNumberDayRadio);
				
				monthlyEveryDayNumberDayRadio.setChecked(day);
				monthlyEveryWeekdayDayRadio.setChecked(!day);
			}
		};
		
		monthlyEveryDayNumberDayRadio.setOnClickListener(monthlyRadioClick);
		monthlyEveryWeekdayDayRadio.setOnClickListener(monthlyRadioClick);
		
		TextView weeklyEveryNumberDayNumberCaptionStart = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
		ViewUtils.applyFont(weeklyEveryNumberDayNumberCaptionStart, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberDayNumberCaptionStart);
		weeklyEveryNumberDayNumberCaptionStart.setTextColor(Color.parseColor("#000000"));
		
		TextView weeklyEveryNumberDayNumberCaptionMiddle = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
		ViewUtils.applyFont(weeklyEveryNumberDayNumberCaptionMiddle, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberDayNumberCaptionMiddle);
		weeklyEveryNumberDayNumberCaptionMiddle.setTextColor(Color.parseColor("#000000"));
		
		TextView weeklyEveryNumberDayNumberCaptionEnd = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
		ViewUtils.applyFont(weeklyEveryNumberDayNumberCaptionEnd, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberDayNumberCaptionEnd);
		weeklyEveryNumberDayNumberCaptionEnd.setTextColor(Color.parseColor("#000000"));
		
		// Example: a measured width of 80 px gives 80 * 5 / 4 = 100 px for each small number box.
		int defaultEmWidth = (width * 5) / 4;
		
		LinearLayout weeklyEveryNumberDayNumberLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
		weeklyEveryNumberDayNumberLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		weeklyEveryNumberDayNumberLayout.setLayoutParams(new LinearLayout.LayoutParams(defaultEmWidth, LayoutParams.WRAP_CONTENT));
		
		final EditText weeklyEveryNumberDayNumberEdit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
		ViewUtils.applyFont(weeklyEveryNumberDayNumberEdit, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberDayNumberEdit);
		weeklyEveryNumberDayNumberEdit.setTextColor(Color.parseColor("#000000"));
		weeklyEveryNumberDayNumberEdit.setText("1");
		
		weeklyEveryNumberDayNumberEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				monthlyEveryDayNumberDayRadio.performClick();
			}
		});
		
		weeklyEveryNumberDayNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if ((view != null) && view.equals(weeklyEveryNumberDayNumberEdit) && hasFocus) {
					monthlyEveryDayNumberDayRadio.performClick();
				}
			}
		});
		
		LinearLayout weeklyEveryNumberDayNumberMonthNumberLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
		weeklyEveryNumberDayNumberMonthNumberLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		weeklyEveryNumberDayNumberMonthNumberLayout.setLayoutParams(new LinearLayout.LayoutParams(defaultEmWidth, LayoutParams.WRAP_CONTENT));
		
		final EditText weeklyEveryNumberDayNumberMonthNumberEdit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
		ViewUtils.applyFont(weeklyEveryNumberDayNumberMonthNumberEdit, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberDayNumberMonthNumberEdit);
		weeklyEveryNumberDayNumberMonthNumberEdit.setTextColor(Color.parseColor("#000000"));
		weeklyEveryNumberDayNumberMonthNumberEdit.setText("1");
		
		weeklyEveryNumberDayNumberMonthNumberEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				monthlyEveryDayNumberDayRadio.performClick();
			}
		});
		
		weeklyEveryNumberDayNumberMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if ((view != null) && view.equals(weeklyEveryNumberDayNumberMonthNumberEdit) && hasFocus) {
					monthlyEveryDayNumberDayRadio.performClick();
				}
			}
		});
		
		TextView weeklyEveryNumberWeekdayNumberCaptionStart = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
		ViewUtils.applyFont(weeklyEveryNumberWeekdayNumberCaptionStart, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberWeekdayNumberCaptionStart);
		weeklyEveryNumberWeekdayNumberCaptionStart.setTextColor(Color.parseColor("#000000"));
		
		TextView weeklyEveryNumberWeekdayNumberCaptionEnd = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
		ViewUtils.applyFont(weeklyEveryNumberWeekdayNumberCaptionEnd, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberWeekdayNumberCaptionEnd);
		weeklyEveryNumberWeekdayNumberCaptionEnd.setTextColor(Color.parseColor("#000000"));
		
		LinearLayout weeklyEveryNumberWeekdayNumberMonthNumberLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
		weeklyEveryNumberWeekdayNumberMonthNumberLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		weeklyEveryNumberWeekdayNumberMonthNumberLayout.setLayoutParams(new LinearLayout.LayoutParams(defaultEmWidth, LayoutParams.WRAP_CONTENT));
		
		FlowLayout weeklyEveryNumberWeekdayNumberFlowLayout = (FlowLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
		weeklyEveryNumberWeekdayNumberFlowLayout.setVerticalOffset(ViewUtils.dpToPx(10, activity));
		
		final EditText weeklyEveryNumberWeekdayNumberMonthNumberEdit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
		ViewUtils.applyFont(weeklyEveryNumberWeekdayNumberMonthNumberEdit, activity);
		ViewUtils.applyDefaultStyle(weeklyEveryNumberWeekdayNumberMonthNumberEdit);
		weeklyEveryNumberWeekdayNumberMonthNumberEdit.setTextColor(Color.parseColor("#000000"));
		weeklyEveryNumberWeekdayNumberMonthNumberEdit.setText("1");
		
		weeklyEveryNumberWeekdayNumberMonthNumberEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				monthlyEveryWeekdayDayRadio.performClick();
			}
		});
		
		weeklyEveryNumberWeekdayNumberMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if ((view != null) && view.equals(weeklyEveryNumberWeekdayNumberMonthNumberEdit) && hasFocus) {
					monthlyEveryWeekdayDayRadio.performClick();
				}
			}
		});
		
		// The same five ordinals feed both the monthly and the yearly week-index spinners through
		// this shared adapter.
		final ArrayList<String> weeklyNumberWeeklyDayNumberList = new ArrayList<String>();
		for (int i = 0; i < weekIndexNames.length; i++) {
			weeklyNumberWeeklyDayNumberList.add(weekIndexNames[i]);
		}
		
		final StringAdapter weeklyNumberWeeklyDayNumberWeekdayAdapter = new StringAdapter(activity, weeklyNumberWeeklyDayNumberList);
		
		final Spinner weeklyNumberWeeklyDayNumberWeekdaySpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
		weeklyNumberWeeklyDayNumberWeekdaySpinner.setAdapter(weeklyNumberWeeklyDayNumberWeekdayAdapter);
		weeklyNumberWeeklyDayNumberWeekdaySpinner.setSelection(0);
		// After the first callback, which the spinner fires while it is populated, any selection
		// switches the monthly rule to the weekday form.
		weeklyNumberWeeklyDayNumberWeekdaySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (skipWeekdayIndexSelect) {
					skipWeekdayIndexSelect = false;
					return;
				}
				
				monthlyEveryWeekdayDayRadio.performClick();
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// Holds weekdayNames positions 0 to 9. The same adapter also backs the yearly weekday
		// spinner.
		final ArrayList<String> weeklyNumberWeeklyDayWeeklyNameList = new ArrayList<String>();
		for (int i = 0; i < weekdayNames.length; i++) {
			weeklyNumberWeeklyDayWeeklyNameList.add(weekdayNames[i]);
		}
		
		final StringAdapter weeklyNumberWeeklyDayWeeklyNameAdapter = new StringAdapter(activity, weeklyNumberWeeklyDayWeeklyNameList);
		
		final Spinner weeklyNumberWeeklyDayWeeklyNameSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
		weeklyNumberWeeklyDayWeeklyNameSpinner.setAdapter(weeklyNumberWeeklyDayWeeklyNameAdapter);
		weeklyNumberWeeklyDayWeeklyNameSpinner.setSelection(0);
		weeklyNumberWeeklyDayWeeklyNameSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (skipDayNameSelect) {
					skipDayNameSelect = false;
					return;
				}
				
				monthlyEveryWeekdayDayRadio.performClick();
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// The arrow icons next to the spinners open them through performClick.
		View weeklyNumberWeeklyDayWeeklyImageView = layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
		weeklyNumberWeeklyDayWeeklyImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				weeklyNumberWeeklyDayNumberWeekdaySpinner.performClick();
			}
		});
		
		View weeklyNumberWeeklyDayWeeklyNameImageView = layout.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
		weeklyNumberWeeklyDayWeeklyNameImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				weeklyNumberWeeklyDayWeeklyNameSpinner.performClick();
			}
		});
		
		// The monthly rule defaults to the day-of-month form.
		monthlyEveryDayNumberDayRadio.setChecked(true);
		monthlyEveryWeekdayDayRadio.setChecked(false);
		
		// Конец ежемесячно
		// Выбор ежегодно
		
		FlowLayout yearlyFlowLayout = (FlowLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
		yearlyFlowLayout.setVerticalOffset(ViewUtils.dpToPx(10, activity));
		
		final RadioButton yearlyRadioDay = (RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
		ViewUtils.applyFont(yearlyRadioDay, activity);
		ViewUtils.applyDefaultStyle(yearlyRadioDay);
		yearlyRadioDay.setTextColor(Color.parseColor("#000000"));
		
		LinearLayout yearlyDayNumberLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
		yearlyDayNumberLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		yearlyDayNumberLayout.setLayoutParams(new LinearLayout.LayoutParams(defaultEmWidth, LayoutParams.WRAP_CONTENT));
		
		final EditText yearlyDayNumberEdit = (EditText)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
		ViewUtils.applyFont(yearlyDayNumberEdit, activity);
		ViewUtils.applyDefaultStyle(yearlyDayNumberEdit);
		yearlyDayNumberEdit.setTextColor(Color.parseColor("#000000"));
		yearlyDayNumberEdit.setText("1");
		
		yearlyDayNumberEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				yearlyRadioDay.performClick();
			}
		});
		
		yearlyDayNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if ((view != null) && view.equals(yearlyDayNumberEdit) && hasFocus) {
					yearlyRadioDay.performClick();
				}
			}
		});
		
		TextView yearlyDayNumberCaptionStart = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
		ViewUtils.applyFont(yearlyDayNumberCaptionStart, activity);
		ViewUtils.applyDefaultStyle(yearlyDayNumberCaptionStart);
		yearlyDayNumberCaptionStart.setTextColor(Color.parseColor("#000000"));
		
		TextView yearlyDayNumberCaptionMiddle = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
		ViewUtils.applyFont(yearlyDayNumberCaptionMiddle, activity);
		ViewUtils.applyDefaultStyle(yearlyDayNumberCaptionMiddle);
		yearlyDayNumberCaptionMiddle.setTextColor(Color.parseColor("#000000"));
		
		final ArrayList<String> yearlyMonthNameList = new ArrayList<String>();
		for (int i = 0; i < monthNames.length; i++) {
			yearlyMonthNameList.add(monthNames[i]);
		}
		
		final StringAdapter yearlyMonthNameAdapter = new StringAdapter(activity, yearlyMonthNameList);
		
		final Spinner yearlyMonthDayMonthNameSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
		yearlyMonthDayMonthNameSpinner.setAdapter(yearlyMonthNameAdapter);
		yearlyMonthDayMonthNameSpinner.setSelection(0);
		// Once the populate callback has been skipped, choosing a month here selects the yearly
		// day-and-month radio.
		yearlyMonthDayMonthNameSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (skipMonthNameSelect) {
					skipMonthNameSelect = false;
					return;
				}
				
				yearlyRadioDay.performClick();
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		View yearlyMonthDayMonthNameImg = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
		yearlyMonthDayMonthNameImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				yearlyMonthDayMonthNameSpinner.performClick();
			}
		});
		
		final RadioButton yearlyRadioWeekday = (RadioButton)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
		ViewUtils.applyFont(yearlyRadioWeekday, activity);
		ViewUtils.applyDefaultStyle(yearlyRadioWeekday);
		yearlyRadioWeekday.setTextColor(Color.parseColor("#000000"));
		
		final Spinner yearlyNumberSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
		// Shares the ordinal adapter with the monthly spinner but keeps its own skip flag, because
		// each spinner fires its own first callback.
		yearlyNumberSpinner.setAdapter(weeklyNumberWeeklyDayNumberWeekdayAdapter);
		yearlyNumberSpinner.setSelection(0);
		yearlyNumberSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (skipYearlyIndexSelect) {
					skipYearlyIndexSelect = false;
					return;
				}
				
				yearlyRadioWeekday.performClick();
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		final Spinner yearlyWeekdaySpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
		yearlyWeekdaySpinner.setAdapter(weeklyNumberWeeklyDayWeeklyNameAdapter);
		yearlyWeekdaySpinner.setSelection(0);
		yearlyWeekdaySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (skipYearlyWeekdaySelect) {
					skipYearlyWeekdaySelect = false;
					return;
				}
				
				yearlyRadioWeekday.performClick();
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		View weeklyNumberSpinnerImageView = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
		weeklyNumberSpinnerImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				yearlyNumberSpinner.performClick();
			}
		});
		
		View weeklySpinnerImageView = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
		weeklySpinnerImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				yearlyWeekdaySpinner.performClick();
			}
		});
		
		TextView yearlyWeekdayNumberCaption = (TextView)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
		ViewUtils.applyFont(yearlyWeekdayNumberCaption, activity);
		ViewUtils.applyDefaultStyle(yearlyWeekdayNumberCaption);
		yearlyWeekdayNumberCaption.setTextColor(Color.parseColor("#000000"));
		
		final Spinner yearlyWeekdayMonthSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
		yearlyWeekdayMonthSpinner.setAdapter(yearlyMonthNameAdapter);
		yearlyWeekdayMonthSpinner.setSelection(0);
		yearlyWeekdayMonthSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (skipYearlyMonthSelect) {
					skipYearlyMonthSelect = false;
					return;
				}
				
				yearlyRadioWeekday.performClick();
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		View yearlyWeekdayMonthNameImg = layout.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
		yearlyWeekdayMonthNameImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				yearlyWeekdayMonthSpinner.performClick();
			}
		});
		
		// The weekday radio is checked only when it is the clicked view; otherwise the day radio
		// is checked.
		View.OnClickListener yearlyRadioClick = new View.OnClickListener() {
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				
				boolean weekday = view.equals(yearlyRadioWeekday);
				
				yearlyRadioWeekday.setChecked(weekday);
				yearlyRadioDay.setChecked(!weekday);
			}
		};
		
		yearlyRadioWeekday.setChecked(false);
		yearlyRadioDay.setChecked(true);
		
		yearlyRadioWeekday.setOnClickListener(yearlyRadioClick);
		yearlyRadioDay.setOnClickListener(yearlyRadioClick);
		
		// Конец ежегодно
		
		final DateSelector dateSelector = new DateSelector();
		
		LinearLayout calendarLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogCalendarLayout);
		// Each change on the one-time calendar stores the chosen day at local midnight in
		// pickedDateMillis. computeReminderSeconds then prefers that value over the selector's
		// own.
		dateSelector.attach(activity, calendarLayout, new DateSelector.DateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day) {       // пользователь выбрал новую дату (year, month, day)
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				pickedDateMillis = cal.getTimeInMillis();
			}
		});
		
		LinearLayout timeEditLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogTimeEditLayout);
		timeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		ViewUtils.applyFont(timeView, activity);
		ViewUtils.applyDefaultStyle(timeView);
		
		final Spinner remindSpinner = (Spinner)layout.findViewById(R.id.markSetReminderDialogRemindSpinner);
		remindSpinner.setAdapter(remindAdapter);
		remindSpinner.setSelection(0);
		// Position 0 is the header and does nothing, so the first callback after setSelection(0)
		// is harmless. Any other position saves at once, bypassing the OK button. Its offset is
		// added to the current time, the result goes to callback as a one-time timestamp with a
		// null reminder, and the dialog closes.
		remindSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				boolean relative = (position > 0);
				if (relative) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					
					// Positions beyond the offset table leave the time at the current moment, with
					// no offset.
					Point offsetPoint = (position <= relativeOffsets.length) ? relativeOffsets[position - 1] : null;
					
					boolean beyondNow = false;
					
					if (offsetPoint != null) {
						// A negative amount marks a whole-day or whole-month step: the absolute
						// value is added, and then the clock is moved to the default start time.
						// Example: position 7, "Завтра", is (DAY_OF_YEAR, -1), so one day is added
						// and the time becomes 08:00 under the default preference. Position 1 is
						// (MINUTE, 5), so five minutes are added and the current hour and minute
						// are kept.
						if (offsetPoint.y < 0) {
							beyondNow = true;
						}
						
						// смещение в соответствии с заданным индексом интервала
						cal.add(offsetPoint.x, Math.abs(offsetPoint.y));
					}
					
					if (beyondNow) {
						cal.set(Calendar.HOUR_OF_DAY, defaultStartHour());
						cal.set(Calendar.MINUTE, defaultStartMinute());
					}
					
					// Seconds and milliseconds are cleared so that the saved time falls on a whole
					// minute.
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					
					int timestampSecs = (int)(cal.getTimeInMillis() / 1000);
					
					resultReported[0] = true;
					if (callback != null) {
						callback.onReminderResult(RESULT_SAVE, timestampSecs, null);
					}
					
					BaseActivity.hideKeyboard(activity, timeView);
					BaseActivity.dismissSafely(dialog);
					dialog = null;
				}
			}
			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// The quick-pick defaults row is shown only when allowDeleting is true.
		LinearLayout defaultValuesLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
		defaultValuesLayout.setVisibility(allowDeleting ? View.VISIBLE : View.GONE);
		
		
		final ImageButton okBtn = (ImageButton)layout.findViewById(R.id.markSetReminderDialogBtnOk);
		// Validates the visible panel and builds the result. For the periodic panel it fills a
		// key/value map for the repeat type, adds the period dates and start time, and serializes
		// the map with ReminderHelper.buildReminder. For the one-time panel it computes epoch
		// seconds and requires a future time. Every failed check shows a toast and returns,
		// leaving the dialog open.
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int timestamp = -1;
				
				HashMap<String, String> map = new HashMap<String, String>();
				
				boolean oneTimePanel = true;
				int reminderType = -1;
				
				
				// The periodic panel is used only when the tab strip is enabled and that panel is
				// visible. Otherwise oneTimePanel stays true and the timestamp is computed below.
				if (periodicTabEnabled && (periodicLayout.getVisibility() == View.VISIBLE)) {
					oneTimePanel = false;
					
					reminderType = repeatSpinner.getSelectedItemPosition();
					switch (reminderType) {
						case 0:         // день
							// Daily rule: "day" holds either a positive day interval or the
							// literal "workday".
							if (dailyEveryNumberRadio.isChecked()) {
								int dayRepeat = readIntOrDefault(dailyEveryNumberEdit, -1);
								if (dayRepeat <= 0) {
									Toast.makeText(activity, "Значение дня повтора должно быть целым положительным числом",
											Toast.LENGTH_LONG).show();
									return;
								}
								
								map.put("day", String.valueOf(dayRepeat));
							} else {
								map.put("day", "workday");
							}
							
							break;
						
						case 1:         // неделя
							// Weekly rule: "week_index" holds a positive week interval, and "days"
							// holds the checked days, each followed by ';', in Monday-to-Sunday
							// order. Example: Monday and Friday give "m;f;". At least one day is
							// required, and all seven collapse to "all;", a form the prefill code
							// recognizes.
							int weekRepeat = readIntOrDefault(weeklyEveryNumberEdit, -1);
							if (weekRepeat <= 0) {
								Toast.makeText(activity, "Значение недели повтора должно быть целым положительным числом",
										Toast.LENGTH_LONG).show();
								return;
							}
							
							map.put("week_index", String.valueOf(weekRepeat));
							
							StringBuilder weekDays = new StringBuilder();
							int checkCount = 0;
							
							if (weeklyMondayCheckBox.isChecked()) {
								weekDays.append("m;");
								checkCount++;
							}
							
							if (weeklyTuesdayCheckBox.isChecked()) {
								weekDays.append("tu;");
								checkCount++;
							}
							
							if (weeklyWednesdayCheckBox.isChecked()) {
								weekDays.append("w;");
								checkCount++;
							}
							
							if (weeklyThursdayCheckBox.isChecked()) {
								weekDays.append("th;");
								checkCount++;
							}
							
							if (weeklyFridayCheckBox.isChecked()) {
								weekDays.append("f;");
								checkCount++;
							}
							
							if (weeklySaturdayCheckBox.isChecked()) {
								weekDays.append("sa;");
								checkCount++;
							}
							
							if (weeklySundayCheckBox.isChecked()) {
								weekDays.append("su;");
								checkCount++;
							}
							
							if (checkCount == 0) {
								Toast.makeText(activity, "Выберите хотя бы один день недели",
										Toast.LENGTH_LONG).show();
								return;
							}
							
							if (checkCount == 7) {
								weekDays.setLength(0);
								weekDays.append("all;");
							}
							
							map.put("days", weekDays.toString());
							
							break;
						
						case 2:         // месяц
							int monthDay, monthNumber;
							String weekDay;
							
							// Monthly day form: "month_day_index" is 1..31 and "month_index" is a
							// positive month interval. The weekday form stores "weekday_index" as
							// the ordinal spinner position 0..4, "weekday" as the code for the
							// weekdayNames position, and again the interval in "month_index".
							if (monthlyEveryDayNumberDayRadio.isChecked()) {
								monthDay = readIntOrDefault(weeklyEveryNumberDayNumberEdit, -1);
								if ((monthDay <= 0) || (monthDay > 31)) {
									Toast.makeText(activity, "День месяца может быть от 1 до 31", Toast.LENGTH_LONG).show();
									return;
								}
								
								monthNumber = readIntOrDefault(weeklyEveryNumberDayNumberMonthNumberEdit, -1);
								if (monthNumber <= 0) {
									Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								
								map.put("month_day_index", String.valueOf(monthDay));
								map.put("month_index", String.valueOf(monthNumber));
							} else {
								monthNumber = readIntOrDefault(weeklyEveryNumberWeekdayNumberMonthNumberEdit, -1);
								if (monthNumber <= 0) {
									Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								
								int weekNumber = weeklyNumberWeeklyDayNumberWeekdaySpinner.getSelectedItemPosition();
								
								int weeklyNum = weeklyNumberWeeklyDayWeeklyNameSpinner.getSelectedItemPosition();
								// Positions follow weekdayNames: 0 to 2 give everyday, workday and
								// weekend, and 3 to 9 give Monday to Sunday. Any other value, such
								// as -1 when nothing is selected, writes an empty code.
								switch (weeklyNum) {
									case 3:
										weekDay = "m";
										break;
									case 4:
										weekDay = "tu";
										break;
									case 5:
										weekDay = "w";
										break;
									case 6:
										weekDay = "th";
										break;
									case 7:
										weekDay = "f";
										break;
									case 8:
										weekDay = "sa";
										break;
									case 9:
										weekDay = "su";
										break;
									case 0:
										weekDay = "everyday";
										break;
									case 1:
										weekDay = "workday";
										break;
									case 2:
										weekDay = "weekend";
										break;
									default:
										weekDay = "";
										break;
								}
								
								map.put("weekday", weekDay);
								map.put("weekday_index", String.valueOf(weekNumber));
								map.put("month_index", String.valueOf(monthNumber));
							}
							
							break;
						
						case 3:         // год
							// Yearly day form: "month_day" holds the day and "month_index" the
							// 0-based month from the spinner. The upper bound is the month's
							// length from ReminderHelper.daysInMonth (29 for February).
							if (yearlyRadioDay.isChecked()) {
								monthDay = readIntOrDefault(yearlyDayNumberEdit, -1);
								if (monthDay <= 0) {
									Toast.makeText(activity, "Дата должна быть положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								
								monthNumber = yearlyMonthDayMonthNameSpinner.getSelectedItemPosition();
								
								int days = ReminderHelper.daysInMonth[monthNumber];
								if (monthDay > days) {
									Toast.makeText(activity, String.format("В выбранном месяце не бывает больше %d дней", days), Toast.LENGTH_LONG).show();
									return;
								}
								
								map.put("month_day", String.valueOf(monthDay));
								map.put("month_index", String.valueOf(monthNumber));
							} else {
								// Yearly weekday form: it stores the month position, the ordinal
								// position and the weekday code, using the same mapping as the
								// monthly rule.
								monthNumber = yearlyWeekdayMonthSpinner.getSelectedItemPosition();
								
								map.put("month_index", String.valueOf(monthNumber));
								
								int weekNumber = yearlyNumberSpinner.getSelectedItemPosition();
								map.put("weekday_index", String.valueOf(weekNumber));
								
								int weekdayNum = yearlyWeekdaySpinner.getSelectedItemPosition();
								switch (weekdayNum) {
									case 3:
										weekDay = "m";
										break;
									case 4:
										weekDay = "tu";
										break;
									case 5:
										weekDay = "w";
										break;
									case 6:
										weekDay = "th";
										break;
									case 7:
										weekDay = "f";
										break;
									case 8:
										weekDay = "sa";
										break;
									case 9:
										weekDay = "su";
										break;
									case 0:
										weekDay = "everyday";
										break;
									case 1:
										weekDay = "workday";
										break;
									case 2:
										weekDay = "weekend";
										break;
									default:
										weekDay = "";
										break;
								}
								
								map.put("weekday", weekDay);
							}
							
							break;
						
						default:
							break;
					}
				}
				
				// The one-time time is compared against the current second, and a time at or
				// before that second is refused.
				if (oneTimePanel) {
					timestamp = computeReminderSeconds(dateSelector, timeView);
					
					int nowSeconds = (int)(System.currentTimeMillis() / 1000);
					if (nowSeconds >= timestamp) {
						Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				String reminderStr = null;
				
				// The periodic hh:mm text is parsed and converted to an offset from the start of a
				// day, then added to the start date and, if one is set, to the end date. Example:
				// "09:30" gives (9 * 60 + 30) * 60 * 1000 = 34,200,000 ms. The start moment must
				// be in the future. An end moment must not be earlier than the start and must be
				// later than the current time.
				if (!oneTimePanel) {
					String timeStr = "";
					try {
						timeStr = periodicTimeView.getText().toString();
					} catch (Exception ignored) {
					
					}
					
					final Point periodicStartTime = parseTime(timeStr);
					
					if (periodicStartTime.x < 0) {
						Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG).show();
						return;
					}
					if (periodicStartTime.y < 0) {
						Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG).show();
						return;
					}
					
					long periodicStartTimeOffset = (((long)periodicStartTime.x * 60L) + (long)periodicStartTime.y) * 60L * 1000L;
					
					long periodicStartMillis = periodStartMillis + periodicStartTimeOffset;
					
					long now = System.currentTimeMillis();
					
					if (periodicStartMillis <= now) {
						Toast.makeText(activity, "Момент начала периодических напоминаний должен быть в будущем", Toast.LENGTH_LONG).show();
						return;
					}
					
					long periodicEndMillis = 0;
					if (datesEndCheckBox.isChecked() && (periodEndMillis > 0)) {
						periodicEndMillis = periodEndMillis + periodicStartTimeOffset;
					}
					
					if (periodicEndMillis > 0) {
						if (periodicEndMillis < periodicStartMillis) {
							Toast.makeText(activity, "Момент окончания периодических напоминаний не может быть раньше момента их начала", Toast.LENGTH_LONG).show();
							return;
						}
						
						if (periodicEndMillis <= System.currentTimeMillis()) {
							Toast.makeText(activity, "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать", Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					// The stored dates are the bare date values without the time offset; the time
					// travels separately as hours_start and minutes_start.
					map.put("date_begin", String.valueOf(periodStartMillis));
					if (periodicEndMillis > 0) {
						map.put("date_end", String.valueOf(periodEndMillis));
					}
					
					map.put("hours_start", String.valueOf(periodicStartTime.x));
					map.put("minutes_start", String.valueOf(periodicStartTime.y));
					
					// A null result from buildReminder is reported as invalid input.
					reminderStr = ReminderHelper.buildReminder(reminderType, map);
					if (reminderStr == null) {
						Toast.makeText(activity, "Ошибка во входных данных", Toast.LENGTH_LONG).show();
						return;
					}
					
					// When an end date is set, ReminderHelper.lastOccurrence, computed from the
					// start date, must not lie after the end moment.
					if (periodicEndMillis > 0) {
						long lastMillis = ReminderHelper.lastOccurrence(reminderStr, periodStartMillis);
						if (lastMillis > periodicEndMillis) {
							Toast.makeText(activity, "Момент завершения периодических напоминаний не может быть раньше первого напоминания", Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				
				// For a periodic save timestamp is still -1, and for a one-time save reminderStr
				// is null.
				resultReported[0] = true;
				if (callback != null) {
					callback.onReminderResult(RESULT_SAVE, timestamp, reminderStr);
				}
				
				BaseActivity.hideKeyboard(activity, timeView);
				BaseActivity.hideKeyboard(activity, periodicTimeView);
				BaseActivity.dismissSafely(dialog);
				dialog = null;
			}
		});
		
		ImageButton delBtn = (ImageButton)layout.findViewById(R.id.markSetReminderDialogBtnDelete);
		// Delete reports code 1 with no data, hides the keyboard for both time fields, and closes
		// the dialog.
		delBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				resultReported[0] = true;
				if (callback != null) {
					callback.onReminderResult(RESULT_DELETE, 0, null);
				}
				
				BaseActivity.hideKeyboard(activity, timeView);
				BaseActivity.hideKeyboard(activity, periodicTimeView);
				BaseActivity.dismissSafely(dialog);
				dialog = null;
			}
		});
		
		ImageButton cancelBtn = (ImageButton)layout.findViewById(R.id.markSetReminderDialogBtnCancel);
		
		// Shared by the cancel button and the close button in the caption. It reports code 2 and
		// closes the dialog.
		View.OnClickListener onCancelBtn = new View.OnClickListener() {
			public void onClick(View view) {
				resultReported[0] = true;
				if (callback != null) {
					callback.onReminderResult(RESULT_CANCEL, 0, null);
				}
				
				BaseActivity.hideKeyboard(activity, timeView);
				BaseActivity.dismissSafely(dialog);
				dialog = null;
			}
		};
		
		cancelBtn.setOnClickListener(onCancelBtn);
		
		ImageButton captionCloseBtn = (ImageButton)layout.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
		captionCloseBtn.setOnClickListener(onCancelBtn);
		
		// The one-time date and time are filled in before the text watcher is attached, so the
		// initial hh:mm text is never checked by it.
		showTimestamp(dateSelector, timeView, timestampSecs);
		
		// проверка ввода времени hh:mm; некорректный ввод откатывается
		timeView.addTextChangedListener(new TextWatcher() {
			// Hold the text before the pending change, the text after it, and the range to
			// reselect if the change is undone. ignoreChange makes the watcher skip the callbacks
			// caused by its own setText.
			private String previousValue = "";
			private String value = "";
			private int selectionStart = -1;
			private int selectionEnd = -1;
			
			private boolean ignoreChange = false;
			
			// Records the old text and the affected range. For a deletion not at position 0, the
			// start is moved one place to the right. Example: deleting the colon of "12:30" (start
			// 2, count 1) records the range 3..3, so an undone deletion leaves the caret just
			// after the restored colon.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!ignoreChange) {
					previousValue = s.toString();
					selectionStart = start;
					selectionEnd = start + count;
					
					if ((after == 0) && (start != 0)) {
						selectionStart++;
					}
				}
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				value = s.toString();
			}
			
			// Rejects text that is longer than five characters, has no colon or starts with one,
			// has more than two characters on either side of the colon, has hours above 24, or has
			// minutes above 59. Empty hour or minute parts pass, so "12:" is accepted while
			// typing. Example: "9:5" passes, while "25:00" is replaced by the previous text.
			public void afterTextChanged(Editable timeString) {
				if (ignoreChange) {
					ignoreChange = false;
					return;
				}
				
				int len = value.length();
				boolean incorrect = len > 5;
				
				int colonPos = value.indexOf(":");
				if (!incorrect) {
					incorrect = (colonPos <= 0);
				}
				
				String validateStr = "";
				
				if (!incorrect) {
					incorrect |= (colonPos > 2);
					incorrect |= ((len - colonPos) > 3);
				}
				
				if (!incorrect) {
					String hoursStr = value.substring(0, colonPos);
					validateStr = value.substring(colonPos + 1, len);
					
					if (hoursStr.length() != 0) {
						int hoursVal = StringUtils.parseIntOr(hoursStr, -1);
						
						incorrect |= (hoursVal < 0);
						incorrect |= (hoursVal > 24);
					}
				}
				
				if (!incorrect) {
					if (validateStr.length() != 0) {
						int minutesVal = StringUtils.parseIntOr(validateStr, -1);
						
						incorrect |= (minutesVal < 0);
						incorrect |= (minutesVal > 59);
					}
				}
				
				// Rollback: setText fires the watcher again, so ignoreChange is set first, and the
				// nested afterTextChanged clears it and returns. The saved range is restored only
				// when both ends fit inside the old text.
				if (incorrect) {
					ignoreChange = true;
					
					timeView.setText(previousValue);
					
					int strLen = (previousValue != null) ? previousValue.length() : -1;
					
					if ((selectionStart >= 0) && (selectionStart <= strLen)) {
						if ((selectionEnd >= 0) && (selectionEnd <= strLen)) {
							timeView.setSelection(selectionStart, selectionEnd);
						}
					}
					
					ignoreChange = false;
				}
			}
		});
		
		HashMap<String, String> reminderMap = null;
		
		// Periodic presets are applied only when the tab strip is shown. The yearly rule, the
		// periodic time and the period dates come from today and the preferences, and then
		// anything the reminder string supplies overrides them.
		if (periodicTabEnabled) {
			int curWeekday = datesDefault.get(Calendar.DAY_OF_WEEK);
			int weekOfMonth = datesDefault.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			
			// позиция текущего дня недели в списке weekdayNames
			int dayNumber = curWeekday;
			
			// Converts the Calendar weekday to its weekdayNames position. Example:
			// Calendar.WEDNESDAY becomes 5 and Calendar.SUNDAY becomes 9.
			switch (curWeekday) {
				case Calendar.MONDAY:
					dayNumber = 3;
					break;
				
				case Calendar.TUESDAY:
					dayNumber = 4;
					break;
				
				case Calendar.WEDNESDAY:
					dayNumber = 5;
					break;
				
				case Calendar.THURSDAY:
					dayNumber = 6;
					break;
				
				case Calendar.FRIDAY:
					dayNumber = 7;
					break;
				
				case Calendar.SATURDAY:
					dayNumber = 8;
					break;
				
				case Calendar.SUNDAY:
					dayNumber = 9;
					break;
				
				default:
					break;
			}
			
			// год
			int curDay = datesDefault.get(Calendar.DAY_OF_MONTH);
			int curMonth = datesDefault.get(Calendar.MONTH);
			
			yearlyRadioDay.setChecked(true);
			yearlyRadioWeekday.setChecked(false);
			
			yearlyDayNumberEdit.setText(String.valueOf(curDay));
			yearlyMonthDayMonthNameSpinner.setSelection(curMonth);
			// DAY_OF_WEEK_IN_MONTH counts occurrences of the weekday from 1. It is shifted to a
			// spinner position and clamped to 0..4, so a fifth occurrence lands on the last entry.
			yearlyNumberSpinner.setSelection(Math.max(0, Math.min(weekOfMonth - 1, weekIndexNames.length - 1)));
			yearlyWeekdaySpinner.setSelection(dayNumber);
			yearlyWeekdayMonthSpinner.setSelection(curMonth);
			
			periodicTimeView.setText(String.format("%02d:%02d", defaultStartHour(), defaultStartMinute()));
			
			// The period defaults to starting today with no end. Both date texts show today even
			// though the end date stays unset.
			periodStartMillis = datesDefaultMillis;
			periodEndMillis = 0;
			
			SimpleDateFormat fmt = new SimpleDateFormat("EEE dd.MM.yyyy");
			String datesString = fmt.format(datesDefaultMillis);
			
			datesStartValue.setText(datesString);
			datesEndValue.setText(datesString);
			
			// The keys read here mirror those the OK handler writes, and type values 0 to 3 match
			// the repeat spinner positions. Each branch changes widgets only when its fields pass
			// their checks; otherwise the defaults set above remain.
			reminderMap = ReminderHelper.parseReminder(reminder);
			
			// разобрать строку напоминания и заполнить по ней вид диалога
			if ((reminderMap != null) && (reminderMap.size() > 0)) {
				int type = StringUtils.parseIntOr(reminderMap.get("type"), -1);
				
				if (ReminderHelper.isValidType(type)) {
					switch (type) {
						case 0: {
							String dayStr = reminderMap.get("day");
							if (dayStr != null) {
								if (dayStr.equals("workday")) {
									repeatSpinner.setSelection(0);
									dailyWorkingDayRadio.setChecked(true);
									dailyEveryNumberRadio.setChecked(false);
								} else {
									int day = StringUtils.parseIntOr(dayStr, -1);
									if (day > 0) {
										repeatSpinner.setSelection(0);
										dailyWorkingDayRadio.setChecked(false);
										dailyEveryNumberRadio.setChecked(true);
										dailyEveryNumberEdit.setText(dayStr);
									}
								}
							}
						}
						
						break;
						
						case 1: {
							String weekStr = reminderMap.get("week_index");
							if (weekStr != null) {
								int weekCheck = StringUtils.parseIntOr(weekStr, -1);
								if (weekCheck > 0) {
									String weekdaysStr = reminderMap.get("days");
									if (weekdaysStr != null) {
										boolean monday = false;
										boolean tuesday = false;
										boolean wednesday = false;
										boolean thursday = false;
										boolean friday = false;
										boolean saturday = false;
										boolean sunday = false;
										
										// "all;" is the collapsed form written when all seven days
										// are checked. Any other value is split on ';' and each
										// day code is matched individually.
										if (weekdaysStr.equals("all;")) {
											monday = true;
											tuesday = true;
											wednesday = true;
											thursday = true;
											friday = true;
											saturday = true;
											sunday = true;
										} else {
											String[] weekdays = weekdaysStr.split(";");
											
											if ((weekdays != null) && (weekdays.length > 0)) {
												ArrayList<String> weekdaysList = new ArrayList<String>(Arrays.asList(weekdays));
												
												monday = weekdaysList.contains("m");
												tuesday = weekdaysList.contains("tu");
												wednesday = weekdaysList.contains("w");
												thursday = weekdaysList.contains("th");
												friday = weekdaysList.contains("f");
												saturday = weekdaysList.contains("sa");
												sunday = weekdaysList.contains("su");
											}
										}
										
										int count = 0;
										
										if (monday) {
											count++;
										}
										
										if (tuesday) {
											count++;
										}
										
										if (wednesday) {
											count++;
										}
										
										if (thursday) {
											count++;
										}
										
										if (friday) {
											count++;
										}
										
										if (saturday) {
											count++;
										}
										
										if (sunday) {
											count++;
										}
										
										// The weekly rule is applied only when at least one day
										// code was recognized.
										if (count > 0) {
											repeatSpinner.setSelection(1);
											
											weeklyEveryNumberEdit.setText(weekStr);
											
											weeklyMondayCheckBox.setChecked(monday);
											weeklyTuesdayCheckBox.setChecked(tuesday);
											weeklyWednesdayCheckBox.setChecked(wednesday);
											weeklyThursdayCheckBox.setChecked(thursday);
											weeklyFridayCheckBox.setChecked(friday);
											weeklySaturdayCheckBox.setChecked(saturday);
											weeklySundayCheckBox.setChecked(sunday);
										}
									}
								}
							}
						}
						
						break;
						
						case 2: {
							int month = StringUtils.parseIntOr(reminderMap.get("month_index"), -1);
							if (month > 0) {
								int day = StringUtils.parseIntOr(reminderMap.get("month_day_index"), -1);
								
								if ((day > 0) && (day <= 31)) {
									repeatSpinner.setSelection(2);
									monthlyEveryDayNumberDayRadio.setChecked(true);
									monthlyEveryWeekdayDayRadio.setChecked(false);
									
									weeklyEveryNumberDayNumberEdit.setText(String.valueOf(day));
									weeklyEveryNumberDayNumberMonthNumberEdit.setText(String.valueOf(month));
								} else {
									int weekDayIndex = StringUtils.parseIntOr(reminderMap.get("weekday_index"), -1);
									// The weekday form is used only when the day of month is
									// missing or out of range and the ordinal fits the five
									// spinner positions.
									if ((weekDayIndex >= 0) && (weekDayIndex <= 4)) {
										int weekDay = ReminderHelper.weekdayIndex(reminderMap.get("weekday"));
										
										if (weekDay >= 0) {
											repeatSpinner.setSelection(2);
											monthlyEveryDayNumberDayRadio.setChecked(false);
											monthlyEveryWeekdayDayRadio.setChecked(true);
											
											weeklyEveryNumberWeekdayNumberMonthNumberEdit.setText(String.valueOf(month));
											
											weeklyNumberWeeklyDayNumberWeekdaySpinner.setSelection(weekDayIndex);
											weeklyNumberWeeklyDayWeeklyNameSpinner.setSelection(weekDay);
										}
									}
								}
							}
						}
						
						break;
						
						case 3: {
							int month = StringUtils.parseIntOr(reminderMap.get("month_index"), -1);
							// Yearly months are 0-based (0..11), and the day is checked against
							// ReminderHelper.daysInMonth for that month before the day form is
							// applied.
							if ((month >= 0) && (month <= 11)) {
								int day = StringUtils.parseIntOr(reminderMap.get("month_day"), -1);
								
								if ((day >= 1) && (day <= 31)) {
									if (day <= ReminderHelper.daysInMonth[month]) {
										repeatSpinner.setSelection(3);
										yearlyRadioDay.setChecked(true);
										yearlyRadioWeekday.setChecked(false);
										
										yearlyDayNumberEdit.setText(String.valueOf(day));
										yearlyMonthDayMonthNameSpinner.setSelection(month);
									}
								} else {
									int weekDayIndex = StringUtils.parseIntOr(reminderMap.get("weekday_index"), -1);
									if ((weekDayIndex >= 0) && (weekDayIndex <= 4)) {
										int weekDay = ReminderHelper.weekdayIndex(reminderMap.get("weekday"));
										
										if (weekDay >= 0) {
											repeatSpinner.setSelection(3);
											yearlyRadioDay.setChecked(false);
											yearlyRadioWeekday.setChecked(true);
											
											yearlyNumberSpinner.setSelection(weekDayIndex);
											yearlyWeekdaySpinner.setSelection(weekDay);
											yearlyWeekdayMonthSpinner.setSelection(month);
										}
									}
								}
							}
						}
						
						break;
						
						default:
							break;
					}
				}
				
				// The start time and dates are applied whenever the map is non-empty, even when
				// the type was not recognized. Out-of-range hours or minutes fall back to the
				// preferences.
				int startHour = StringUtils.parseIntOr(reminderMap.get("hours_start"), -1);
				int defaultHour = defaultStartHour();
				if ((startHour < 0) || (startHour >= 24)) {
					startHour = defaultHour;
				}
				
				int startMinute = StringUtils.parseIntOr(reminderMap.get("minutes_start"), -1);
				int defaultMinute = defaultStartMinute();
				if ((startMinute < 0) || (startMinute >= 60)) {
					startMinute = defaultMinute;
				}
				
				periodicTimeView.setText(String.format("%02d:%02d", startHour, startMinute));
				
				// Stored dates replace the defaults only when they are positive. The end-date
				// checkbox is set to reflect whether an end date was read.
				long startMillis = StringUtils.parseLong(reminderMap.get("date_begin"), 0);
				if (startMillis > 0) {
					periodStartMillis = startMillis;
					datesStartValue.setText(fmt.format(startMillis));
				}
				
				long endMillis = StringUtils.parseLong(reminderMap.get("date_end"), 0);
				if (endMillis > 0) {
					periodEndMillis = endMillis;
					datesEndValue.setText(fmt.format(endMillis));
				}
				
				datesEndCheckBox.setChecked(endMillis > 0);
				datesEndValue.setEnabled(endMillis > 0);
				endImgView.setEnabled(endMillis > 0);
			}
		}
		
		// The delete button and its spacer are shown when an existing one-time timestamp is being
		// edited, or when shouldShowDelete accepts the parsed map. That map is null whenever the
		// periodic tab is disabled.
		boolean showBtnDelete = (timestampSecs > 0) || ReminderHelper.shouldShowDelete(reminderMap);
		
		delBtn.setVisibility(showBtnDelete ? View.VISIBLE : View.GONE);
		
		LinearLayout delBtnDummyLayout = (LinearLayout)layout.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
		if (delBtnDummyLayout != null) {
			delBtnDummyLayout.setVisibility(showBtnDelete ? View.VISIBLE : View.GONE);
		}
		
		// An existing periodic reminder without a one-time timestamp opens directly on the
		// periodic tab; otherwise the one-time panel chosen during setup stays visible.
		if ((timestampSecs <= 0) && showBtnDelete) {
			oneTimeTabLayout.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
			periodicTabLayout.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
			
			oneTimeLayout.setVisibility(View.GONE);
			periodicLayout.setVisibility(View.VISIBLE);
		}
		
		final EditText dismissView = timeView;
		// Runs on each dismissal of the dialog and reports code 2, unless a result was already
		// sent by a button or a quick pick.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if ((callback != null) && !resultReported[0]) {
					callback.onReminderResult(RESULT_CANCEL, 0, null);
				}
				
				BaseActivity.hideKeyboard(activity, dismissView);
			}
		});
		
		// прозрачный фон окна диалога
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		dialog.show();
	}
	
	/**
	 * Shortcut with no title and the title icon shown. Its allowDeleting argument is passed as
	 * periodicTabEnabled, while the dialog's own allowDeleting is always true, so the quick-pick
	 * defaults row is always visible.
	 */
	public static void showReminderDialogSimple(BaseActivity activity, int timestampSecs, String reminder,
												boolean allowDeleting, ReminderCallback callback) {
		showReminderDialog(activity, timestampSecs, reminder, callback, true, null, true, allowDeleting);
	}
}
