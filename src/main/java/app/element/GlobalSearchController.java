/*
 * Drives the tabbed global search screen with four search pages (elements, messages, forums,
 * marks, as types 0–3), shown one of three ways chosen by the useViewPager and useCustomTabs
 * flags: a ViewPager2 with a TabLayout, a custom tab strip, or a TabHost that swaps fragments in a
 * container. The host constructs the controller with the start type, initial query, checkbox
 * state, default element and saved page history, then calls bindViews, which builds the tabs and
 * opens the start page. In pager mode a page-change callback keeps a stack of the pages the user
 * left, and onBackPressed pops it to walk back. Each page change also updates the label that
 * getLabel returns and that the ChangeListener is told about. saveState writes the current page,
 * the visible fragment's query and checkbox state, and the history stack into a Bundle.
 */
package app.element;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapter.SearchPagerAdapter;
import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.contacts.BaseFragment;
import app.contacts.ContactsFragment;
import account.AccountType;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import ui.TabViewFactory;
import util.StringUtils;

public class GlobalSearchController implements View.OnClickListener {

	/**
	 * Chosen once, when the class loads, from the account type. It is the label for page 0 and the
	 * starting value of currentLabel.
	 */
	public static final String defaultElementsLabel = AccountType.isCorporate() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";

	/**
	 * setupTabs checks useViewPager first, so useCustomTabs picks between the custom strip and the
	 * TabHost only when the pager is off. invalidateTabsWidth and syncLabelForFragment test
	 * useCustomTabs directly.
	 */
	private boolean useCustomTabs = true;
	private LinearLayout contentLayout = null;
	private HorizontalScrollView tabScroll = null;
	private TabStripController tabsController;
	private TabHost tabHost;
	private TabLayout tabLayout = null;
	private ViewPager2 viewPager = null;
	/**
	 * Set just before syncLabelForFragment switches the TabHost tab, so the tab-change listener
	 * skips relaunching. The listener clears it on that next event.
	 */
	private boolean suppressTabChange = false;
	/**
	 * Saved page-history stack as text. setupTabs parses it with StringUtils.parseIntStack, and
	 * saveState writes the live stack back with formatIntStack.
	 */
	public String historyString;
	private String currentLabel = defaultElementsLabel;
	/**
	 * Titles of the tabs added in the custom-strip and TabHost modes, in order; findTabName
	 * matches against them.
	 */
	private ArrayList<String> tabNames = new ArrayList<String>();
	/**
	 * Fetched lazily from fragmentManagerProvider by getFragmentManager and then kept.
	 */
	FragmentManager fragmentManager = null;
	private boolean useViewPager = true;

	private BaseActivity activity;
	private WidthProvider widthProvider;
	private ChangeListener changeListener;
	private FragmentManagerProvider fragmentManagerProvider;
	private int containerId;
	private int startType;
	private String initialSearch;
	private String checkboxString;
	public Element defaultElement;
	private SearchPagerAdapter adapter;
	/**
	 * Pages left before the current one, newest on top.
	 */
	private Stack<Integer> pageHistory;
	/**
	 * Position the pager currently shows. It is -1 until initializeTabs sets it to the start type.
	 */
	private int currentPage = -1;
	/**
	 * While true, onPageSelected pushes the page being left. onBackPressed clears it so its own
	 * page change is not recorded, and the next onPageSelected sets it again.
	 */
	private boolean skipHistoryPush;

	/**
	 * Supplies the width used to spread the TabHost tabs; without one, the activity's screen width
	 * is used.
	 */
	public interface WidthProvider {
		int getWidth();
	}

	/**
	 * Told, through notifyChanged, whenever the label may have changed.
	 */
	public interface ChangeListener {
		void onChanged();
	}

	public interface FragmentManagerProvider {
		FragmentManager get();
	}

