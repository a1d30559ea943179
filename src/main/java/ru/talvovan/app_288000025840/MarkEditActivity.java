/*
 * Runs the screen that edits one mark. onCreate reads the mark's fields from a bundle, finds the
 * views of the layout and hands both, plus listeners for global search, date picks, closing, going
 * back and reporting the saved id, to a MarkRepresentationController. Most lifecycle, menu,
 * keyboard and message callbacks then forward to that controller, logging a warning or falling
 * back to BaseActivity when it is null. The activity's own copies of the mark fields are read here
 * only by saveState and the log-string methods, while the controller gets final snapshots of them
 * at construction.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.InternalLinks;
import element.MarkRepresentationController;

import functions.PointSupplier;

import core.AppLog;

import model.Element;

import util.StringUtils;

import java.util.ArrayList;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025840.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Created in onCreate and null before that, which is why every forwarding method checks it and
	 * logs a warning instead of failing.
	 */
	private MarkRepresentationController representationController;
	/**
	 * -1 means no mark id was supplied; onCreate resets it and then reads it from
	 * "mark_increment_id", and it also feeds the log tag.
	 */
	private int markIncrementId = -1;
	private int markSerId = -1;
	private int markNumId = -1;
	/**
	 * Element id and type travel as one string: onCreate splits it with Element.parseElementId and
	 * saveState joins it again with Element.formatElementId.
	 */
	private int markElementId = -1;
	private int markElementType = -1;
	private int markFolderId = -1;
	private int markFlag = 0;
	private int markReminder = 0;
	/**
	 * Stays null only when onCreate finds no bundle; with a bundle it becomes the stored string or
	 * "", and saveState writes null as "".
	 */
	private String markPeriodicReminder = null;
	/**
	 * Read from "mark_date_modify" with default 0; unlike the fields above, onCreate does not
	 * reset it before reading.
	 */
	private int markDateModify = 0;
	private String markText = "";
	
    /**
     * Builds the log tag, e.g. incrementId 42 gives "mark=42", and -1 gives "mark=-1" when no id
     * was supplied.
     */
    public static String formatMarkTag(int incrementId) {
    	return String.format("mark=%d", incrementId);
    }
    
    @Override
    public String getLogParams() {
    	return MarkEditActivity.formatMarkTag(markIncrementId);
    }

	/**
	 * Builds the header once and shows it in the bar: old views are removed before the new
	 * layout is added, so repeated calls do not stack bars.
	 */
	@Override
	public void invalidateActionBar() {
		// The base class runs first; the header below is built only while the custom bar is still
		// disabled.
		super.invalidateActionBar();
        if (!isCustomActionBarEnabled()) {
        	if (actionBarView != null && actionBarContainer != null && actionBarContent != null) {
        		// Hides the default bar view so only the inflated header is shown in the
        		// container.
        		actionBarView.setVisibility(View.GONE);
            	actionBarContainer.removeAllViews();
            	LayoutInflater inflater = getInflater(this);
            	// инициализация интерфейса
        		View defaultActionBarView = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
        		LinearLayout appBarUserClickableLayout = (LinearLayout) defaultActionBarView.findViewById(R.id.AppBarUserClickableLayout);
        		LinearLayout appBarUserLeftLayout = (LinearLayout) defaultActionBarView.findViewById(R.id.AppBarUserLeftLayout);
        		LinearLayout appBarUserRightLayout = (LinearLayout) defaultActionBarView.findViewById(R.id.AppBarUserRightLayout);
                ImageButton appBarBackBtn = (ImageButton) defaultActionBarView.findViewById(R.id.AppBarBackBtn);
                // The back button, typing animation and the side layouts are hidden, and the
                // clickable areas get null listeners, so the header shows only title and subtitle
                // text.
                appBarBackBtn.setVisibility(View.GONE);
                ImageView appBarUserPhoto = (ImageView) defaultActionBarView.findViewById(R.id.AppBarUserPhoto);
                ImageView appBarUserStatus = (ImageView) defaultActionBarView.findViewById(R.id.AppBarUserStatus);
                ImageView appBarUserAlarmAnimation = (ImageView) defaultActionBarView.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView appBarUserTypingAnimation = (ImageView) defaultActionBarView.findViewById(R.id.AppBarUserTypingAnimation);
                appBarUserTypingAnimation.setVisibility(View.GONE);
                TextView appBarUserName = (TextView) defaultActionBarView.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTextStyle(appBarUserName, this);
                ViewUtils.applyStyle(appBarUserName, InternalLinks.getActionBarTitleStyle());
                appBarUserName.setTypeface(appBarUserName.getTypeface(), Typeface.BOLD);
                appBarUserName.setOnClickListener(null);
                TextView appBarUserExStatus = (TextView) defaultActionBarView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTextStyle(appBarUserExStatus, this);
                ViewUtils.applyStyle(appBarUserExStatus, InternalLinks.getActionBarSubtitleStyle());
                
                // Five dp of horizontal padding, converted to pixels for the current display; left
                // is reused for the container's left padding below.
                int left = ViewUtils.dpToPx(5.0f, this);
                int right = ViewUtils.dpToPx(5.0f, this);
                actionBarContent.setPadding(left, 0, right, 0);
                
                // These three views are null-checked, unlike the other lookups in this header, so
                // a layout without them still builds.
                if (appBarUserClickableLayout != null) {
                	appBarUserClickableLayout.setOnClickListener(null);
                }
                if (appBarUserLeftLayout != null) {
                	appBarUserLeftLayout.setVisibility(View.GONE);
                }
                if (appBarUserRightLayout != null) {
                	appBarUserRightLayout.setVisibility(View.GONE);
                }
                actionBarContainer.addView(defaultActionBarView);
                actionBarContainer.setVisibility(View.VISIBLE);
                
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(left, 0, 0, 0);
                
            	// The controller keeps the title and subtitle views and fills them itself on
            	// refreshActionBar.
            	if (representationController != null) {
                	representationController.setActionBarTextViews(appBarUserName, appBarUserExStatus);
                	representationController.setActionBarActive(true);
                    representationController.refreshActionBar();
            	} else {
            		AppLog.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
            	}
        	}
        	setActionBarVisible(true);
        	setCustomActionBarEnabled(true);
		}
        // Runs on every call, not only after the first build, so later calls just refresh the
        // title text.
        if (representationController != null) {
        	representationController.refreshActionBar();
    	} else {
    		AppLog.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
    	}

        // Forces the container to measure and draw again after its children or padding changed.
        if (actionBarContainer != null) {
        	actionBarContainer.requestLayout();
        	actionBarContainer.invalidate();
        }
	}

	/**
	 * Calls BaseActivity's back handling directly, bypassing this class's onBackPressed override
	 * that forwards to the controller; the BackListener built in onCreate uses it so the
	 * controller can trigger the platform back action.
	 */
	public void handleBackPress() {
		super.onBackPressed();
	}

	/**
	 * An option that is not visible is never enabled; of visible ones, 10023 is enabled only while
	 * 10022 is hidden, e.g. with both visible 10022 is enabled and 10023 is not; ids outside
	 * 10022-10025 give false.
	 */
	public boolean isMenuItemEnabled(int id) {
		if (!isOptionVisible(id)) {
			return false;
		}
		switch (id) {
			case 10022:
			    return true;
			case 10023:
			    return !isOptionVisible(10022);
			case 10024:
			case 10025:
				return true;
		}
		return false;
	}

	/**
	 * Paired with isAlternateOptionHidden: when both 10022 and 10023 are visible, 10022 gets the
	 * alternate-visible flag and 10023 the hidden flag.
	 */
	public boolean isAlternateOptionVisible(int id) {
		if (id == 10022) {
			return isOptionVisible(10023);
		}
		return false;
	}

	/**
	 * Returns "" when no controller exists, so callers always get a non-null string from this
	 * path.
	 */
	@Override
	public String getImageInfo(AppLog.ElementId elementId) {
		if (representationController != null) {
			return representationController.getInfoForId(elementId);
		}
		AppLog.warn("markRepresentationController", "getInfoForRVSID");
		return "";
	}

	/**
	 * No option of this screen is forced, so the tick icon in createOption is never used for
	 * them.
	 */
	public boolean isOptionForced(int id) {
        return false;
	}
	
	/**
	 * Passes the keyboard height through to the controller; without a controller the event is only
	 * logged.
	 */
	public void onKeyboardHide(int keyboardHeight) {
		if (representationController != null) {
    		representationController.onKeyboardHide(keyboardHeight);
    	} else {
    		AppLog.warn("markRepresentationController", "beforeKeyboardHide");
    	}
	}
	
	public boolean isAlternateOptionHidden(int id) {
		if (id == 10023) {
			return isOptionVisible(10022);
		}
		return false;
	}

	public void onKeyboardShow(int keyboardHeight) {
		if (representationController != null) {
    		representationController.onKeyboardShow(keyboardHeight);
    	} else {
    		AppLog.warn("markRepresentationController", "beforeKeyboardShow");
    	}
	}

	/**
	 * Prefers the controller's own posting; without a controller the runnable goes to the activity
	 * handler and the result is Handler.post's, false when it could not be queued.
	 */
	public boolean postRunnable(Runnable fragRunnable) {
		if (representationController != null) {
			return representationController.postRunnable(fragRunnable);
		}
		return getHandler().post(fragRunnable);
	}

	/**
	 * A non-null caption from the controller wins; otherwise, or with no controller, the base
	 * class supplies the caption.
	 */
	@Override
    public String getOptionCaption(int id) {    
		String caption = null;
		if (representationController != null) {
			caption = representationController.getOptionCaption(id);
			if (caption != null) {
				return caption;
			}
		} else {
			AppLog.warn("markRepresentationController", "getOptionCaptionById");
		}
		return super.getOptionCaption(id);
    }

    @Override
    public boolean handleMessage(Message msg) {
    	// BaseActivity gets the first chance at every message; the controller only sees messages
    	// the base did not consume.
    	if (super.handleMessage(msg)) {
    		return true;
    	}
    	// обработка сообщений
    	boolean result = false;
    	// With no controller, unhandled messages return false.
    	if (representationController != null) {
    		result = representationController.handleMessage(msg);
    	} else {
    		AppLog.warn("markRepresentationController", "handleMessage");
    	}
        return result;
    }

	@Override
	public boolean isOptionVisible(int id) {
		// Visibility is the OR of controller and base: the base is asked only when the controller
		// says false, or when there is no controller.
		boolean result = false;
		if (representationController != null) {
			result = representationController.isOptionVisible(id);
			if (!result) {
				result = super.isOptionVisible(id);
			}
		} else {
    		AppLog.warn("markRepresentationController", "isOptionVisible");
    		result = super.isOptionVisible(id);
    	}
		return result;
	}

	@Override
	public void addOptionIds(ArrayList<Integer> menuItems) {
		// A null list is ignored; otherwise the four options are appended in the order 10022,
		// 10023, 10024, 10025.
		if (menuItems == null) {
    		return;
    	}
		menuItems.add(10022);
		menuItems.add(10023);
		menuItems.add(10024);
		menuItems.add(10025);
	}

	@Override
    public BaseActivity.OptionItem createOption(int id) {
        switch (id) {
	        case 10024:
        	case 10023:
        	case 10022:
    		case 10025:
    			// Enabled, hidden and alternate flags come from the helpers above, so these four
    			// items follow the visibility rules of isMenuItemEnabled and its pairs.
    			boolean enabled = isMenuItemEnabled(id);
        		boolean forced = isOptionForced(id);
                String itemIcon = null;
        		boolean hidden = isAlternateOptionHidden(id);
                boolean visible = isAlternateOptionVisible(id);
        		switch (id) {
                    case 10024:
                          // Each of the four ids gets its own drawable spec, which buildOptionItem
                          // receives unchanged.
                          itemIcon = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                          break;
                	case 10023:
                        itemIcon = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                        break;
                	case 10022:
                        itemIcon = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                        break;
                	case 10025:
                        itemIcon = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                        break;
                }
                
    		    if (forced) {
        			itemIcon = "vmg_menu_tick";
        		}
        		return buildOptionItem(id, enabled, hidden, visible, itemIcon);
	        // Ids other than these four are built by BaseActivity.
	        default:
	        	return super.createOption(id);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles the result first, then the controller gets the same request and
		// result codes.
		super.onActivityResult(requestCode, resultCode, data);
		// обработка полученного результата
    	if (representationController != null) {
    		representationController.onActivityResult(requestCode, resultCode, data);
    	} else {
    		AppLog.warn("markRepresentationController", "onActivityResult");
    	}
	}

	@Override
	public boolean onOptionClick(int id) {
		// The controller handles the click first; the base class runs only if the controller
		// returns false or is missing.
		boolean result = false;
		if (representationController != null) {
			result = representationController.onOptionSelected(id);
		 } else {
    		AppLog.warn("markRepresentationController", "processOptionClick");
    	}
		if (!result) {
			result = super.onOptionClick(id);
		}
		return result;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = BaseActivity.getInflater(this);
    	View rootView = inflater.inflate(R.layout.activity_mark_edit_layout, null);
    	// The content view must be set before the findViewById calls below, which search the
    	// activity's content; the later rootView lookups search the same tree.
    	setContentView(rootView);
    	LinearLayout activityMarkEditMarkFlagLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView activityMarkEditMarkFlagColor = (ImageView) findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView activityMarkEditMarkFlagText = (TextView) findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView activityMarkEditMarkFlagDropDownImg = (ImageView) findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
        LinearLayout activityMarkEditMarkReminderLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView activityMarkEditMarkReminder = (ImageView) findViewById(R.id.activityMarkEditMarkReminder);
        TextView activityMarkEditMarkReminderText = (TextView) findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView activityMarkEditMarkReminderDropDownImg = (ImageView) findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
        EditTextWithKeyPrelistener activityMarkEditMarkText = (EditTextWithKeyPrelistener) findViewById(R.id.activityMarkEditMarkText);
        LinearLayout activityMarkEditMarkSearchLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView activityMarkEditMarkSearch = (ImageView) findViewById(R.id.activityMarkEditMarkSearchImg);
        LinearLayout markEditSearchLayout = (LinearLayout) findViewById(R.id.markEditSearchLayout);
        ImageView markEditSearchBtnDefault = (ImageView) findViewById(R.id.markEditSearchBtnDefault);
        LinearLayout markEditSearchNavigationLayout = (LinearLayout) findViewById(R.id.markEditSearchNavigationLayout);
        ImageView markEditSearchNavigationPrevBtn = (ImageView) findViewById(R.id.markEditSearchNavigationPrevBtn);
        ImageView markEditSearchNavigationNextBtn = (ImageView) findViewById(R.id.markEditSearchNavigationNextBtn);
        TextView markEditSearchNavigationText = (TextView) findViewById(R.id.markEditSearchNavigationText);
        LinearLayout markEditSearchCloseLayout = (LinearLayout) findViewById(R.id.markEditSearchCloseLay);
        ImageView markEditSearchClose = (ImageView) findViewById(R.id.markEditSearchClose);
        EditText markEditSearchText = (EditText) findViewById(R.id.markEditSearchText);
        ImageView markEditSearchBtn = (ImageView) findViewById(R.id.markEditSearchBtn);
        ScrollView activityMarkEditScrollView = (ScrollView) findViewById(R.id.activityMarkEditScrollView);
        LinearLayout activityMarkEditMarkAlarmCancelLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView activityMarkEditMarkAlarmImg = (ImageView) findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView activityMarkEditMarkAlarmProlongBtn = (TextView) findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView activityMarkEditMarkAlarmCancelBtn = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
        ScrollView activityMarkEditAttachmentsScrollView = (ScrollView) findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout activityMarkEditAttachmentsLayout = (FlowLayout) findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout activityMarkEditAddImgLayout = (LinearLayout) findViewById(R.id.activityMarkEditAddImgLayout);
        TextView activityMarkEditAddImgBtn = (TextView) findViewById(R.id.activityMarkEditAddImgBtn);
        TextView activityMarkEditMarkAlarmCaption = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCaption);
        Button activityMarkEditBtnSave = (Button) findViewById(R.id.activityMarkEditBtnSave);
        Button activityMarkEditBtnDelete = (Button) findViewById(R.id.activityMarkEditBtnDelete);
        Button activityMarkEditBtnCancel = (Button) findViewById(R.id.activityMarkEditBtnCancel);
        LinearLayout activityMarkEditBtnLayout = (LinearLayout) findViewById(R.id.activityMarkEditBtnLayout);
        RelativeLayout activityMarkEditTextLayout = (RelativeLayout) rootView.findViewById(R.id.activityMarkEditTextLayout);
        Spinner activityMarkEditFlagSpinner = (Spinner) rootView.findViewById(R.id.activityMarkEditFlagSpinner);
        Spinner activityMarkEditAlarmSpinner = (Spinner) rootView.findViewById(R.id.activityMarkEditAlarmSpinner);
        LinearLayout activityMarkEditFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.activityMarkEditFavoriteLayout);
        ImageView activityMarkEditFavoriteImg = (ImageView) rootView.findViewById(R.id.activityMarkEditFavoriteImg);
        LinearLayout activityMarkEditMarkGoToMessageLayout = (LinearLayout) rootView.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
        TextView activityMarkEditMarkGoToMessageBtn = (TextView) rootView.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);
        
        // Defaults are set before reading, so a null formState leaves every field at -1, 0, null
        // or "" and the search text empty.
        markIncrementId = -1;
    	markSerId = -1;
    	markNumId = -1;
    	markElementId = -1;
    	markElementType = -1;
    	markFolderId = -1;
    	markFlag = 0;
        markReminder = 0;
        markPeriodicReminder = null;
    	markText = "";

    	Bundle formState = extractArgs(savedInstanceState);
    	String searchString = "";
    	if (formState != null) {
    		markIncrementId = BundleUtils.getInt(formState, "mark_increment_id", -1);
    		markSerId = BundleUtils.getInt(formState, "mark_ser_id", -1);
    		markNumId = BundleUtils.getInt(formState, "mark_num_id", -1);
    		// The local markElementId shadows the int field inside this block, which is why the
    		// field is written through this.markElementId on the next lines.
    		AppLog.ElementId markElementId = Element.parseElementId(BundleUtils.getString(formState, "bundle_param_element", ""));
    		markElementType = markElementId.type;
    		this.markElementId = markElementId.id;
    		markFlag = BundleUtils.getInt(formState, "mark_flag", 0);
    		markReminder = BundleUtils.getInt(formState, "mark_reminder", 0);
    		markDateModify = BundleUtils.getInt(formState, "mark_date_modify", 0);
    		markText = BundleUtils.getString(formState, "mark_text", "");
    		markFolderId = BundleUtils.getInt(formState, "mark_folder_id", -1);
    		searchString = BundleUtils.getString(formState, "mark_search_text", "");
    		// With a bundle present, a missing periodic reminder becomes "" rather than staying
    		// null.
    		this.markPeriodicReminder = BundleUtils.getString(formState, "mark_periodic_reminder", "");
    	}
    	final int markSer = markIncrementId;
    	final int markNumId = this.markNumId;
    	final int markElement = markElementId;
    	final int markElementType = this.markElementType;
    	final int markFlagL = markFlag;
    	final int markReminder = this.markReminder;
    	final String markPeriodicReminder = this.markPeriodicReminder;
    	final int markDateModify = this.markDateModify;
    	final String markText = this.markText;
    	final int markFolder = markFolderId;
    	final int markSerId = this.markSerId;
    	// Opens GlobalSearchActivity with search type 3 and the given text, a null value being
    	// sent as "".
    	final MarkRepresentationController.GlobalSearchListener sListener = new MarkRepresentationController.GlobalSearchListener() {
    		
    		@Override
    		public void onGlobalSearch(String value) {
    	        Intent launchIntent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
    	        String filter = StringUtils.valueOrDefault(value, "");
	    		BundleUtils.putInt(launchIntent, "global_search_type", 3);
    	        BundleUtils.putString(launchIntent, "global_search_string", filter);
    	        BaseActivity.startActivityWithTag(MarkEditActivity.this, launchIntent, "mea:goto global_search from mark_edit t=" + filter);
    		}
    	};
    	// Forwards the picked hour, minute, second and date unchanged to onDateSelected.
    	final MarkRepresentationController.ElementClickListener lClick = new MarkRepresentationController.ElementClickListener() {
    		
    		@Override
    		public void onElementClick(int hour, int minute, int second, long date) {
    			onDateSelected(hour, minute, second, date);
    		}
    	};
    	// Lets the controller close the screen with finish, which skips the back handling.
    	final MarkRepresentationController.CloseListener lClose = new MarkRepresentationController.CloseListener() {
    		
    		@Override
    		public void onClose() {
    			// закрыть активити
    			finish();
    		}
    	};
    	final MarkRepresentationController.BackListener lBack = new MarkRepresentationController.BackListener() {
    		
    		@Override
    		public void onBack() {
    			handleBackPress();
    		}
    		
    	};
    	// Only a positive id sets RESULT_OK with the id under "mark_edit_increment_id_param"; 0 or
    	// a negative id leaves the current result untouched.
    	final MarkRepresentationController.IncrementIdListener lId = new MarkRepresentationController.IncrementIdListener() {
    		
    		@Override
    		public void onIncrementId(int incrementId) {
    			if (incrementId > 0) {
    				AppLog.log("MARKINCRID", "setModifyResult");
    				Intent data = new Intent();
		    		BundleUtils.putInt(data, "mark_edit_increment_id_param", incrementId);
		    		setResult(RESULT_OK, data);
    			}
    	    	
    		}
    	};
    	
    	// Each call asks getScreenSize afresh, so the controller gets the size current at that
    	// moment, for example after a rotation.
    	final PointSupplier rSSupplier = new PointSupplier() {
    		
    		@Override
    		public Point getPoint() {
    			return getScreenSize();
    		}
    	};
    	
    	// Set up in this order: construct with the snapshots and listeners, init, bind all views,
    	// then restore the search text read from the bundle.
    	representationController = new MarkRepresentationController(this, markSer, markSerId,
				markNumId, markElement, markElementType, markFlagL,
				markReminder, markPeriodicReminder, markDateModify, markText, markFolder,
				sListener, lClick, lClose, lBack, lId, rSSupplier);
    	representationController.init();
    	representationController.initViews(activityMarkEditMarkFlagLayout, activityMarkEditMarkFlagColor, activityMarkEditMarkFlagText, activityMarkEditMarkFlagDropDownImg,
    			activityMarkEditMarkReminderLayout, activityMarkEditMarkReminder, activityMarkEditMarkReminderText, activityMarkEditMarkReminderDropDownImg,
    			activityMarkEditMarkText, activityMarkEditScrollView,
				activityMarkEditBtnSave, activityMarkEditBtnDelete, activityMarkEditBtnCancel,
				activityMarkEditMarkAlarmCancelLayout, activityMarkEditMarkAlarmImg, activityMarkEditMarkAlarmCaption, activityMarkEditMarkAlarmProlongBtn, activityMarkEditMarkAlarmCancelBtn,
				activityMarkEditAttachmentsScrollView, activityMarkEditAttachmentsLayout, activityMarkEditAddImgLayout, activityMarkEditAlarmSpinner, activityMarkEditFlagSpinner, activityMarkEditTextLayout,
				markEditSearchText, markEditSearchLayout, markEditSearchBtnDefault, markEditSearchNavigationLayout, markEditSearchNavigationPrevBtn, markEditSearchNavigationNextBtn, markEditSearchNavigationText, markEditSearchCloseLayout, markEditSearchClose,
				activityMarkEditMarkSearchLayout, activityMarkEditMarkSearch, markEditSearchBtn, activityMarkEditAddImgBtn, activityMarkEditBtnLayout, activityMarkEditFavoriteLayout, activityMarkEditFavoriteImg, activityMarkEditMarkGoToMessageLayout, activityMarkEditMarkGoToMessageBtn);
    	// Restoring search text needs the search views, so it comes after initViews.
    	representationController.setSearchText(searchString);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Only the base class sees the new intent; the controller keeps the mark it was built with
        // in onCreate.
        super.onNewIntent(intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         // The base handles the change first; the controller then adapts its views to the new
         // configuration.
         super.onConfigurationChanged(newConfig);
         // изменение ориентации, языка и пр.
    	if (representationController != null) {
    		representationController.onConfigurationChanged(newConfig);
    	} else {
    		AppLog.warn("markRepresentationController", "onConfigurationChanged");
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Permission results go only to the controller; the base implementation is not called.
    	if (representationController != null) {
    		representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	} else {
    		AppLog.warn("markRepresentationController", "onRequestPermissionsResult");
    	}
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
    	// Back is handled only by the controller here; the base back action runs through
    	// handleBackPress when the controller calls its BackListener.
    	if (representationController != null) {
    		representationController.onBackPressed();
    	} else {
    		AppLog.warn("markRepresentationController", "onBackPressed");
    	}
    }

    @Override
    public void onBackIconClick() {
        // The back icon in the bar is routed to the controller just like the hardware back key.
        if (representationController != null) {
            representationController.onBackIconClick();
        } else {
            AppLog.warn("markRepresentationController", "onBackIconClick");
        }
    }
    
    @Override
    public void onResume() {
    	// The base resumes first, then the controller refreshes its state.
    	super.onResume();
    	if (representationController != null) {
    		representationController.onResume();
    	} else {
    		AppLog.warn("markRepresentationController", "onResume");
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The base starts first, then the controller runs its own onStart work.
        if (representationController != null) {
    		representationController.onStart();
    	} else {
    		AppLog.warn("markRepresentationController", "onStart");
    	}
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes reach the controller after the base, e.g. for keyboard or layout handling.
        super.onWindowFocusChanged(hasFocus);
        if (representationController != null) {
	    	representationController.onWindowFocusChanged(hasFocus);
		} else {
			AppLog.warn("markRepresentationController", "onWindowFocusChanged");
		}
    }


    /**
     * Writes the same keys that onCreate reads, so a recreated activity restores the same mark
     * and its search text.
     */
    @Override
    public void saveState(Bundle bundle) {
    	// A null bundle is ignored and nothing is written.
    	if (bundle == null) {return;}
    	// Any exception stops writing silently, leaving only the keys put so far.
    	try {
        	BundleUtils.putInt(bundle, "mark_increment_id", markIncrementId);
        	BundleUtils.putInt(bundle, "mark_ser_id", markSerId);
        	BundleUtils.putInt(bundle, "mark_num_id", markNumId);
    		// Type and id are joined into the one string that onCreate splits again with
    		// Element.parseElementId.
    		String elementValue = Element.formatElementId(markElementType, markElementId);
        	BundleUtils.putString(bundle, "bundle_param_element", elementValue);
        	BundleUtils.putInt(bundle, "mark_flag", markFlag);
        	BundleUtils.putInt(bundle, "mark_reminder", markReminder);
        	// Null texts are stored as "" so onCreate reads back a string, never null.
        	BundleUtils.putString(bundle, "mark_periodic_reminder", StringUtils.valueOrDefault(markPeriodicReminder, ""));
    		BundleUtils.putInt(bundle, "mark_date_modify", markDateModify);
        	BundleUtils.putString(bundle, "mark_text", StringUtils.valueOrDefault(markText, ""));
        	BundleUtils.putInt(bundle, "mark_folder_id", markFolderId);
        	// The search text is taken live from the controller, not from a field, and is ""
        	// without a controller.
        	BundleUtils.putString(bundle, "mark_search_text", representationController != null ? representationController.getSearchText() : "");
    	} catch (Exception e) {
    		
    	}
    }

	@Override
	public String getLogInfo() {
		// Produces, e.g.,
		// "MarkEditActivity>markIncrementId=5;markSerId=-1;markNumId=-1;markEl=2:7;markFolderId=-1"
		// for type 2 and id 7, with unset ids shown as -1.
		return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, markElementType, markElementId, markFolderId);
	}
}
