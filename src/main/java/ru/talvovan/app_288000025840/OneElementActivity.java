/*
 * Shows one element (a forum, chat or similar item identified by a category id and an element id)
 * in a tabbed pager. The ids and start options come from the launch bundle. initFromBundle parses
 * them, loads the element, builds per-tab request parameters and an override map, and hands
 * everything to a OneElementTabsController, which then owns tabs, fragments, header views and
 * actions. Most other methods guard against a missing controller and forward to it. The rest
 * answer host queries by checking which fragment type is current. Menu options 10023–10033 are
 * shown, checked, enabled and nested by comparing which sibling options the controller reports as
 * visible.
 */
package ru.talvovan.app_288000025840;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.FeedRequest;
import app.animation.ActivityCallbacks;
import app.animation.AppFeatures;
import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.MenuItemData;
import app.animation.ViewUtils;
import app.animation.WebDavOpener;
import app.contacts.BaseFragment;
import app.contacts.ElementInfoFragment;
import app.contacts.ForumFragment;
import app.contacts.OneElementMarksFragment;
import app.contacts.OneElementMessagesFragment;
import app.contacts.OtherUserPublicFilesFragment;
import counter.ComplexScheme;
import counter.CounterUtil;
import app.element.ElementMarksController;
import app.element.OneElementTabsController;
import element.UiSettings;
import core.AppLog;
import core.Codes;
import model.ChatFactory;
import model.Element;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000025840.utils.VerticalViewPager;
import util.StringUtils;

/**
 * Host activity for a single element. Nearly all behaviour depends on elementController, which
 * exists only after initFromBundle has loaded a non-null element.
 */