	/**
	 * Only stores its arguments; nothing is built until bindViews. initialSearch and
	 * checkboxString must not be null, because initializeTabs reads their lengths.
	 */
	public GlobalSearchController(
		BaseActivity activity,
		WidthProvider widthProvider,
		ChangeListener changeListener,
		FragmentManagerProvider fragmentManagerProvider,
		int containerId,
		int startType,
		String initialSearch,
		String checkboxString,
		Element defaultElement,
		String historyString){
		this.activity = activity;
		this.widthProvider = widthProvider;
		this.changeListener = changeListener;
		this.fragmentManagerProvider = fragmentManagerProvider;
		this.containerId = containerId;
		this.startType = startType;
		this.initialSearch = initialSearch;
		this.checkboxString = checkboxString;
		this.defaultElement = defaultElement;
		this.historyString = historyString;
	}

	/**
	 * Builds the four search tabs for whichever mode is active. In pager mode it returns before
	 * making any adapter if either the pager or the tab layout is missing.
	 */
	private void setupTabs(){
		if(useViewPager){
			if(viewPager == null || tabLayout == null){
				return;
			}

			// Encodes the default element as typeId:id, so type 5 and id 42 give "5:42". With no
			// default element, each page gets an empty string.
			String defaultElementRaw = (defaultElement != null)
				? String.format("%d%s%d", defaultElement.getTypeId(), Character.valueOf(':'), defaultElement.getId())
				: "";

			// queryForType gives the initial query only to the start type's page: with startType
			// 1, the messages page gets it and the others start empty. Only the elements page
			// receives the checkbox state.
			SearchPagerAdapter.PageInfo elementsPage = new SearchPagerAdapter.PageInfo(queryForType(0, initialSearch),
				checkboxString, defaultElementRaw, "elements_search");

			SearchPagerAdapter.PageInfo messagesPage = new SearchPagerAdapter.PageInfo(queryForType(1, initialSearch),
				"", defaultElementRaw, "messages_search");

			SearchPagerAdapter.PageInfo forumsPage = new SearchPagerAdapter.PageInfo(queryForType(2, initialSearch),
				"", defaultElementRaw, "forums_search");

			SearchPagerAdapter.PageInfo marksPage = new SearchPagerAdapter.PageInfo(queryForType(3, initialSearch),
				"", defaultElementRaw, "marks_search");

			ArrayList<SearchPagerAdapter.PageInfo> pages = new ArrayList<SearchPagerAdapter.PageInfo>();
			pages.add(elementsPage);
			pages.add(messagesPage);
			pages.add(forumsPage);
			pages.add(marksPage);

			// Tags are in the same order as the pages, so index n of each list describes page n,
			// matching types 0–3.
			ArrayList<String> tableTags = new ArrayList<String>();
			tableTags.add("elements_search");
			tableTags.add("messages_search");
			tableTags.add("forums_search");
			tableTags.add("marks_search");

			adapter = new SearchPagerAdapter(
				activity.getSupportFragmentManager(),
				activity.getLifecycle(),
				activity,
				tableTags,
				pages
			);

			viewPager.setAdapter(adapter);

			// A limit of pageCount - 1 (3 here) keeps every other page around the current one
			// alive, so all four pages stay created while the user moves between them.
			int pageCount = pages.size();
			if(pageCount > 1){
				viewPager.setOffscreenPageLimit(pageCount - 1);
			}

			// The mediator's strategy leaves the tabs blank. Their texts are filled in by the loop
			// below, after attach has created them.
			new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
				@Override
				public void onConfigureTab(TabLayout.Tab tab, int position) {
				}
			}).attach();

			// A stack of the pages viewed before the current one, restored from saved state. The
			// start page is the current page, so it is not on it.
			pageHistory = StringUtils.parseIntStack(historyString);
			// A missing or empty saved history starts a fresh stack.
			if(pageHistory == null || pageHistory.size() == 0){
				pageHistory = new Stack<Integer>();
			}

