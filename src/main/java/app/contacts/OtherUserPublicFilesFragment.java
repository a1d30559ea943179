/*
 * Shows the public files folder of a user, a group or the root for the element given in its
 * arguments. newInstance packs the feed parameters into arguments. bindViews, run from
 * onCreateView, reads them back (or a saved state), derives the folder mode, the list of folder
 * URLs from buildPathList and the title from buildTitle. It then creates the PublicFilesPresenter
 * and hands it every view. The presenter holds the browsing state: lifecycle, back press, messages
 * and configuration changes reach it only once it exists, and saveState copies its URLs, history
 * and mode under the keys bindViews reads.
 */
package app.contacts;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.ChatFactory;
import model.Element;
import app.model.ElementKind;

import app.element.OneElementTabsController;
import app.element.PublicFilesPresenter;

import account.AccountType;

import app.adapter.FeedRequest;

import app.core.Accounts;
import core.AppLog;

import util.StringUtils;

import app.animation.AppFeatures;
import app.animation.BundleUtils;
import app.animation.PathUtils;

import java.util.ArrayList;
import java.util.Stack;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Element whose files are shown; set to -1 at the start of bindViews and replaced by
	 * openFolder when it gets an element.
	 */
	private int elementId;
	private int elementType;
	private ViewGroup container = null;
	private boolean viewBound = false;
	public PublicFilesPresenter presenter;
	
	/**
	 * Null params give an empty argument bundle, so none of the keys bindViews reads are set; the
	 * folder element is stored only when present.
	 */
	public static OtherUserPublicFilesFragment newInstance(FeedRequest.FeedRequestParams params, int mode) {
		Bundle arguments = new Bundle();
		if (params != null) {
			arguments.putString("bundle_param_element", params.element);
			arguments.putInt("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);
			arguments.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", params.startUrl);
			arguments.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", params.currentUrl);
			arguments.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", params.topParentUrl);
			if (params.folderElement != null) {
				arguments.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toSavedString(params.folderElement));
			}
		}
		OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	/**
	 * Chooses the screen title from the element kind and folder mode: the current user's own
	 * files, a user's files in mode 3, files shared with a user in other modes, or files of a
	 * group with a kind word.
	 */
	public static String buildTitle(int elementId, int elementType, int folderMode) {
		boolean own = elementType == 2;
		if (own) {
			if (elementId == Accounts.getCurrentUserId()) {
				return "Мои файлы";
			}
			String elementName = OneElementTabsController.getElementName(ChatFactory.create(2, elementId));
			if (folderMode == 3) {
				return String.format("Файлы \"%s\"", elementName);
			}
			return String.format("Общие файлы с \"%s\"", elementName);
		}
		Element _element = ChatFactory.create(elementType, elementId);
		String elementName = OneElementTabsController.getElementName(_element);
		boolean isDepartment = ElementKind.isDepartment(_element.getType(), _element.getId());
		// Default kind word is the department wording, kept for type 10 and for groups whose
		// group_in_org_type is the department kind.
		String kindStr = "отдела ";
		// A department element is worded by account type: community accounts (community or open
		// community) get the community word, all others the organization word.
		if (isDepartment) {
			if (!AccountType.isCommunity() && !AccountType.isOpenCommunity()) {
				kindStr = "организации ";
			} else {
				kindStr = "сообщества ";
			}
		} else if (elementType == 1) {
			kindStr = "организации ";
		} else if (elementType != 10 && !_element.getString("group_in_org_type", "").toLowerCase().equals("отдел")) {
			kindStr = "";
		}
		return String.format("Файлы %s\"%s\"", kindStr, elementName);
	}
	
	/**
	 * Builds the folder URLs from the session home down to the element's folder, the last one being the start folder.
	 * Returns null when files are not available for the element.
	 */
	public static ArrayList<String> buildPathList(int elementId, int elementType, int folderMode) {
		// Null is returned both when the files feature is off and when there is no session, so
		// callers must check for null, as openFolder and bindViews do.
		if (!AppFeatures.isFilesEnabled()) {
			return null;
		}
		AppFeatures.SessionInfo session = AppFeatures.currentSession();
		if (session == null) {
			return null;
		}
		PathUtils.PathBuilder pb = new PathUtils.PathBuilder();
		pb.setRoot(session.getHome());
		String tail;
		boolean user = elementType == 2;
		ArrayList<String> path = new ArrayList<String>();
		if (user) {
			path.add(AppFeatures.getOwnFolderPath());
			int elementId1 = elementId;
			int elementId2 = Accounts.getCurrentUserId();
			// Another user's folder in any mode but 3 is a pair folder: element 7 seen by user 3
			// swaps to 3 and 7, giving segments own path, "3c", "7"; own files or mode 3 use only
			// the element id.
			if (elementId1 != elementId2 && folderMode != 3) {
				// the shared folder is named by the smaller id first
				if (elementId2 <= elementId1) {
					int x = elementId2;
					elementId2 = elementId1;
					elementId1 = x;
				}
				tail = "c";
				path.add(String.format("%d%s", elementId1, tail));
				tail = String.format("%d", elementId2);
			} else {
				tail = String.valueOf(elementId);
			}
		} else {
			// Root elements use the root path alone, without the shared root segment.
			if (ElementKind.isRoot(elementType, elementId)) {
				tail = AppFeatures.getRootPath();
			} else {
				Element element = ChatFactory.create(elementType, elementId);
				// Elements the signed-in user has not joined have no files folder.
				if (!element.isJoinedBy()) {
					return null;
				}
				// Only type 10 and department-kind groups have a shared folder, the same rule
				// buildTitle uses to pick the department wording.
				if (!(elementType == 10) && !element.getString("group_in_org_type", "").toLowerCase().equals("отдел")) {
					return null;
				}
				path.add(AppFeatures.getSharedRootPath());
				tail = String.valueOf(elementId);
			}
		}
		path.add(tail);
		// Each entry is what the builder yields after adding one more segment, so the list grows
		// from the home folder down and its last entry is the element's folder.
		int i = 0;
		ArrayList<String> result = new ArrayList<String>();
		while (i < path.size()) {
			pb.add(path.get(i));
			result.add(pb.build(pb));
			++i;
		}
		return result;
	}
	
	/**
	 * The presenter is null until bindViews runs, so each lifecycle callback forwards only when it
	 * exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (this.presenter != null) {
			this.presenter.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.presenter != null) {
			this.presenter.onResume();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (this.presenter != null) {
			this.presenter.stop();
		}
	}
	
	@Override
	public void saveState(Bundle outBundle) {
		// Without a presenter the URLs and history are saved as empty or null, with mode 0.
		if (outBundle == null) {
			return;
		}
		PublicFilesPresenter mainPresenter = this.presenter;
		int folderMode = 0;
		Stack<String> pagesHistory = null;
		String startUrl = null;
		String currentUrl = null;
		String topParentUrl = null;
		int elementId = -1;
		int elementType = -1;
		if (mainPresenter != null) {
			startUrl = mainPresenter.startUrl;
			currentUrl = mainPresenter.currentUrl;
			topParentUrl = mainPresenter.topParentUrl;
			pagesHistory = mainPresenter.pagesHistory;
			folderMode = mainPresenter.folderMode;
			elementId = mainPresenter.elementId;
			elementType = mainPresenter.elementType;
		}
		// An exception stops writing midway and is swallowed, leaving the bundle with whatever
		// keys were already put.
		try {
			// The element key uses this fragment's fields, while the element info key uses the
			// presenter's ids and is written only when both are positive.
			BundleUtils.putString(outBundle, "bundle_param_element", Element.format(this.elementType, this.elementId));
			BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pagesHistory));
			BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
			BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
			BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
			BundleUtils.putInt(outBundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", folderMode);
			if (elementId > 0 && elementType > 0) {
				BundleUtils.putString(outBundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.format(elementType, elementId));
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	@Override
	public String getDebugName() {
		return String.format("OtherUserPublicFilesFragment>%s", Element.format(this.elementType, this.elementId));
	}
	
	/**
	 * With no presenter the back press is not handled here.
	 */
	@Override
	public boolean allowsBackPress() {
		if (this.presenter != null) {
			return this.presenter.onBackPressed();
		}
		return false;
	}
	
	/**
	 * The presenter sees each message first; the base class gets it only when the presenter is
	 * absent or returns false.
	 */
	@Override
	public boolean handleMessage(Message message) {
		boolean result = false;
		if (this.presenter != null) {
			result = this.presenter.handleMessage(message);
		}
		if (result) {
			return true;
		}
		return super.handleMessage(message);
	}
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.presenter != null) {
			this.presenter.onConfigurationChanged();
		}
	}
	
	/**
	 * The layout is inflated and bound only when no view is cached; the first logTiming call
	 * returns the start mark that the second call takes to time the work.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		long tm = AppLog.logTiming("OUPFF.onCreateView>", 0L);
		if (this.getCachedView() == null) {
			this.container = container;
			View view = inflater.inflate(ru.talvovan.app_288000025840.R.layout.activity_webdav_public_files_layout, this.container, false);
			this.viewBound = false;
			this.setCachedView(view);
			bindViews(view, savedInstanceState);
		} else {
			this.removeCachedView();
		}
		AppLog.logTiming("OUMF.onCreateView<", tm);
		return this.getCachedView();
	}
	
	public void updateElement(int elementId, String startUrl, String currentUrl, String topParentUrl, Element _element) {
		if (this.presenter != null) {
			this.presenter.updateElement(elementId, startUrl, currentUrl, topParentUrl, _element);
		}
	}
	
	/**
	 * Shows the folder of another mode (or element): nulls give the mode's own start folder.
	 */
	public void openFolder(int folderMode, String startUrl, String currentUrl, String topParentUrl, Element element) {
		// A null element keeps the current id and type, so only the mode and URLs change.
		if (element != null) {
			this.elementId = element.getId();
			this.elementType = element.getType();
		}
		// The current user's own files always use mode 1, matching bindViews.
		if (this.elementType == 2 && this.elementId == Accounts.getCurrentUserId()) {
			folderMode = 1;
		}
		ArrayList<String> pathList = buildPathList(this.elementId, this.elementType, folderMode);
		// Without an explicit start URL, the element's own folder (the last path entry) is used;
		// it stays null when buildPathList returns null.
		if (startUrl == null && pathList != null && pathList.size() > 0) {
			startUrl = pathList.get(pathList.size() - 1);
		}
		// Without a presenter only the stored id and type change; nothing is shown.
		if (this.presenter != null) {
			this.presenter.setFolder(buildTitle(this.elementId, this.elementType, folderMode), pathList, folderMode);
			updateElement(this.elementId, startUrl, currentUrl, topParentUrl, element);
		}
	}
	
	/**
	 * Reads the element, URLs, page history and mode from the bundle resolveArguments returns,
	 * which newInstance and saveState fill under the same keys. The ids stay -1 and the mode 0
	 * when no bundle comes back.
	 */
	public void bindViews(View view, Bundle savedInstanceState) {
		if (this.viewBound) {
			return;
		}
		
		if (view == null) {
			return;
		}
		elementId = -1;
		elementType = -1;
		
		String startUrl = null;
		String currentUrl = null;
		String topParentUrl = null;
		int folderMode = 0;
		int own = 0;
		Bundle savedInstance = this.resolveArguments(savedInstanceState);
		Stack<String> pagesHistory = null;
		if (savedInstance != null) {
			// The element is stored as one string and parsed back into type and id.
			AppLog.ElementId elementIdParsed = Element.parse(BundleUtils.getString(savedInstance, "bundle_param_element", ""));
			elementType = elementIdParsed.type;
			boolean isOwn = elementType == 2;
			if (isOwn) {
				// own
				own = 1;
			} else {
				own = 0;
			}
			elementId = elementIdParsed.id;
			startUrl = BundleUtils.getString(savedInstance, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
			currentUrl = BundleUtils.getString(savedInstance, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
			topParentUrl = BundleUtils.getString(savedInstance, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
			pagesHistory = StringUtils.stackFromString(BundleUtils.getString(savedInstance, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
			folderMode = BundleUtils.getInt(savedInstance, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
		}
		// As in openFolder, viewing the current user's own files forces mode 1 whatever mode was
		// saved.
		if (own > 0 && elementId == Accounts.getCurrentUserId()) {
			folderMode = 1;
		}
		ArrayList<String> pathList = buildPathList(elementId, elementType, folderMode);
		if (startUrl == null && pathList != null && pathList.size() > 0) {
			startUrl = pathList.get(pathList.size() - 1);
		}
		// The current and top parent URLs fall back to the start URL, so a fresh open starts at
		// the element's own folder and treats it as the top.
		if (currentUrl == null) {
			currentUrl = startUrl;
		}
		if (topParentUrl == null) {
			topParentUrl = startUrl;
		}
		String title = OtherUserPublicFilesFragment.buildTitle(elementId, elementType, folderMode);
		// All views are looked up here and handed to the presenter, which owns their behaviour
		// from then on.
		final LinearLayout webdavPublicFilesListTotalLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesListTotalLayout);
		final LinearLayout webdavPublicFilesListViewLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesListViewLayout);
		final LinearLayout webdavPublicFilesListViewUpFolderLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesListViewUpFolderLayout);
		final LinearLayout webdavPublicFilesListViewCopyMoveLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesListViewCopyMoveLayout);
		final ListView webdavPublicFilesListView = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesListView);
		final LinearLayout noItemsLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesNoItemsLayout);
		final LinearLayout webdavPublicFilesNoItemsCaptionTextLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesNoItemsCaptionLayout);
		final TextView webdavPublicFilesNoItemsCaptionText = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesNoItemsCaptionText);
		
		final TextView webdavPublicFilesCurrentTabCaptionText = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesCurrentTabCaptionText);
		final ImageView menuButton = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesMenuBtn);
		final LinearLayout webdavPublicFilesNoFilesLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesNoFilesLayout);
		final LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesNoFilesCaptionTextLayout);
		final TextView webdavPublicFilesNoFilesCaptionText = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesNoFilesCaptionText);
		final RelativeLayout webdavPublicFilesUploadFileImgLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesUploadFileImgLayout);
		final ImageView webdavPublicFilesUploadFileImg = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesUploadFileImg);
		final LinearLayout webdavPublicFilesPreloaderLayout = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesPreloaderLayout);
		final ImageView webdavPublicFilesPreloaderImageView = view.findViewById(ru.talvovan.app_288000025840.R.id.webdavPublicFilesPreloaderImageView);
		// create
		this.presenter = new PublicFilesPresenter(this.getMainActivity(), title, startUrl, currentUrl, pagesHistory, topParentUrl, pathList, elementId, elementType, folderMode);
		// bind
		this.presenter.initViews(webdavPublicFilesListTotalLayout, webdavPublicFilesListViewLayout, webdavPublicFilesListViewUpFolderLayout, webdavPublicFilesListViewCopyMoveLayout, webdavPublicFilesListView, noItemsLayout, webdavPublicFilesNoItemsCaptionTextLayout, webdavPublicFilesNoItemsCaptionText, webdavPublicFilesCurrentTabCaptionText, menuButton, webdavPublicFilesNoFilesLayout, webdavPublicFilesNoFilesCaptionTextLayout, webdavPublicFilesNoFilesCaptionText, webdavPublicFilesUploadFileImgLayout, webdavPublicFilesUploadFileImg, webdavPublicFilesPreloaderLayout, webdavPublicFilesPreloaderImageView);
	}
}