public class OneElementActivity extends BaseActivity
implements View.OnClickListener
{
	/**
	 * Created once in initFromBundle and never replaced. It stays null if the element could not be
	 * loaded, which is why almost every method checks it first.
	 */
	public OneElementTabsController elementController;
	
	/**
	 * -1 means not set. isValidElement requires both this and categoryId to be zero or greater.
	 */
	private int elementId=-1;
	private int categoryId=-1;
	
	/**
	 * Filled lazily by the FragmentManagerProvider given to the controller, so the first request
	 * from the controller fetches the support fragment manager.
	 */
	FragmentManager fragmentManager=null;
	private ViewPager2 pager=null; //здесь перечисленны все вкладки, в частности текущие сообщения и форумпереход
	private String elementTag=""; //здесь user1 идентификатор пользователя для которого отображается активити

	/**
	 * Loaded from ChatFactory in initFromBundle. Its being null after parsing is what makes the
	 * activity finish instead of building its UI.
	 */
	private Element element=null;
	/**
	 * Set only at the end of a successful initFromBundle, so a second call after success does
	 * nothing, while a failed start can still be retried.
	 */
	private boolean initialized=false;
	
	/**
	 * Looks up the element only for ids that pass isValidElement. Otherwise the field is cleared,
	 * so it never keeps a stale element for invalid ids.
	 */
	private void loadElement()
	{
		if(isValidElement())
		{
			this.element=ChatFactory.findElement(categoryId,elementId);
		}
		else
			this.element=null;
	}
	
	/**
	 * Each reader returns a fixed default when there are no extras: false here, -1 for ints and ""
	 * for strings. BundleUtils gets the same defaults when the key is missing.
	 */
	private boolean readBooleanParam(Bundle extras,String name){
		if(extras!=null){
			return BundleUtils.getBoolean(extras,name,false);
		}
		return false;
	}
	private int readIntParam(Bundle extras,String name){
		if(extras!=null){
			return BundleUtils.getInt(extras,name,-1);
		}
		return -1;
	}
	private String readStringParam(Bundle extras,String name){
		if(extras!=null){
			return BundleUtils.getString(extras,name,"");
		}
		return "";
	}
	
	/**
	 * Builds the whole screen from the launch bundle. It requires setContentView to have run,
	 * since it looks up pager, tab and popup views by id. Category 2 skips the tab maps, so the
	 * controller receives null maps and lists in that case.
	 */
	private void initFromBundle(Bundle extras)
	{
		// Guard against rebuilding the controller and views once a successful start has completed.
		if(initialized) return;
		//от кого пришло сообщение и в каком разделе находится элемент сейчас?
		this.elementId=-1;
		this.categoryId=-1;
		HashMap<String,String> overrideBundleParamsMap=new HashMap<String,String>();
		String startFragment=null;
		boolean firstLaunch=true;
		boolean showForumsExtraTab=false;
		boolean showPublicFilesExtraTab=false;
		String defaultPagerHistoryTag="";
		
		HashMap<Integer,FeedRequest.FeedRequestParams> feedRequestParamsHashMap=null;
		ArrayList<String> allowedTabsArrayList=null;
		ArrayList<String> allowedTabsHandleBackMenuArrayList=null;
		if(extras!=null)
		{
			// Defaults to true. saveState writes false, so a bundle produced by saveState launches
			// the first fragment with firstLaunch false.
			firstLaunch=BundleUtils.getBoolean(extras,"one_element_first_launch",true);;
			
			//от кого пришло сообщение и в каком разделе находится элемент сейчас?
			AppLog.ElementId element=Element.parseElementId(BundleUtils.getString(extras,"bundle_param_element",""));
			this.categoryId=element.type;
			this.elementId=element.id;
			
			startFragment=BundleUtils.getString(extras,"one_element_start_fragment","");
			// loadElement repeats this check itself. Here it avoids a lookup for ids parsed as
			// negative.
			if(isValidElement()){
				loadElement();
			}
			
			showForumsExtraTab=false;
			boolean user2MarkTab=this.categoryId==2;
			if(this.element!=null)
			{
				showForumsExtraTab=this.element.hasForum();
			}
			// The public files tab needs both the global feature switch and
			// BaseActivity.canOpenFiles for this element. Otherwise it stays false and is never
			// added.
			if(AppFeatures.isFilesEnabled()){
				showPublicFilesExtraTab=BaseActivity.canOpenFiles(elementId,categoryId);
			}
			
			BundleUtils.copyValue(extras,overrideBundleParamsMap, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
			// The override map is what the launched fragment receives. Its values are all strings,
			// so ints and booleans below go through String.valueOf.
			overrideBundleParamsMap.put("bundle_param_element",Element.formatElementId(categoryId,elementId));
			AppLog.ElementId elementInfo=Element.parseElementId(BundleUtils.getString(extras,"WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",null));
			if(elementInfo!=null) {
				int elementCategoryId = elementInfo.type;
				int elementElementId = elementInfo.id;
				// A files element id is forwarded only when both parts are strictly positive.
				// Otherwise the key is not put at all.
				if(elementCategoryId>0 && elementElementId>0) {
					overrideBundleParamsMap.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatElementId(elementCategoryId,elementElementId));
				}
			}
			
			String elementRepresentation=Element.formatElementId(categoryId,elementId);
			// For every category except 2, the request map is keyed by tab slot: 0 feed, 1 public
			// files, 2 marks, 3 info. The allowed tab list is ordered messages, then feed (if
			// forums exist), public files (if allowed and not compact), marks, info.
			if(!user2MarkTab)
			{
				feedRequestParamsHashMap=new HashMap<Integer,FeedRequest.FeedRequestParams>();
				allowedTabsArrayList=new ArrayList<String>();
				allowedTabsHandleBackMenuArrayList=new ArrayList<String>();
				
				// Any missing key reads as -1, which the checks below treat as "no target
				// message".
				int forumMsgSerId=readIntParam(extras,"forum_msg_ser_id");
				int forumMsgNumId=readIntParam(extras,"forum_msg_num_id");

				int forumMsgRootSerId=readIntParam(extras,"forum_msg_root_ser_id");
				int forumMsgRootNumId=readIntParam(extras,"forum_msg_root_num_id");

				String forumsStartSearchString=readStringParam(extras,"forums_start_search_string");
				
				{
					FeedRequest.FeedRequestParams feedRequestParams=new FeedRequest.FeedRequestParams(false,elementRepresentation,startFragment,"",
							"",-1,forumMsgSerId,forumMsgNumId,forumMsgRootSerId,forumMsgRootNumId,
							forumsStartSearchString);
					feedRequestParams.tabTag="feed_tab";
					feedRequestParams.scrollToMsgFromMark=readBooleanParam(extras,"scroll_to_msg_from_corresponding_mark");
					feedRequestParamsHashMap.put(0, feedRequestParams);
					// A message position is forwarded only as a complete pair. For example, ser id
					// 5 with num id -1 puts neither key.
					if(feedRequestParams.forumMsgSerId>=0 && feedRequestParams.forumMsgNumId>=0) {
						overrideBundleParamsMap.put("forum_msg_ser_id",String.valueOf(feedRequestParams.forumMsgSerId));
						overrideBundleParamsMap.put("forum_msg_num_id",String.valueOf(feedRequestParams.forumMsgNumId));
					}
					if(feedRequestParams.forumMsgRootSerId>=0 && feedRequestParams.forumMsgRootNumId>=0) {
						overrideBundleParamsMap.put("forum_msg_root_ser_id",String.valueOf(feedRequestParams.forumMsgRootSerId));
						overrideBundleParamsMap.put("forum_msg_root_num_id",String.valueOf(feedRequestParams.forumMsgRootNumId));
					}
					if(feedRequestParams.forumsSearchString!=null) {
						overrideBundleParamsMap.put("forums_start_search_string",String.valueOf(feedRequestParams.forumsSearchString));
					}
					overrideBundleParamsMap.put("from_default",String.valueOf(
							BundleUtils.getBoolean(extras,"from_default",false)));
					overrideBundleParamsMap.put("scroll_to_msg_from_corresponding_mark",String.valueOf(
							feedRequestParams.scrollToMsgFromMark));
				}
				// The messages tab is always allowed. The forum feed tab, and back handling for
				// it, is added only when the element reports a forum.
				allowedTabsArrayList.add("messages_tab");
				if(showForumsExtraTab){
					allowedTabsArrayList.add("feed_tab");//форум
					allowedTabsHandleBackMenuArrayList.add("feed_tab");
				}
				{
					String marksTryOpenReminder=readStringParam(extras,"marks_try_open_reminder");
					String marksSearchString=readStringParam(extras,"marks_search_string");
					int marks_folder_id=readIntParam(extras,"marks_folder_id");
					FeedRequest.FeedRequestParams marksParams=new FeedRequest.FeedRequestParams(false, elementRepresentation,
							startFragment, marksTryOpenReminder,
							marksSearchString, marks_folder_id,-1,-1,-1,-1,"");
					/*Прочитаем значение параметров*/
					//если не будет передан, то буден -1!
					marksParams.startMarkIncrementId=readIntParam(extras,"start_mark_increment_id");
					marksParams.startMarkSerId=readIntParam(extras,"start_mark_ser_id");
					marksParams.startMarkNumId=readIntParam(extras,"start_mark_num_id");
					// Unlike the forum ids, the marks values are copied even when missing, so a
					// fragment can see "-1" or "" strings for them.
					overrideBundleParamsMap.put("marks_try_open_reminder",marksParams.tryOpenReminder);
					overrideBundleParamsMap.put("marks_search_string",marksParams.searchString);
					overrideBundleParamsMap.put("marks_folder_id",String.valueOf(marksParams.folderId));
					overrideBundleParamsMap.put("start_mark_increment_id",String.valueOf(marksParams.startMarkIncrementId));
					overrideBundleParamsMap.put("start_mark_ser_id",String.valueOf(marksParams.startMarkSerId));
					overrideBundleParamsMap.put("start_mark_num_id",String.valueOf(marksParams.startMarkNumId));
					{
						// The public files request is marked with request type 1 and has no start
						// fragment. Its three URLs may be null when the bundle lacks them, and are
						// copied into the override map as they are.
						FeedRequest.FeedRequestParams webdavUserPublicFilesFeedRequestParams=new FeedRequest.FeedRequestParams(
								false, elementRepresentation,
								"", "", "", -1,-1,-1,-1,-1,"");
						webdavUserPublicFilesFeedRequestParams.requestType=1;
						webdavUserPublicFilesFeedRequestParams.startUrl=BundleUtils.getString(extras,"WEBDAV_USER_PUBLIC_FILES_START_URL",null);
						webdavUserPublicFilesFeedRequestParams.currentUrl=BundleUtils.getString(extras,"WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",null);
						webdavUserPublicFilesFeedRequestParams.topParentUrl=BundleUtils.getString(extras,"WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",null);
						overrideBundleParamsMap.put("WEBDAV_USER_PUBLIC_FILES_START_URL",webdavUserPublicFilesFeedRequestParams.startUrl);
						overrideBundleParamsMap.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",webdavUserPublicFilesFeedRequestParams.currentUrl);
						overrideBundleParamsMap.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",webdavUserPublicFilesFeedRequestParams.topParentUrl);
						FeedRequest.FeedRequestParams infoFeedRequestParams=new FeedRequest.FeedRequestParams(false, elementRepresentation,
								startFragment, "","", -1,-1,-1,-1,-1,"");
						defaultPagerHistoryTag=BundleUtils.getString(extras,"ONE_ELEMENT_PAGER_HISTORY_TAG","");
						webdavUserPublicFilesFeedRequestParams.tabTag="public_files_tab";
						feedRequestParamsHashMap.put(1, webdavUserPublicFilesFeedRequestParams);//public files
						// In compact mode, the public files tab is left out even when files are
						// allowed. The marks tab stays but gets no back handling.
						if(!AppLog.isCompact()){
							if(showPublicFilesExtraTab) {
								allowedTabsArrayList.add("public_files_tab");
								allowedTabsHandleBackMenuArrayList.add("public_files_tab");
							}
						}
						marksParams.tabTag="marks_tab";
						feedRequestParamsHashMap.put(2, marksParams);//публицация
						allowedTabsArrayList.add("marks_tab");
						if(!AppLog.isCompact()) {
							allowedTabsHandleBackMenuArrayList.add("marks_tab");
						}
						infoFeedRequestParams.tabTag="info_tab";
						feedRequestParamsHashMap.put(3, infoFeedRequestParams);//информация
						allowedTabsArrayList.add("info_tab");
						allowedTabsHandleBackMenuArrayList.add("info_tab");
					}
				}
			}
		}
		
		// finish() only schedules closing and does not return, so execution continues. For invalid
		// ids the element was never loaded, so the null check below also takes the finish path and
		// no UI is built.
		if(!isValidElement())
		{
			//активити не может быть запущена
			Logger.warn("OEA",String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity",
					String.valueOf(elementId),categoryId));
			finish();
		}
		if(this.element==null)
		{
			Logger.warn("OEA","!!!element==null!!! bundle="+BundleUtils.describe(extras));
			finish();
		}
		else
		{
			AppLog.logElement(this.element);
			// For example, category 3 and element 42 give "one_element=3:42". The controller
			// receives this as its tag.
			this.elementTag=String.format("one_element=%d:%d",categoryId,elementId);
			
			pager=null;
			pager=(ViewPager2)findViewById(R.id.activityOneElementPagerViewPager);
			VerticalViewPager.setup(pager);
			TabLayout tabLayout=(TabLayout)findViewById(R.id.activityOneElementPagerTabLayout);
			LinearLayout openAppLayout=(LinearLayout)findViewById(R.id.activityOneElementPagerOpenAppLayout);
			TextView openAppCaption=(TextView)findViewById(R.id.activityOneElementPagerOpenAppCaption);

			LinearLayout oneElementPopupEditTextLayout=(LinearLayout)findViewById(R.id.oneElementPopupEditTextLayout);
			EditText textEdit=(EditText)findViewById(R.id.oneElementPopupEditText);
			LinearLayout oneElementPopupEditTextBottomLayout=
					(LinearLayout)findViewById(R.id.oneElementPopupEditTextBottomLayout);

			{
				// Listener for the custom header passed to the controller. The back button runs
				// onBackIconClick. Any tap on the user area opens the info fragment, unless the
				// info fragment is already current, so repeated taps do not relaunch it.
				View.OnClickListener onClickListener=new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v!=null){
							switch(v.getId()){
								case R.id.AppBarBackBtn:
									onBackIconClick();
									break;
								case R.id.AppBarUserClickableLayout:
								case R.id.AppBarUserLeftLayout:
								case R.id.AppBarUserName:
								case R.id.AppBarUserRightLayout:
									if(!isInfoFragment()){
										elementController.launchFragment(StringUtils.getString(OneElementActivity.this,R.string.action_element_info),
												null,false);
									}
									break;
							}
						}
					}
				};
				// Defers getSupportFragmentManager until the controller first asks, then reuses
				// the cached manager.
				OneElementTabsController.FragmentManagerProvider fragmentManagerProvider=
						new OneElementTabsController.FragmentManagerProvider(){
					@Override
					public FragmentManager provideFragmentManager() {
						if(fragmentManager==null){
							fragmentManager=getSupportFragmentManager();
						}
						return fragmentManager;
					}
				};
				// Tab widths come from the current screen width on each call, so updateTabsWidth
				// after a rotation sees the new size.
				OneElementTabsController.WidthProvider widthProvider=new OneElementTabsController.WidthProvider() {
					@Override
					public int getWidth() {
						return getScreenSize().x;
					}
				};
				// These checks let the controller query the current fragment type without
				// depending on this activity's class. Each one delegates to a method below.
				OneElementTabsController.StateCheck isElementFragmentCheck=new OneElementTabsController.StateCheck() {
					@Override
					public boolean isAvailable() {
						return isElementFragment();
					}
				};
				OneElementTabsController.ItemEnabledCheck isItemEnabledCheck=new OneElementTabsController.ItemEnabledCheck() {
					@Override
					public boolean isItemEnabled(int position) {
						// The channel option (10028) is enabled only if the element has forums;
						// with no element every option counts as enabled.
						if(element!=null){
							if(position==10028){
								return element.hasForum();
							}
						}
						return true;
					}
				};
				OneElementTabsController.StateCheck hasPendingItemsCheck=new OneElementTabsController.StateCheck() {
					@Override
					public boolean isAvailable() {
						return hasPendingItems();
					}
				};
				OneElementTabsController.StateCheck isTabFragmentCheck=new OneElementTabsController.StateCheck() {
					@Override
					public boolean isAvailable() {
						return isTabFragment();
					}
				};
				OneElementTabsController.StateCheck isFormFragmentCheck=new OneElementTabsController.StateCheck() {
					@Override
					public boolean isAvailable() {
						return isFormFragment();
					}
				};
				OneElementTabsController.StateCheck isInfoFragmentCheck=new OneElementTabsController.StateCheck() {
					@Override
					public boolean isAvailable() {
						return isInfoFragment();
					}
				};
				// The start tab index is computed from the start fragment name before any fragment
				// exists. The request maps and tab lists are passed as built above, or as null for
				// category 2.
				elementController=new OneElementTabsController(
						this,
						null,
						this.element,
						this.elementTag,
						R.id.oneElementFragmentContent,
						null,
						null,

						openAppLayout,
						openAppCaption,
						onClickListener,
						fragmentManagerProvider,
						widthProvider,

						isElementFragmentCheck,
						isItemEnabledCheck,
						hasPendingItemsCheck,
						isTabFragmentCheck,
						isFormFragmentCheck,
						isInfoFragmentCheck,

						(BaseActivity)this,
						pager,
						tabLayout,

						getStartTabIndex(startFragment),
						feedRequestParamsHashMap,
						allowedTabsArrayList,
						allowedTabsHandleBackMenuArrayList,
						defaultPagerHistoryTag,

						showPublicFilesExtraTab,
						showForumsExtraTab,
						oneElementPopupEditTextLayout,
						textEdit,
						oneElementPopupEditTextBottomLayout
						);
			}
			// Tabs must exist before launchFragment selects one, and their widths are set before
			// the first fragment shows.
			elementController.setupTabs(null,-1);
			elementController.updateTabsWidth();
			// An empty start fragment name falls back to the element info screen. The override map
			// and firstLaunch flag are passed either way.
			if(startFragment!=null && startFragment.length()>0)
				elementController.launchFragment(startFragment,overrideBundleParamsMap,firstLaunch);
			else
				elementController.launchFragment(StringUtils.getString(this,R.string.action_element_info),
						overrideBundleParamsMap,firstLaunch);
			
			// Called after the controller exists, so the header views built in invalidateActionBar
			// can be bound to it and refreshed.
			invalidateActionBar();
			initialized=true;
		}
	}
	
	/**
	 * Only a current ForumFragment takes the back press here, and it is then reported as handled.
	 * Every other fragment, or a missing controller, returns false.
	 */
	@Override
	public boolean handleBackInFragment() {
		if(elementController!=null)
		{
			Fragment currentFragment=elementController.getCurrentFragment();
			if(currentFragment!=null)
			{
				if(currentFragment instanceof ForumFragment)
				{
					ForumFragment forumFragment=(ForumFragment)currentFragment;
					forumFragment.onBackPressed();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * While the counters dialog is shown, the custom header is not rebuilt. The controller is
	 * still refreshed below either way.
	 */
	@Override
	public void invalidateActionBar() {
		//для активити ограничимся Заголовком мессенджера!
		super.invalidateActionBar();
		boolean showCountersDialog=isCountersDialogShown();
		if(!showCountersDialog) {
			// The stock action bar view is hidden and the container emptied before a fresh header
			// layout is inflated. Each call therefore replaces the previous header instead of
			// stacking another one.
			if(actionBarView!=null && actionBarContainer!=null && actionBarContent!=null) {
				actionBarView.setVisibility(View.GONE);
				actionBarContainer.removeAllViews();
				LayoutInflater inflater=BaseActivity.getInflater(this);
				@SuppressLint("InflateParams") View actionBarLayout=
						inflater.inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout appBarUserClickableLayout=
						(LinearLayout)actionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout leftLayout=
						(LinearLayout)actionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout rightLayout=
						(LinearLayout)actionBarLayout.findViewById(R.id.AppBarUserRightLayout);

				ImageButton b=(ImageButton)actionBarLayout.findViewById(R.id.AppBarBackBtn);

				// The back button, draft icon, typing animation and both side layouts start
				// hidden. The controller decides later, through setHeaderViews, what to show.
				b.setVisibility(View.GONE);

				ImageView i=(ImageView)actionBarLayout.findViewById(R.id.AppBarUserPhoto);

				ImageView statusIv=(ImageView)actionBarLayout.findViewById(R.id.AppBarUserStatus);
				ImageView draftImageView=(ImageView)actionBarLayout.findViewById(R.id.AppBarUserDraftImg);
				ImageView alarmImageView=(ImageView)actionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView typingAnimationView=(ImageView)actionBarLayout.findViewById(R.id.AppBarUserTypingAnimation);
				draftImageView.setVisibility(View.GONE);
				typingAnimationView.setVisibility(View.GONE);

				TextView nameTv=(TextView)actionBarLayout.findViewById(R.id.AppBarUserName);
				{
					ViewUtils.applyFont(nameTv,this);
					ViewUtils.applyTextSize(nameTv, UiSettings.getTitleSize());
					nameTv.setTypeface(nameTv.getTypeface(), Typeface.BOLD);
					// The controller itself is the click listener for the name and the user
					// layouts here, not the listener built in initFromBundle.
					nameTv.setOnClickListener(this.elementController);
				}


				TextView exStatusTv=(TextView)actionBarLayout.findViewById(R.id.AppBarUserExStatus);
				{
					ViewUtils.applyFont(exStatusTv,this);
					ViewUtils.applyTextSize(exStatusTv,UiSettings.getSubtitleSize());
				}


				int dp5=ViewUtils.dpToPx(5.0f,this);
				actionBarContent.setPadding(dp5,0,dp5,0);
				if(appBarUserClickableLayout!=null) {
					appBarUserClickableLayout.setOnClickListener(this.elementController);
				}
				if(leftLayout!=null) {
					leftLayout.setOnClickListener(this.elementController);
					leftLayout.setVisibility(View.GONE);
				}
				if(rightLayout!=null) {
					rightLayout.setOnClickListener(this.elementController);
					rightLayout.setVisibility(View.GONE);
				}

				actionBarContainer.addView(actionBarLayout);
				actionBarContainer.setVisibility(View.VISIBLE);
				actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
				actionBarContainer.setPadding(dp5,0,0,0);
				// If this runs before initFromBundle has created the controller, the header is
				// inflated but not bound, and only the missing-controller log is written.
				if(this.elementController!=null) {
					this.elementController.setHeaderViews(
							null,
							i,
							statusIv,
							draftImageView,
							alarmImageView,
							typingAnimationView,
							appBarUserClickableLayout,
							leftLayout,
							rightLayout,
							nameTv,
							exStatusTv

					);

					// setReady comes after setHeaderViews, so the controller refreshes only once
					// all header views are attached.
					this.elementController.setReady(true);
					this.elementController.refreshAll();
				}
				else{
					AppLog.logMissing("elementRepresentationController",
							"element.invalidateActionBarForActivity - init");
				}
			}

			setCustomActionBarEnabled(true);
		}
		// always (re)initialize
		if(this.elementController!=null) {
			this.elementController.refreshAll();
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.invalidateActionBarForActivity - invalidate");
		}
		if(actionBarContainer!=null) {
			actionBarContainer.requestLayout();
			actionBarContainer.invalidate();
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Returns "" when there is no controller. Otherwise it returns the URL the controller builds
	 * for the current tab.
	 */
	@Override
	public String getCurrentObjectLink() {
		String result="";
		if(elementController!=null) {
			result=this.elementController.buildTabUrl();
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.getCurrentObjectLink");
		}
		return result;
	}
	
	/**
	 * A current OneElementMarksFragment yields search type 3. Any other state defers to the base
	 * class.
	 */
	@Override
	public int getGlobalSearchType() {
		int result;
		if(elementController!=null) {
			boolean contacts=isFormFragment();
			if(contacts){
				result=3;
			}
			else{
				result=super.getGlobalSearchType();
			}
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.getGlobalSearchType");
			result=super.getGlobalSearchType();
		}
		return result;
	}

	/**
	 * Checks unread messages of the forum held by the current ForumFragment, not of this.element.
	 * The result is false for any other fragment or an unread count of zero.
	 */
	public boolean hasPendingItems(){
		boolean result=false;
		if(elementController!=null) {
			Fragment currentFragment=elementController.getCurrentFragment();
			if(currentFragment!=null){
				if(currentFragment instanceof ForumFragment){
					ForumFragment forumFragment=(ForumFragment)currentFragment;
					Element element=forumFragment.getForum();
					if(element!=null){
						int count=CounterUtil.getUnread(element);
						if(count>0){
							result=true;
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * True only when the current fragment is a ForumFragment. The isXFragment methods below follow
	 * the same pattern for the info, marks, messages and public files fragments.
	 */
	public boolean isElementFragment() {
		boolean result=false;
		if(elementController!=null) {
			Fragment currentFragment=this.elementController.getCurrentFragment();
			if(currentFragment!=null){
				result=currentFragment instanceof ForumFragment;
			}
		}
		return  result;
	}
	
	/**
	 * Only a ForumFragment can turn the raw element id into link text. Otherwise the result is
	 * null.
	 */
	@Override
	public String getElementLinkText(AppLog.ElementId raw) {
		String result=null;
		if(elementController!=null) {
			Fragment currentFragment=elementController.getCurrentFragment();
			if(currentFragment!=null){
				if(currentFragment instanceof ForumFragment){
					ForumFragment forumFragment=(ForumFragment)currentFragment;
					result=forumFragment.buildElementLink(raw);
				}
			}
		}
		return result;
	}
	public boolean isInfoFragment() {
		boolean result=false;
		if(elementController!=null) {
			Fragment currentFragment=this.elementController.getCurrentFragment();
			if(currentFragment!=null){
				result=currentFragment instanceof ElementInfoFragment;
			}
		}
		return  result;
	}
	public boolean isFormFragment() {
		boolean result=false;
		if(elementController!=null) {
			Fragment currentFragment=this.elementController.getCurrentFragment();
			if(currentFragment!=null){
				result=currentFragment instanceof OneElementMarksFragment;
			}
		}
		return  result;
	}
	public boolean isTabFragment() {
		boolean result=false;
		if(elementController!=null) {
			Fragment currentFragment=this.elementController.getCurrentFragment();
			if(currentFragment!=null){
				result=currentFragment instanceof OneElementMessagesFragment;
			}
		}
		return  result;
	}

	public boolean isAttachmentFragment() {
		boolean result=false;
		if(elementController!=null) {
			Fragment currentFragment=this.elementController.getCurrentFragment();
			if(currentFragment!=null){
				result=currentFragment instanceof OtherUserPublicFilesFragment;
			}
		}
		return  result;
	}
	/**
	 * Both ids must be zero or greater. The initial -1 values fail this check.
	 */
	public boolean isValidElement(){
		return categoryId>=0 && elementId>=0;
	}
	/**
	 * Removes at most one from the base unread count when a forum fragment is shown and this
	 * element has unread items, then clamps at zero. For example, a base of 3 gives 2, while a
	 * base of 0 would give -1 and is clamped to 0.
	 */
	@Override
	public int getUnreadCount() {
		int result=super.getUnreadCount();
		if(isElementFragment()){
			if(this.element!=null){
				{
					int count0=CounterUtil.getUnread(this.element);
					//пытаемся убрать из общего количества
					if(count0>0){
						result-=1;
					}
					if(result<0){
						result=0;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns the current marks fragment or null. canOpenItem uses it to compare folders.
	 */
	public OneElementMarksFragment getFormFragment() {
		if(elementController!=null) {
			Fragment currentFragment=elementController.getCurrentFragment();
			if(currentFragment!=null && currentFragment instanceof OneElementMarksFragment) {
				return (OneElementMarksFragment)currentFragment;
			}
		}
		return null;
	}

	
	/**
	 * Refuses only when a forum fragment is shown for exactly this element. Any other element, or
	 * any other fragment, may be left.
	 */
	@Override
	public boolean canLeaveElement(int elementId, int categoryId) {
		boolean result=true;
		if(isElementFragment())
		{
			result=!(elementId==this.elementId && categoryId==this.categoryId);
		}
		return result;
	}

	
	/**
	 * Maps a start fragment name to a tab index by comparing it with string resources. Category 2
	 * uses its own set of names. For example, in category 2 "forum with user" gives 1. In other
	 * categories "element marks" gives 2 and "element info" gives 3. A null, empty or unmatched
	 * name gives 0.
	 */
	public int getStartTabIndex(String startFragmentName) {
		int result=0;

		if((startFragmentName!=null) && (startFragmentName.length()!=0))
		{
			boolean chatWithUser=(categoryId==2);

			if (chatWithUser)
			{
				if (startFragmentName.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
					result = 0;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
					result = 1;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_marks_with_user)))
					result = 3;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_other_user_info)))
					result = 4;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_reminders_with_user)))
					result = 0;
			}
			else
			{
				if (startFragmentName.equals(StringUtils.getString(this, R.string.action_element_forums)))
					result = 0;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_element_marks)))
					result = 2;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_element_info)))
					result = 3;
				else if (startFragmentName.equals(StringUtils.getString(this, R.string.action_element_messages)))
					result = 0;
			}

		}

		return result;
	}
	/**
	 * Same rule as canLeaveElement, but it applies when the info fragment is current.
	 */
	@Override
	public boolean canSwitchElement(int elementId,int categoryId) {
		boolean result=true;
		if(isInfoFragment())
		{
			result=!(elementId==this.elementId && categoryId==this.categoryId);
		}
		return result;
	}

	
	/**
	 * Uses the controller's title first and falls back to the base class when it returns null or
	 * the controller is missing.
	 */
	@Override
	public String getOptionCaption(int menuConst) {
		String result=null;
		if(elementController!=null) {
			result=this.elementController.getActionTitle(menuConst);
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.getOptionCaptionById");
		}
		if(result==null) {
			result=super.getOptionCaption(menuConst);
		}
		return result;
	}
	
	/**
	 * For the same element, opening is refused only when the marks fragment is already showing
	 * that folder. For example, with folder 7 current, folder 7 gives false and folder 8 gives
	 * true. Other elements are always allowed.
	 */
	@Override
	public boolean canOpenItem(int elementId, int categoryId, int folderId) {
		boolean result=true;
		if(categoryId==this.categoryId && elementId==this.elementId)
		{
			OneElementMarksFragment oneElementMarksFragment=getFormFragment();
			if(oneElementMarksFragment==null) result=true;
			else{
				result=(oneElementMarksFragment.getCurrentFolderId()!=folderId);
			}
		}
		return result;
	}
	/**
	 * Jumps to the previous page and straight back without animation so the pager redraws the
	 * current page. On page 0 the new index equals the current one, so no fragment refresh runs.
	 * From page 2, pages 1 then 2 are set and refreshFragment runs twice.
	 */
	@Override
	public void movePagerBack(){
		if(this.pager!=null) {
			int number=this.pager.getCurrentItem();
			int newNumber=number-1;
			if(newNumber<0) newNumber=0;
			this.pager.setCurrentItem(newNumber, false);
			this.pager.setCurrentItem(number, false);

			if(this.elementController!=null)
			{
				if(newNumber!=number) {
					this.elementController.refreshFragment();
					this.elementController.refreshFragment();
				}
			}
		}
	}
	/**
	 * Refuses only when the messages fragment is shown, the element id matches and this activity's
	 * category is 2. The category of the target is not compared.
	 */
	@Override
	public boolean canOpenTab(int elementId) {
		boolean result=true;
		if(isTabFragment())
		{
			result=!(this.elementId==elementId && this.categoryId==2);
		}
		return result;
	}
	
	public boolean isCurrentElement(int categoryId,int elementId){
		return this.categoryId==categoryId && this.elementId==elementId;
	}

	/**
	 * Hides the controller's action bar while fragment search is active and shows it again when
	 * search ends.
	 */
	@Override
	public void setFragmentSearchMode(boolean activate) {
		if(elementController!=null) {
			elementController.setActionBarVisible(!activate);
		}
	}

	
	public boolean isSameElement(int category_id,int element_id){
		return this.categoryId==category_id && this.elementId==element_id;
	}

	/**
	 * While the controller's header is visible, a down or up touch outside its search bounds
	 * closes the activity and consumes the event. Raw screen coordinates are used because the
	 * bounds are compared in screen space. Other actions, or a null rect, pass through.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_DOWN || ev.getAction()==MotionEvent.ACTION_UP){
			if(elementController!=null){
				boolean enableInput=elementController.isHeaderVisible();
				if(enableInput){
					Rect clickRect=elementController.getSearchBounds();
					if(clickRect!=null) {
						int mX=(int) ev.getRawX();
						int mY=(int) ev.getRawY();
						boolean contains=clickRect.contains(mX, mY);
						if(!contains){
							this.closeActivity();
							return true;
						}
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Options must first be visible. Within each group the earlier ids take precedence, so a later
	 * option shows only if no earlier one in its group is visible; for example 10026 is hidden
	 * whenever 10023 or 10025 is visible. 10024 (read tracking) is a group of its own.
	 */
	public boolean canShowOption(int optionId) {
		boolean result=isOptionVisible(optionId);
		if(!result) return false;
		switch(optionId)
		{
			case 10023:
			case 10024:
				result=true;
				break;
			case 10025:
				result=!(isOptionVisible(10023));
				break;
			case 10026:
				result=!(isOptionVisible(10023) ||
						isOptionVisible(10025));
				break;
			case 10027:
				result=true;
				break;
			case 10028:
				result=!(isOptionVisible(10027));
				break;
			case 10029:
				result=!(isOptionVisible(10027) ||
						isOptionVisible(10028));
				break;
			case 10030:
				result=!(isOptionVisible(10027) ||
						isOptionVisible(10028) ||
						isOptionVisible(10029));
				break;
			case 10031:
				result=!(isOptionVisible(10027) ||
						isOptionVisible(10028) ||
						isOptionVisible(10029) ||
						isOptionVisible(10030));
				break;
			case 10032:
			case 10033:
				result=true;
			break;
			default:
				result=false;
				break;
		}
		return  result;
	}
	
	/**
	 * True when a later option in the same group is visible, so this option heads a hidden tail.
	 * For example, 10028 is true if any of 10029–10031 is visible. 10031 and ids outside the
	 * groups give false.
	 */
	public boolean canHideOption(int optionId) {
		boolean result;
		switch(optionId){
			case 10023:
				result=(isOptionVisible(10025) ||
						isOptionVisible(10026));
				break;
			case 10025:
				result=isOptionVisible(10026);
				break;
			case 10027:
				result=(isOptionVisible(10028) ||
						isOptionVisible(10029) ||
						isOptionVisible(10030) ||
						isOptionVisible(10031));
				break;
			case 10028:
				result=(isOptionVisible(10029) ||
						isOptionVisible(10030) ||
						isOptionVisible(10031));
				break;
			case 10029:
				result=(isOptionVisible(10030) ||
						isOptionVisible(10031));
				break;
			case 10030:
				result=isOptionVisible(10031);
				break;
			default:
				result=false;
				break;
		}
		return result;
	}
	
	/**
	 * Options 10027–10031 are checked when their matching fragment type is current: messages,
	 * forum, public files, marks and info in that order. 10024 follows ComplexScheme for this
	 * element, and 10033 is always checked.
	 */
	public boolean isOptionChecked(int optionId) {
		boolean result;
		switch(optionId){
			case 10024:
				result=ComplexScheme.isEnabled(categoryId,elementId);
				break;
			case 10027:
				result=this.isTabFragment();
				break;
			case 10028:
				result=this.isElementFragment();
				break;
			case 10029:
				result=this.isAttachmentFragment();
				break;
			case 10030:
				result=this.isFormFragment();
				break;
			case 10031:
				result=this.isInfoFragment();
				break;
			case 10033:
				result=true;
				break;
			default:
				result=false;
				break;
		}
		return  result;
	}

	/**
	 * Each option in the groups is enabled when an earlier sibling is visible. For 10031 it is
	 * also enabled when 10027 is not visible. Any id without a case, including 10023 and 10027, is
	 * never enabled here.
	 */
	public boolean canEnableOption(int optionId) {
		boolean result;
		switch(optionId)
		{
			case 10025:
				result=isOptionVisible(10023);
				break;
			case 10026:
				result=isOptionVisible(10025) || isOptionVisible(10023);
				break;
			case 10028:
				result=isOptionVisible(10027);
				break;
			case 10029:
				result=isOptionVisible(10028) || isOptionVisible(10027);
				break;
			case 10030:
				result=isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);
				break;
			case 10031:
				result=isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || !isOptionVisible(10027);
				break;
			default:
				result=false;
				break;
		}
		return result;
	}
	
	/**
	 * The base class gets the first chance. The controller sees only messages the base class did
	 * not handle, and false is returned when the controller is missing.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(super.handleMessage(msg)){
			return true;
		}
		if(elementController!=null) {
			return elementController.handleMessage(msg);
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.handleMessage");
		}
		return false;
	}
	
	/**
	 * A menu id is visible if the controller can handle it. Otherwise the base class decides, and
	 * it also decides alone when there is no controller.
	 */
	@Override
	public  boolean isOptionVisible(int menuOptionId){
		boolean result=false;
		if(elementController!=null){
			result=this.elementController.canHandleAction(menuOptionId);
			if(!result){
				result=super.isOptionVisible(menuOptionId);
			}
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.isOptionVisible");
			result=super.isOptionVisible(menuOptionId);
		}

		return  result;
	}
	
	/**
	 * Forces a refresh only when the marks fragment is current. Other fragments are left alone.
	 */
	@Override
	public void refreshFormFragment() {
		if(elementController!=null) {
			Fragment currentFragment=elementController.getCurrentFragment();
			if(currentFragment!=null){
				if(currentFragment instanceof OneElementMarksFragment) {
					OneElementMarksFragment oneElementMarksFragment=(OneElementMarksFragment) currentFragment;
					oneElementMarksFragment.onRefreshRequested(true);
				}
			}
		}
	}

	
	public boolean tryProcessBack() {
		return sendActionToFragment(1);
	}
	
	// action 1 is the back action
	public boolean sendActionToFragment(int action) {
		boolean result=false;
		try {
			if(elementController!=null) {
				Fragment fragment=elementController.getCurrentFragment();
				if (fragment!=null)
				{
					if(action==1) {
						if (fragment instanceof ForumFragment)
						{
							ForumFragment forumFragment = (ForumFragment) fragment;
							forumFragment.onBackPressed();
							result = true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return  result;
	}
	
	/**
	 * Tab widths depend on the screen width, so they are recomputed after rotation or resize.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(elementController!=null) {
			this.elementController.updateTabsWidth();
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.onConfigurationChanged");
		}
	}
	
	/**
	 * A visible overlay closes the activity first. Otherwise the controller may consume the press,
	 * and only an unconsumed press reaches the base class.
	 */
	@Override
	public void onBackPressed() {
		if(this.overlayView!=null && this.overlayView.getVisibility() == View.VISIBLE) {
			this.closeActivity();
			return;
		}
		boolean processed=false;
		if(elementController!=null) {
			processed=this.elementController.onBackPressed();
		}
		if(!processed) super.onBackPressed();
	}
	
	/**
	 * Clears the controller's search filter before the base class closes, so no filter state
	 * outlives the screen.
	 */
	@Override
	public void closeActivity() {
		if(elementController!=null)
		{
			this.elementController.showSearchFilter(
					null,
					false,null,null);
		}
		super.closeActivity();
	}
	
	public void switchToForumsTab() {
		if(elementController!=null) {
			elementController.launchFragment(StringUtils.getString(this, R.string.action_element_forums),
					null,false);
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.switchToForumsTab");
		}
	}

	/**
	 * A successful mark edit with a positive increment id (missing ids read as -1) makes the
	 * current marks fragment adjust its filters to show that mark. File picker results go to the
	 * public files fragment's presenter. Both are ignored when another fragment is current.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ElementMarksController.REQUEST_EDIT_MARK)
		{
			if (resultCode == RESULT_OK)
			{
				int incrementId=BundleUtils.getIntExtra(data, "mark_edit_increment_id_param",-1);
				AppLog.debug("MARKINCRID","onActivityResult id="+String.valueOf(incrementId));
				if (incrementId > 0)
				{
					if(elementController!=null)
					{
						Fragment currentFragment=elementController.getCurrentFragment();
						if(currentFragment!=null)
						{
							if(currentFragment instanceof OneElementMarksFragment)
							{
								OneElementMarksFragment oneElementMarksFragment=(OneElementMarksFragment)currentFragment;
								oneElementMarksFragment.changeFiltersForMarkToBeVisible(incrementId);
							}

						}
					}
				}
			}
		}
		else if (requestCode == WebDavOpener.REQUEST_PICK_FILE){
			if(elementController!=null) {
				Fragment currentFragment=elementController.getCurrentFragment();
				if(currentFragment!=null) {
					if(currentFragment instanceof OtherUserPublicFilesFragment){
						OtherUserPublicFilesFragment fragment=(OtherUserPublicFilesFragment)currentFragment;
						ActivityCallbacks.handleResult(requestCode,resultCode,data,
								fragment.presenter);
					}
				}
			}
		}
	}

	/**
	 * The layout must be set before initFromBundle, which looks up views by id. The timing call
	 * returns a start value that the closing call takes back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		long t=AppLog.logTiming("OEA.create>",0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_element_pager);
		{
			Bundle extras=extractArgs(savedInstanceState);
			initFromBundle(extras);
		}
		AppLog.logTiming("OEA.create<",t);
	}
	/**
	 * Reuses the existing controller instead of reinitialising. It launches the requested
	 * fragment, or info, with firstLaunch true. The mark search string is added only when
	 * non-empty, while the reminder key is always put, possibly as "".
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null){
			HashMap<String,String> overrideBundleParamsMap=new HashMap<String,String>();
			String startFragment=null;
			int categoryId=-1;
			{
				categoryId=Element.parseElementId(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).type;
				startFragment=BundleUtils.getStringExtra(intent,"one_element_start_fragment","");
				overrideBundleParamsMap.put("marks_try_open_reminder",BundleUtils.getStringExtra(intent, "marks_try_open_reminder", ""));
				String markSearchString=BundleUtils.getStringExtra(intent, "marks_search_string", "");
				if(markSearchString.length()>0) overrideBundleParamsMap.put("marks_search_string",markSearchString);
				// copyExtra is used for keys that are forwarded only if the intent carries them.
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"bundle_param_element");
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"marks_folder_id");
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"forum_msg_ser_id");
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"forum_msg_num_id");
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"forum_msg_root_ser_id");
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"forum_msg_root_num_id");
				BundleUtils.copyExtra(intent,overrideBundleParamsMap,"forums_start_search_string");
			}
			if(elementController!=null){
				if(startFragment!=null && startFragment.length()>0)
					elementController.launchFragment(startFragment,overrideBundleParamsMap,true);
				else
					elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), overrideBundleParamsMap,true);
			}
			else{
				AppLog.logMissing("elementRepresentationController",
						"element.onNewIntent");
			}
		}
	}
	@Override
	public void onResume() {
	long t=AppLog.logTiming("OEA.resume>",0);
		super.onResume();
		AppLog.logTiming("OEA.resume<",t);
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if(elementController!=null){
			Fragment currentFragment=elementController.getCurrentFragment();
			if(currentFragment!=null){
				if(currentFragment instanceof ForumFragment){
					ForumFragment forumFragment=(ForumFragment)currentFragment;
					forumFragment.notifyUserInteraction("onUserInteraction");
				}
			}
		}
	}
	/**
	 * Stores first_launch false and the formatted element id, then lets the controller add its own
	 * state. Any exception is swallowed, so a partial bundle can result.
	 */
	@Override
	public void saveState(final Bundle outState) {
		if(outState==null) return;
		try{
			BundleUtils.putBoolean(outState, "one_element_first_launch", false);
			BundleUtils.putString(outState,"bundle_param_element",Element.formatElementId(categoryId,elementId));
			if(elementController!=null){
				elementController.saveState(outState,false);
			}
		}
		catch(Exception e){
		}
	}
	/**
	 * Builds menu entries for option ids 10023–10031 and 10033 from the show, check, enable and
	 * hide rules above. Every other id goes to the base class.
	 */
	@Override
	public BaseActivity.OptionItem createOption(int menuId){
		BaseActivity.OptionItem result=null;
		switch(menuId){
			case 10023:
			case 10024:
			case 10025:
			case 10026:
			case 10027:
			case 10028:
			case 10029:
			case 10030:
			case 10031:
			case 10033:
				boolean visible=canShowOption(menuId);
				boolean checked=isOptionChecked(menuId);
				boolean enabled=canEnableOption(menuId);
				boolean hasChildren=canHideOption(menuId);
				ArrayList<MenuItemData>mItems=null;
				{
					String tick=null;
					// The tick is taken from this option's own checked state before the 10033
					// branch reuses the variable, so the parent's tick is not affected by its
					// children.
					if(checked) tick="vmg_menu_tick";

					boolean collapseExpand=false;
					// Option 10033 becomes a collapsible parent holding 10027, 10028, 10030 and
					// 10031, each ticked when checked. 10029 is inserted before 10030 only when
					// files can be opened for this element.
					if(menuId==10033){
						String fTick=null;
						String faTick=null;
						String tFaTick=null;
						String fmTick=null;

						checked=this.isOptionChecked(10027);
						if(checked) fTick="vmg_menu_tick";
						checked=this.isOptionChecked(10028);
						if(checked) faTick="vmg_menu_tick";
						checked=this.isOptionChecked(10030);
						if(checked) tFaTick="vmg_menu_tick";
						checked=this.isOptionChecked(10031);
						if(checked) fmTick="vmg_menu_tick";

						MenuItemData forumElementItem=new MenuItemData(10027,false,false,
								true,fTick,null,false,false);
						MenuItemData tabfilesElementItem=new MenuItemData(10028,false,true,
								true,faTick,null,false,true);
						MenuItemData marksElementItem=new MenuItemData(10030,false,true,
								true,tFaTick,null,false,true);
						MenuItemData infoElementItem=new MenuItemData(10031,false,true,
								false,fmTick,null,false,true);
						mItems=new ArrayList<MenuItemData>();
						mItems.add(forumElementItem);
						mItems.add(tabfilesElementItem);
						if(BaseActivity.canOpenFiles(elementId,categoryId)) {
							String pTick=this.isOptionChecked(10029)?"vmg_menu_tick":null;
							mItems.add(new MenuItemData(10029,false,true,
									true,pTick,null,false,true));
						}
						mItems.add(marksElementItem);
						mItems.add(infoElementItem);

						collapseExpand=true;
					}

					result=this.createMenuEntry(menuId,visible, enabled,hasChildren, tick,mItems, false,false, collapseExpand);
				}
				break;
			default:
				result=super.createOption(menuId);
				break;
		}
		return result;
	}
	/**
	 * Adds the parent 10033 and the ids 10023–10026 in that order. 10027–10031 are not added here
	 * and appear as children of 10033.
	 */
	@Override
	public void addOptionIds(ArrayList<Integer> ids){
		if(ids==null) return;
		ids.add(10033);
		ids.add(10023);
		ids.add(10024);
		ids.add(10025);
		ids.add(10026);
	}
	@Override
	public Element getActiveElement(){
		return null;
	}
	/**
	 * Names the activity together with the current fragment's description, or "???" when there is
	 * no controller.
	 */
	@Override
	public String getTitleName(){
		return String.format("OneElementActivity>%s",elementController!=null?
				BaseFragment.describeFragment(elementController.getCurrentFragment()):"???");
	}
	/**
	 * The controller handles the click first. The base class gets it only when the controller did
	 * not handle it or is missing.
	 */
	@Override
	public boolean onOptionClick(int menuItemId){
		boolean result=false;
		if(elementController!=null){
			result=this.elementController.handleAction(menuItemId);
		}
		else{
			AppLog.logMissing("elementRepresentationController",
					"element.processOptionClick");
		}
		if(!result) result=super.onOptionClick(menuItemId);
		return result;
	}

}