			// remembers the previously shown page for back navigation
			viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageSelected(int position) {
					// Only a real change records the page left; the pager also reports the page it
					// already shows.
					if(skipHistoryPush && position != currentPage){
						pageHistory.push(currentPage);
					}
					else{
						skipHistoryPush = true;
					}
					currentPage = position;
					updateLabelForPage(position);
				}
			});

			// Armed here so the first real page change after setup is recorded.
			skipHistoryPush = true;

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
			tabLayout.setLayoutParams(layoutParams);

			int tabCount = tabLayout.getTabCount();
			for(int tabIndex = 0; tabIndex < tabCount; tabIndex++){
				tabLayout.getTabAt(tabIndex).setText(adapter.getPageTitle(tabIndex));
			}
		}
		else if(useCustomTabs){
			// Custom-strip mode: shows the strip container and its scroller, then builds one tab
			// per search type.
			if(contentLayout != null){
				contentLayout.setVisibility(View.VISIBLE);
			}
			if(tabScroll != null){
				tabScroll.setVisibility(View.VISIBLE);
			}

			tabsController = new TabStripController();
			int activeTabColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
			int inactiveTabColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
			// The strip is keyed "search_tabs". It colors the active tab with the search-panel
			// color and the other tabs with the primary color.
			tabsController.init("search_tabs", activity, contentLayout, tabScroll, 1, activeTabColor, inactiveTabColor);

			View.OnClickListener tabClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v == null){
						return;
					}
					// Each tab view carries its title as its tag, and launchTab maps that title
					// back to a search type.
					String tabTag = (String) v.getTag();
					if(tabTag == null){
						return;
					}
					launchTab(tabTag, 0, null, false);
				}
			};

			TabViewFactory tabViewFactory = new TabViewFactory() {
				@Override
				public LinearLayout createTabView(String label, boolean selected) {
					if(label == null){
						return null;
					}
					if(!BaseActivity.isAlive(activity)){
						return null;
					}

					String iconSpec;
					if(label.equals(StringUtils.getString(activity, R.string.action_global_search_elements))){
						iconSpec = "@drawable;vmg_empty;" + StringUtils.valueOrDefault("vmg_search_contacts", "");
					}
					else if(label.equals(StringUtils.getString(activity, R.string.action_global_search_messages))){
						iconSpec = "@drawable;vmg_empty;" + StringUtils.valueOrDefault("vmg_search_messages", "");
					}
					else if(label.equals(StringUtils.getString(activity, R.string.action_global_search_forums))){
						iconSpec = "@drawable;vmg_empty;" + StringUtils.valueOrDefault("vmg_search_forums", "");
					}
					else if(label.equals(StringUtils.getString(activity, R.string.action_global_search_marks))){
						iconSpec = "@drawable;vmg_empty;" + StringUtils.valueOrDefault("vmg_search_marks", "");
					}
					else{
						iconSpec = "@drawable;vmg_empty;" + StringUtils.valueOrDefault(null, "");
					}

					Drawable iconDrawable = ResourceUtils.getDrawable(iconSpec);
					// A new mutated copy is made from the constant state, so changing this icon
					// does not alter the shared drawable.
					iconDrawable = iconDrawable.getConstantState().newDrawable().mutate();

					View tabView = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
					((TextView) tabView.findViewById(R.id.tabIndicatorText)).setVisibility(View.GONE);
					ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tabIndicatorImg);
					ResourceUtils.setSize(tabIcon, ResourceUtils.getTabIconSize().width, ResourceUtils.getTabIconSize().height);
					tabIcon.setScaleType(ImageView.ScaleType.FIT_XY);
					tabIcon.setImageDrawable(iconDrawable);

					LinearLayout wrapper = new LinearLayout(activity);
					wrapper.addView(tabView);
					return wrapper;
				}
			};

			// Stops before adding tabs if the activity is no longer alive.
			if(!BaseActivity.isAlive(activity)){
				return;
			}

			String tabTitle;

			tabTitle = StringUtils.getString(activity, R.string.action_global_search_elements);
			tabsController.addTab(tabTitle, tabClickListener, tabViewFactory);
			tabNames.add(tabTitle);

			tabTitle = StringUtils.getString(activity, R.string.action_global_search_messages);
			tabsController.addTab(tabTitle, tabClickListener, tabViewFactory);
			tabNames.add(tabTitle);

			tabTitle = StringUtils.getString(activity, R.string.action_global_search_forums);
			tabsController.addTab(tabTitle, tabClickListener, tabViewFactory);
			tabNames.add(tabTitle);

			tabTitle = StringUtils.getString(activity, R.string.action_global_search_marks);
			tabsController.addTab(tabTitle, tabClickListener, tabViewFactory);
			tabNames.add(tabTitle);

			// Widths are recomputed once all four tabs exist, then the first tab is selected.
			tabsController.invalidateTabsWidth();
			tabsController.selectTab(0);
		}
		else{
			// TabHost mode: the custom strip is hidden and the TabHost's own widget holds the
			// tabs.
			if(contentLayout != null){
				contentLayout.setVisibility(View.GONE);
			}
			if(tabScroll != null){
				tabScroll.setVisibility(View.GONE);
			}

			if(tabHost == null){
				Logger.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
				return;
			}

			// TabHost.setup is required before addTab when the host comes from a layout.
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

			addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
			addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
			addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
			addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");

			invalidateTabsWidth();

			// Selecting a tab launches its fragment. The exception is when syncLabelForFragment
			// moved the tab itself; that single event only clears suppressTabChange.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabName) {
					if(!suppressTabChange){
						launchTab(tabName, 0, null, false);
					}
					else{
						suppressTabChange = false;
					}
				}
			});
		}
	}

	/**
	 * Spreads the screen width over the TabHost tabs as layout weights. With custom tabs on, it
	 * hands off to the strip controller instead, or logs a warning when no strip has been built.
	 */
	private void invalidateTabsWidth(){
		Logger.debug("GSRC", ">tabs:gsearch");
		if(useCustomTabs){
			if(tabsController != null){
				tabsController.invalidateTabsWidth();
				return;
			}
			Logger.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
			return;
		}
		if(tabHost == null){
			Logger.warn("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
			return;
		}

		LinearLayout.LayoutParams lp;
		View v;

		int count = tabHost.getTabWidget().getTabCount();
		int max = 0, total = 0, h = 0;
		ArrayList<Integer> widths = new ArrayList<Integer>();

		// Measures each tab to collect its width, the widest width and the greatest height. A
		// missing child counts as width 0.
		for(int i = 0; i < count; i++){
			v = tabHost.getTabWidget().getChildAt(i);
			int vw = 0;
			if(v != null){
				lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				v.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				vw = v.getMeasuredWidth();
				int vh = v.getMeasuredHeight();
				if(vw > max) max = vw;
				if(vh > h) h = vh;
				total += vw;
			}
			Logger.debug("GSRC", String.format(">tabs:gsearch %d need %d",
				Integer.valueOf(i),
				Integer.valueOf(vw)));

			widths.add(Integer.valueOf(vw));
		}

		// Every tab gets the greatest measured height plus 10dp.
		h += ViewUtils.dpToPx(10.0f, activity);

		int width = getScreenWidth();
		Logger.debug("GSRC", String.format(">tabs:gsearch max -> %d", Integer.valueOf(max)));
		Logger.debug("GSRC", String.format(">tabs:gsearch screen - %d", Integer.valueOf(width)));
		Logger.debug("GSRC", String.format(">tabs:gsearch total - %d", Integer.valueOf(total)));

		// Runs when the tabs do not already fill the width exactly. If an equal share is narrower
		// than the widest tab, widths are scaled in proportion to the measured ones; otherwise
		// every tab gets the equal share. For example, width 600 with tabs 200, 250, 200, 230
		// (total 880) gives a share of 150, which is under 250, so the tabs become 136, 170, 136,
		// 156.
		if(width != total && total > 0){
			float avWidth = (float) width / count;
			Logger.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", Integer.valueOf((int) avWidth)));
			boolean stable = avWidth < max;
			float measuredTotal = total;

			total = 0;
			// раскинем ширину пропорционально размеру иконок
			for(int i = 0; i < count; i++){
				int w = (int) ((stable) ? width * (float) widths.get(i) / measuredTotal : avWidth);
				total += w;
				widths.set(i, w);
			}

			// остаток размазываем поровну между иконками
			int left = width - total + (count - 1), col;
			if(left > 0){
				col = (int) (left / (float) count);
				int l = left - col * count;
				Logger.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d",
					Integer.valueOf(left),
					Integer.valueOf(col),
					Integer.valueOf(l)));

				for(int i = 0; i < count; i++){
					int w = widths.get(i);
					w += col;
					if(l > 0){
						w += 1;
						l--;
					}
					Logger.debug("GSRC", String.format(">tabs:gsearch %d w -> %d",
						Integer.valueOf(i),
						Integer.valueOf(w)));
					widths.set(i, w);
				}
			}
		}

		// Widths become weights and the weight sum is their total, so each tab takes its
		// proportion of the widget's width.
		width = 0;
		for(int i = 0; i < count; i++){
			v = tabHost.getTabWidget().getChildAt(i);
			if(v != null){
				lp = (LinearLayout.LayoutParams) v.getLayoutParams();
				int column = widths.get(i);
				lp.weight = column;
				width += column;
				Logger.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d",
					Integer.valueOf(i),
					Integer.valueOf(column)));
				lp.height = h;

				v.setLayoutParams(lp);
			}
		}

		tabHost.getTabWidget().setWeightSum(width);
	}

	/**
	 * Adds one TabHost tab tagged with its title string and shown by an icon-only indicator. The
	 * title also goes into tabNames so findTabName can match it. Does nothing if the activity is
	 * gone, and only logs when there is no tab host.
	 */
	private void addTab(int titleResId, String iconSpec){
		if(!BaseActivity.isAlive(activity)){
			return;
		}

		if(tabHost != null){
			TabHost.TabSpec tabSpec;
			Drawable icon;
			String tag = activity.getString(titleResId);
			tabSpec = tabHost.newTabSpec(tag);
			icon = ResourceUtils.getDrawable(iconSpec);
			// A mutated copy, so changes to this tab's icon stay off the shared drawable.
			icon = icon.getConstantState().newDrawable().mutate();


			View indicatorView = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
			((TextView) indicatorView.findViewById(R.id.tabIndicatorText)).setVisibility(View.GONE);
			ImageView img = (ImageView) indicatorView.findViewById(R.id.tabIndicatorImg);
			ResourceUtils.setSize(img, ResourceUtils.getTabIconSize().width, ResourceUtils.getTabIconSize().height);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageDrawable(icon);

			tabSpec.setIndicator(indicatorView);
			// Every tab points at the host's shared tabcontent view.
			tabSpec.setContent(android.R.id.tabcontent);
			tabHost.addTab(tabSpec);
			tabNames.add(tag);

			// The tab just added is the last child, so its index is count - 1.
			int idx = tabHost.getTabWidget().getTabCount() - 1;
			tabHost.getTabWidget().getChildAt(idx).setBackgroundResource(
				R.drawable.search_tab_background
			);
		}
		else{
			Logger.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
		}
	}

	@Override
	public void onClick(View v){

	}

	/**
	 * In pager mode, returns the shown page's fragment as a ContactsFragment, or null if the
	 * lookup or the cast throws. Otherwise returns the fragment in containerId, or null when there
	 * is no fragment manager.
	 */
	private Fragment currentFragment(){
		if(useViewPager && viewPager != null && adapter != null){
			Fragment result = null;

			try{
				return (ContactsFragment) adapter.getFragment(viewPager.getCurrentItem());
			}
			catch(Exception e){
				return result;
			}
		}
		getFragmentManager();
		return (fragmentManager != null) ? fragmentManager.findFragmentById(containerId) : null;
	}

	/**
	 * Any type other than 1, 2 or 3 maps to the elements tag.
	 */
	public static String tagForType(int type){
		switch(type){
			case 1:
				return "messages_search";
			case 2:
				return "forums_search";
			case 3:
				return "marks_search";
		}
		return "elements_search";
	}

	/**
	 * Inverse of tagForType for the four search tags. "services_search" gives -10, and null or any
	 * other tag gives -1.
	 */
	public static int typeForTag(String tag){
		if(tag != null){
			switch(tag){
				case "elements_search":
					return 0;
				case "messages_search":
					return 1;
				case "forums_search":
					return 2;
				case "marks_search":
					return 3;
				case "services_search":
					return -10;
				default:
					break;
			}
		}
		return -1;
	}

	private String queryForType(int type, String initialSearch){
		if(type == startType){
			return initialSearch;
		}
		return "";
	}

	/**
	 * Returns the stored tab name equal to label, or "" when label is null, empty or not
	 * registered.
	 */
	private String findTabName(String label){
		if(label != null && label.length() > 0){
			int i, count = tabNames.size();
			for(i = 0; i < count; i++){
				String name = tabNames.get(i);
				if(label.equals(name)){
					return name;
				}
			}
		}
		return "";
	}

	/**
	 * setupTabs must run first so the pager has its adapter before the current item is set. In
	 * pager mode the pages already carry the query through PageInfo; the arguments map reaches
	 * fragments only through launchTab in the other modes.
	 */
	private void initializeTabs(){
		setupTabs();
		HashMap<String, String> arguments = new HashMap<String, String>();
		if(initialSearch.length() > 0){
			arguments.put("search_fragment_search_string", initialSearch);
		}
		if(checkboxString.length() > 0){
			arguments.put("search_fragment_checkbox_string", checkboxString);
		}
		if(useViewPager){
			// Set before moving the pager so showing the start page records nothing.
			currentPage = startType;
			viewPager.setCurrentItem(startType, true);
		}
		else {
			launchTab(getTabTitle(startType), 0, arguments, true);
		}
	}

	/**
	 * Entry point after construction: takes the views for every mode and builds the tabs right
	 * away. Views for the other modes may be null, since each branch checks the ones it needs.
	 */
	public void bindViews(TabHost tabHost, LinearLayout contentLayout, HorizontalScrollView tabScroll, TabLayout tabLayout, ViewPager2 viewPager){
		this.tabHost = tabHost;
		this.contentLayout = contentLayout;
		this.tabScroll = tabScroll;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
		initializeTabs();
	}

	/**
	 * Maps pager positions 0–3 to their labels; any other position keeps the old label. The
	 * listener is notified in every case.
	 */
	public void updateLabelForPage(int position){
		switch(position){
			default:
				break;
			case 0:
				currentLabel = defaultElementsLabel;
				break;
			case 1:
				currentLabel = "В переписках";
				break;
			case 2:
				currentLabel = "В каналах";
				break;
			case 3:
				currentLabel = "В пометках";
				break;
		}
		notifyChanged();
	}

	/**
	 * Updates the label from a tab title. In pager mode it only sets the label, without notifying,
	 * and tabName must not be null. Otherwise it first moves the TabHost or strip to tabName when
	 * the current tag is not a prefix of it, then sets the label. Without a tab host it only logs.
	 */
	public void syncLabelForFragment(String tabName){
		if(useViewPager){
			if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))){
				currentLabel = defaultElementsLabel;
			} else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))){
				currentLabel = "В переписках";
			} else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))){
				currentLabel = "В каналах";
			} else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))){
				currentLabel = "В пометках";
			}
			return;
		}
		if(tabHost != null){
			String currentTabTag = StringUtils.valueOrDefault(
				useCustomTabs ? tabsController.getCurrentTabTag() : tabHost.getCurrentTabTag(), "");

			if(tabName != null && !tabName.startsWith(currentTabTag)){
				String name = findTabName(tabName);
				if(name.length() > 0){
					if(useCustomTabs){
						if(tabsController != null){
							tabsController.setCurrentTabByTag(name);
						}
					}
					else{
						// Tells the tab-change listener that this switch comes from here, so it
						// does not launch the tab again.
						suppressTabChange = true;
						tabHost.setCurrentTabByTag(name);
					}
				}
			}

			if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))){
				currentLabel = defaultElementsLabel;
			}
			else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))){
				currentLabel = "В переписках";
			}
			else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))){
				currentLabel = "В каналах";
			}
			else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))){
				currentLabel = "В пометках";
			}
		}
		else{
			Logger.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!",
				StringUtils.valueOrDefault(tabName, "(null)")));
		}
	}

	/**
	 * Opens the tab whose title is tabName. Any title other than the four search titles gives type
	 * -1, which opens nothing. Pager mode hands state to that page's fragment and moves the pager;
	 * the other modes add or reshow a fragment in containerId through a transaction.
	 */
	public synchronized void launchTab(String tabName, int initialCount, HashMap<String, String> arguments, boolean init){
		int type = -1;
		if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_elements))){
			type = 0;
		}
		else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_messages))){
			type = 1;
		}
		else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_forums))){
			type = 2;

		}
		else if(tabName.equals(StringUtils.getString(activity, R.string.action_global_search_marks))){
			type = 3;
		}

		if(useViewPager){
			if(viewPager != null && adapter != null && type >= 0){
				// The fragment receives this as pending state: its search type, the default
				// element as typeId:id, and each argument as a string.
				Bundle state = new Bundle();
				BundleUtils.putInt(state, "search_fragment_type", type);
				if(defaultElement != null){
					BundleUtils.putString(state, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
						String.format("%d%s%d", defaultElement.getTypeId(), Character.valueOf(':'), defaultElement.getId()));
				}
				if(arguments != null){
					for(Map.Entry<String, String> entry : arguments.entrySet()){
						BundleUtils.putString(state, entry.getKey(), entry.getValue());
					}
				}
				// An existing fragment is preferred; getFragment is asked only when findFragment
				// returns none.
				BaseFragment fragment = (BaseFragment) adapter.findFragment(type);
				if(fragment == null){
					fragment = (BaseFragment) adapter.getFragment(type);
				}
				if(fragment != null){
					fragment.setPendingState(state);
				}
				// Switching without animation lands directly on the page. onPageSelected then
				// records the page left and sets the label.
				viewPager.setCurrentItem(type, false);
				syncLabelForFragment(tabName);
			}
			return;
		}

		try{
			boolean replace = false, addToBack = false;

			getFragmentManager();

			// A fragment already in the container is hidden, not removed, when the new one is
			// shown.
			Fragment curFragment = fragmentManager.findFragmentById(containerId);
			if(curFragment != null){
				replace = true;
			}

			// A fragment already added under this title is shown again rather than recreated, and
			// addToBack marks that case.
			Fragment fragment = fragmentManager.findFragmentByTag(tabName);
			if(fragment != null) addToBack = true;

			if(!addToBack){
				switch(type){
					case 0:
					case 1:
					case 2:
					case 3:
						fragment = new ContactsFragment();
						break;
				}
			}

			// Label changes reported by the fragment sync the tab, and its cleanup notifies the
			// change listener, both only while the activity is alive.
			if(fragment != null && fragment instanceof BaseFragment){
				((BaseFragment) fragment).setStringListener(new BaseFragment.StringListener(){
					@Override
					public void onString(String name){
						if(BaseActivity.isAlive(activity)){
							syncLabelForFragment(name);
						}
					}
				});
				((BaseFragment) fragment).setCleanupListener(new BaseFragment.CleanupListener(){
					@Override
					public void run(){
						if(BaseActivity.isAlive(activity)){
							notifyChanged();
						}
					}
				});
			}

			if(fragment != null){
				Bundle args = new Bundle();
				BundleUtils.putInt(args, "search_fragment_type", type);
				if(defaultElement != null){
					BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
						String.format("%d%s%d", defaultElement.getTypeId(), Character.valueOf(':'), defaultElement.getId()));
				}
				if(arguments != null){
					for(Map.Entry<String, String> entry : arguments.entrySet()){
						BundleUtils.putString(args, entry.getKey(), entry.getValue());
					}
				}
				fragment.setArguments(args);
			}

			if(fragment != null)
			{
				FragmentTransaction ft = fragmentManager.beginTransaction();

				if(replace){
					ft.hide(curFragment);
				}

				if(!addToBack){
					ft.add(containerId, fragment, tabName);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				}
				else{
					ft.show(fragment);
				}

				// Each switch goes on the back stack under a name from backStackName; init is true
				// only for the launch from initializeTabs. executePendingTransactions applies the
				// change at once, so later findFragmentById calls see the new fragment.
				ft.addToBackStack(BaseActivity.backStackName(tabName, init));
				ft.commit();
				fragmentManager.executePendingTransactions();
			}

		}catch(Exception e){
			// Any failure in the transaction is logged, not thrown.
			Logger.error(e);
			Logger.warn("GSA", "launchFragment exception " + e.getMessage());
		}
	}

	public void notifyChanged(){
		if(changeListener != null){
			changeListener.onChanged();
		}
	}

	/**
	 * Drops the newest history entry. The stack must not be empty, since Stack.pop throws
	 * EmptyStackException.
	 */
	public void popHistory(){
		if(pageHistory != null){
			pageHistory.pop();
		}
	}

	/**
	 * Returns true when it moved the pager back to the page on top of the history. Returns false
	 * when the pager is off, missing or has no history, so the caller can handle back itself.
	 */
	public boolean onBackPressed(){
		if(!useViewPager){
			return false;
		}
		if(pageHistory == null || pageHistory.size() == 0){
			return false;
		}
		if(viewPager == null){
			return false;
		}
		// Cleared so the page change this causes is not pushed as new history; onPageSelected sets
		// it again.
		skipHistoryPush = false;
		try{
			Integer historyIndex = pageHistory.pop();
			if(historyIndex != null){
				viewPager.setCurrentItem(historyIndex.intValue(), true);
				return true;
			}
			// Reached only for a null entry. The flag is re-armed here because no page change
			// follows.
			skipHistoryPush = true;
		}
		catch(Exception e){
		}
		catch(Throwable t){
			throw t;
		}
		return false;
	}

	public void onConfigurationChanged(Configuration newConfig){
		invalidateTabsWidth();
	}

	/**
	 * Writes the current type, the visible fragment's search and checkbox state, the default
	 * element and the history stack as text. A null bundle is ignored.
	 */
	public void saveState(Bundle savedInstanceState){
		if(savedInstanceState == null){
			return;
		}
		BundleUtils.putInt(savedInstanceState, "global_search_type", getCurrentType());
		BundleUtils.putString(savedInstanceState, "global_search_string", getSearchString());
		BundleUtils.putString(savedInstanceState, "global_checkbox_string", getCheckboxState(checkboxString));
		if(defaultElement != null){
			BundleUtils.putString(savedInstanceState, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.toSavedString(defaultElement));
		}
		BundleUtils.putString(savedInstanceState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.formatIntStack(pageHistory));
	}

	public String getLabel(){
		return currentLabel;
	}

	/**
	 * Uses the provider's width when one is given, otherwise the activity's screen width.
	 */
	public int getScreenWidth(){
		if(widthProvider != null){
			return widthProvider.getWidth();
		}
		return activity.getScreenSize().x;
	}

	/**
	 * Lets the visible ContactsFragment derive the checkbox state from baseState; with no such
	 * fragment, baseState is returned unchanged.
	 */
	public String getCheckboxState(String baseState){
		Fragment fragment = currentFragment();
		if(fragment != null && fragment instanceof ContactsFragment){
			return ((ContactsFragment) fragment).getCheckboxString(baseState);
		}
		return baseState;
	}

	public String getFragmentTag(){
		return BaseFragment.describeFragment(currentFragment());
	}

	/**
	 * The query typed in the visible ContactsFragment, or "" if there is none.
	 */
	public String getSearchString(){
		Fragment fragment = currentFragment();
		if(fragment != null && fragment instanceof ContactsFragment){
			return ((ContactsFragment) fragment).getSearchString();
		}
		return "";
	}

	/**
	 * Pager mode reports the shown page, or 0 when no pager is bound. The other modes read
	 * searchType from the ContactsFragment in containerId, or return -1 if there is none.
	 */
	public int getCurrentType(){
		if(useViewPager){
			if(viewPager != null){
				return viewPager.getCurrentItem();
			}
			return 0;
		}
		getFragmentManager();
		int currentType = -1;
		if(fragmentManager != null){
			Fragment fragment = fragmentManager.findFragmentById(containerId);
			if(fragment != null && fragment instanceof ContactsFragment){
				currentType = ((ContactsFragment) fragment).searchType;
			}
		}
		return currentType;
	}

	/**
	 * Inverse of the title matching in launchTab: types 1–3 get their own titles and any other
	 * type gets the elements title.
	 */
	public String getTabTitle(int type){
		int titleResId;
		switch(type){
			case 3:
				titleResId = R.string.action_global_search_marks;
				break;
			case 2:
				titleResId = R.string.action_global_search_forums;
				break;
			case 1:
				titleResId = R.string.action_global_search_messages;
				break;
			default:
				titleResId = R.string.action_global_search_elements;
				break;
		}
		return activity.getString(titleResId);
	}

	/**
	 * Fetches the manager from the provider the first time and caches it. A null result means the
	 * provider is asked again on the next call.
	 */
	public FragmentManager getFragmentManager(){
		if(fragmentManager == null && fragmentManagerProvider != null){
			fragmentManager = fragmentManagerProvider.get();
		}
		return fragmentManager;
	}

}
