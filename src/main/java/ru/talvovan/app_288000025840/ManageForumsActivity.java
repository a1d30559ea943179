/*
 * Shows the forum or channel management screen and leaves nearly all behaviour to a
 * ForumsController. onCreate inflates the layout, looks up the add button, the two lists, the
 * search field, the empty-state views and the preloader, then binds them all to the controller.
 * The controller's add-new callback opens a web activity at the new-channel URL. Messages reach
 * the controller only after the base class declines them, and loading state is passed straight to
 * it.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.element.ForumsController;

import core.AppLog;

import app.animation.IntentExtras;
import app.animation.ViewUtils;
import app.animation.ServerUrls;

public class ManageForumsActivity extends BaseActivity implements OnClickListener {
	
	//==============================================================================================
	// lifecycle block
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The root is inflated with no parent and set as the content view, so lookups via the
		// activity and via this root search the same tree.
		View forumActivityView = BaseActivity.getInflater(this).inflate(R.layout.activity_manage_forums, null);
		this.setContentView(forumActivityView);
		
		LinearLayout addForumButtonLayout = (LinearLayout)findViewById(R.id.manageForumsAddBtnLayout);
	    TextView addForumButtonPlusText = (TextView)findViewById(R.id.manageForumsAddBtnPlusText);
	    TextView addForumButtonCaptionText = (TextView)findViewById(R.id.manageForumsAddBtnCaptionText);
	    
	    ListView availableForumsListView = (ListView)findViewById(R.id.manageForumsAvailableForumsListView);
	    ListView currentSearchListView = (ListView)findViewById(R.id.manageForumsCurrentSearchListView);
	    
	    LinearLayout nothingAvailableLayout = (LinearLayout)forumActivityView.findViewById(R.id.manageForumsNothingAvailableLayout);
	    LinearLayout nothingAvailableCaptionLayout = (LinearLayout)forumActivityView.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
	    TextView nothingAvailableCaption = (TextView)forumActivityView.findViewById(R.id.manageForumsNothingAvailableCaption);
	    
	    LinearLayout searchButtonLayout = (LinearLayout)forumActivityView.findViewById(R.id.manageForumsBtnSearch);
	    ImageView searchImageView = (ImageView)forumActivityView.findViewById(R.id.manageForumsImgSearch);

	    EditText enterSearchText = (EditText)forumActivityView.findViewById(R.id.manageForumsSearchText);
	    ImageView enterSearchClearImage = (ImageView)forumActivityView.findViewById(R.id.manageForumsSearchTextClearImage);
	    
	    LinearLayout preloaderLayout = (LinearLayout)forumActivityView.findViewById(R.id.manageForumsActivityPreloaderLayout);
	    ImageView preloaderImageView = (ImageView)forumActivityView.findViewById(R.id.manageForumsActivityPreloaderImageView);
	    
	    ViewUtils.applyStyle(addForumButtonPlusText);
	    ViewUtils.applyStyle(addForumButtonCaptionText);
	    ViewUtils.applyStyle(nothingAvailableCaption);
	    ViewUtils.applyStyle(enterSearchText);
	    
	    // Tapping "add new" opens the web screen with a prepared new-channel URL, a log tag, no
	    // own URLs, no token, errors shown inline, and an arrow as the back button.
	    controller = new ForumsController(this, new ForumsController.AddNewListener() {
			@Override public void onAddNewClick() {
				
				String url = AppLog.prepareUrl(ServerUrls.getNewChannelUrl());
				
				Intent intent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
				IntentExtras.putString(intent, "web_app_title_param", "Создать новый канал");
				IntentExtras.putString(intent, "web_app_start_url_param", url);
				IntentExtras.putString(intent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
				IntentExtras.putString(intent, "web_app_own_urls_param", "");
				IntentExtras.putBoolean(intent, "web_app_need_token_param", false);
				IntentExtras.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
				IntentExtras.putString(intent, "web_app_back_is_arrow_param", "true");
				
				startActivitySafe(ManageForumsActivity.this,
						intent, "mfa:onAddNewClick>createNewChannel");
			}
		});
		
		// The views are bound after construction; until then handleMessage and setLoading see a
		// null controller and skip it.
		controller.bindViews(addForumButtonLayout, addForumButtonPlusText, addForumButtonCaptionText,
				availableForumsListView, currentSearchListView,
				enterSearchText, enterSearchClearImage,
				
				nothingAvailableLayout, nothingAvailableCaption, nothingAvailableCaptionLayout,
				searchButtonLayout, searchImageView, preloaderLayout, preloaderImageView);
	}


	@Override
	public void invalidateActionBar() {
		
		super.invalidateActionBar();
		
		this.setActionBarTitle("Добавить канал");
		
		this.refreshActionBar();
	}


	@Override
	public void onClick(View view) {
		

	}
	
	
	//==============================================================================================
	// vars
	private ForumsController controller;
	
	
	@Override
	public boolean handleMessage(Message message) {
		
		// The base class gets the first chance at each message, and only messages it declines go
		// to the controller.
		if(super.handleMessage(message)) return true;
		
		if(null != controller) {
			
			return controller.handleMessage(message);
		}
		
		// Reached only when no controller exists, so the message is logged and reported as
		// unhandled.
		AppLog.logMissing("manageForumsRepresentationController", "handleMessage");
		
		return false;
	}
	
	
	@Override
	public String getScreenName() {
		
		return "ManageForumsActivity";
	}


	@Override
	public void setLoading(boolean loading) {
		
		// Calls before onCreate creates the controller are silently ignored.
		if(null != controller) controller.setLoading(loading);
	}
}
