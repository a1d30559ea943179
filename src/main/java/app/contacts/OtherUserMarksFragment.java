/*
 * Shows and edits the marks attached to one element inside the other-user screen, leaving nearly
 * all the work to an ElementMarksController. newInstance packs the feed request parameters into
 * the fragment arguments. onCreateView inflates the layout once and calls initAllViews, which
 * parses those arguments, builds the controller with five callbacks, finds every child view and
 * hands them to controller.initViews. After that, lifecycle, permission, activity-result, message,
 * back-press and refresh events are forwarded to the controller. saveState and applyPendingState
 * carry the element id and folder id across state changes, and applyPendingState also pushes them
 * into the controller's fields.
 */
package app.contacts;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapter.FeedRequest;
import app.animation.BundleUtils;
import core.AppLog;
import model.Element;
import listener.ElementClickListener;
import app.element.ElementMarksController;
import util.StringUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.OtherUserActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025840.utils.FlowLayout;

public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Null until initAllViews runs, which is why nearly every forwarding method checks it and logs
     * a warning instead of calling through.
     */
    private ElementMarksController controller;
    /**
     * Guards initAllViews against running twice for the same view tree; onCreateView clears it
     * before inflating a new layout.
     */
    private boolean viewsInitialized = false;
    /**
     * Element identity as a (ser id, num id) pair; -1 means no element was supplied or parsed.
     * initAllViews and applyPendingState keep these in step with the controller's own copies.
     */
    private int elementNumId = -1;
    private int elementSerId = -1;
    private int folderId = -1;

    /**
     * Optional mark to start at, read from the arguments; -1 means none was given.
     */
    private int startSerId = -1;
    private int startNumId = -1;
    private int startIncrementId = -1;

    /**
     * Key built from the pair, for example ser 3 and num 42 give "3:42=marks". getTabKey builds it
     * from the controller's ids, and that key is dispatched whenever the controller reports an
     * action.
     */
    public static String buildMarksKey(int elementSerId, int elementNumId) {
        return String.format("%d:%d=marks", elementSerId, elementNumId);
    }

    /**
     * When feedRequestParams is null the fragment still gets an empty Bundle, so every later read
     * falls back to its default and the element ids stay -1.
     */
    public static OtherUserMarksFragment newInstance (FeedRequest.FeedRequestParams feedRequestParams) {
        Bundle args = new Bundle();
        if (feedRequestParams != null){
            args.putString("bundle_param_element", feedRequestParams.element);
            args.putString("marks_try_open_reminder", feedRequestParams.tryOpenReminder);
            args.putString("marks_search_string", feedRequestParams.searchString);
            args.putInt("marks_folder_id", feedRequestParams.folderId);
            args.putInt("start_mark_increment_id", feedRequestParams.startMarkIncrementId);
            args.putInt("start_mark_ser_id", feedRequestParams.startMarkSerId);
            args.putInt("start_mark_num_id", feedRequestParams.startMarkNumId);
        }

        OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reports the folder the controller is showing now, not the folderId field. It falls back to
     * -1 when the views were never built, and saveState stores that -1 as is.
     */
    public int getControllerFolderId() {
        int result = -1;
        if (controller != null) {
            result = controller.getCurrentFolderId();
        }
        return result;
    }

    public int getElementNumId() {
        return elementNumId;
    }

    /**
     * Builds the controller and wires it to the inflated views. It returns early when views are
     * already set up or when v is null, so a second call with the same tree does nothing.
     */
    public void initAllViews(View v, Bundle savedInstanceState) {
        AppLog.debug("MARKSTEST", "initAllViews ->");
        if (viewsInitialized) return;
        if (v == null) return;

        // Each id is reset before reading the arguments, so values from an earlier call cannot
        // survive when a key is missing from the Bundle.
        elementNumId = -1;
        elementSerId = -1;
        folderId = -1;

        startSerId = -1;
        startNumId = -1;
        startIncrementId = -1;

        String elementKey = "";
        boolean tryOpenReminder = false;
        String searchString = "";
        AppLog.ElementId startElement = null;

        // Arguments come from resolveArguments, which is given savedInstanceState. Every value
        // below keeps its default when args is null.
        Bundle args = resolveArguments(savedInstanceState);
        if (args != null) {
            elementKey = BundleUtils.getString(args, "bundle_param_element", elementKey);
            // The element key string is split into type and id. With no key supplied,
            // parseElementId gets the empty default, so the resulting ids depend on how it handles
            // that input.
            AppLog.ElementId elementId = Element.parseElementId(elementKey);
            elementSerId = elementId.type;
            elementNumId = elementId.id;

            tryOpenReminder = BundleUtils.getBoolean(args, "marks_try_open_reminder", tryOpenReminder);
            searchString = BundleUtils.getString(args, "marks_search_string", searchString);
            folderId = BundleUtils.getInt(args, "marks_folder_id", folderId);

            startSerId = BundleUtils.getInt(args, "start_mark_ser_id", startSerId);
            startNumId = BundleUtils.getInt(args, "start_mark_num_id", startNumId);
            // A start mark is built only when both parts are non-negative. For example ser 5 with
            // num -1 leaves startElement null, and the controller opens without a start mark.
            if (startSerId >= 0 && startNumId >= 0) {
                startElement = new AppLog.ElementId(startSerId, startNumId);
            }

            startIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", startIncrementId);
        }

        // The value 18 passed to the controller is the same request code the permission callback
        // below uses, so results of that request reach the controller through
        // onRequestPermissionsResult. The callbacks let the controller reach the fragment without
        // knowing its type.
        controller = new ElementMarksController(getMainActivity(), this, elementNumId, elementSerId, folderId, startElement, startIncrementId, tryOpenReminder, searchString, 18, new ElementClickListener() {
            @Override
            public void onElementClick(Element elem, int index) {
                // Null elements are ignored. Only a real element is passed to addSubscription.
                if(elem != null){
                    addSubscription(elem, 3);
                }
            }
        }, new ElementMarksController.PermissionRequester() {
            @Override
            public void requestPermission() {
                requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 18);
            }
        }, new ElementMarksController.OnActionCallback() {
            @Override
            public void onAction() {
                // Each controller action broadcasts this fragment's tab key, for example
                // "3:42=marks", as a string event.
                dispatchStringEvent(getTabKey());
            }
        }, new ElementMarksController.AnchorPointProvider() {
            @Override
            public Point getAnchorPoint() {
                // The controller's anchor point is the full screen size from getScreenSize.
                return getScreenSize();
            }
        }, new ElementMarksController.MarkActionListener() {
            @Override
            public void onMarkAction(int serId, int numId) {
                // A mark that points back at the element already shown here switches the
                // other-user screen to its info fragment. This happens only when the host is an
                // OtherUserActivity with a userController. Any other mark opens the info screen
                // for that element, with the num id passed before the ser id.
                if (elementSerId == serId && elementNumId == numId){
                    BaseActivity activity = getMainActivity();
                    if (activity != null && activity instanceof OtherUserActivity) {
                        if (((OtherUserActivity) getMainActivity()).userController != null) {
                            ((OtherUserActivity) getMainActivity()).userController.launchFragment(StringUtils.getString(activity, R.string.action_other_user_info), null, false);
                        }
                    }
                } else {
                    BaseActivity.openElementInfo(getMainActivity(), numId, serId);
                }
            }
        });

        // Every view below is looked up from v and cast to its layout type. A mismatch between
        // layout and cast fails here with a ClassCastException, and a missing id yields null.
        AppLog.debug("MARKSTEST", "initAllViews findViewById>");
        //Alarms
        LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView otherUserMarksAlarmImage = (ImageView) v.findViewById(R.id.otherUserMarksAlarmImage);
        TextView otherUserMarksAlarmCaption = (TextView) v.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = (TextView) v.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout otherUserMarksBaseLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksBaseLayout);

        //Filters
        LinearLayout otherUserMarksFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView otherUserMarksDropFiltersImg = (ImageView) v.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) v.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) v.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) v.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) v.findViewById(R.id.otherUserMarksReminderFilterImage);

        //Search
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout otherUserMarksSearchLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView otherUserMarksSearchBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) v.findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchProgress = (ImageView) v.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) v.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = (TextView) v.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) v.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) v.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) v.findViewById(R.id.otherUserMarksSearchClose);

        //No marks
        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) v.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) v.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) v.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) v.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = (TextView) v.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) v.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        //List
        LinearLayout otherUserMarksListViewLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView otherUserMarksListView = (ListView) v.findViewById(R.id.otherUserMarksListView);

        //Mark send
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) v.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner otherUserMarksDummySpinner = (Spinner) v.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton otherUserMarksBtnFlag = (ImageButton) v.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton otherUserMarksBtnReminder = (ImageButton) v.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) v.findViewById(R.id.otherUserMarksMarkText);
        ImageView otherUserMarksMenuImg = (ImageView) v.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = (ImageView) v.findViewById(R.id.otherUserMarksBtnSend);
        TextView otherUserMarksSendMarkPanelReminderText = (TextView) v.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) v.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) v.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView otherUserMarksAddMarkImg = (ImageView) v.findViewById(R.id.otherUserMarksAddMarkImg);

        //Preloader
        LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) v.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) v.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        //Favorite
        LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) v.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView otherUserMarksFavoriteImg = (ImageView) v.findViewById(R.id.otherUserMarksFavoriteImg);

        // initViews takes the views by position, so the order of arguments must match its
        // parameter list exactly. One slot, between the attachments panel and the add-mark image,
        // receives null.
        controller.initViews(
                otherUserMarksAlarmsLayout, otherUserMarksAlarmImage, otherUserMarksAlarmCaption, otherUserMarksAlarmAnimationLayout, otherUserMarksAlarmAnimationCountText, otherUserMarksBaseLayout,
                otherUserMarksFilterLayout, otherUserMarksDropFiltersImgLayout, otherUserMarksDropFiltersImg, otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage, otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters, otherUserMarksSearchLayout,
                otherUserMarksSearchBtn, otherUserMarksSearchEditLayout, otherUserMarksSearchText, otherUserMarksSearchProgress, otherUserMarksSearchBtnDefaultLayout, otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationLayout, otherUserMarksSearchNavigationText, otherUserMarksSearchNavigationNextBtn, otherUserMarksSearchNavigationPrevBtn, otherUserMarksSearchCloseLay,
                otherUserMarksSearchClose, otherUserMarksNoMarksScrollView, otherUserMarksNoMarksTotalLayout, otherUserMarksNoMarksCaptionTopLayout, otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage, otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksAddMarkLayout, otherUserMarksNoMarksAddMarkAddText, otherUserMarksNoMarksDummyBottomLayout, otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout, otherUserMarksListViewUpFolderLayout, otherUserMarksListViewCopyCutLayout, otherUserMarksListView, otherUserMarksSendMarkPanel, otherUserMarksDummySpinner, otherUserMarksBtnFlag,
                otherUserMarksBtnReminder, otherUserMarksMarkTextLayout, otherUserMarksMarkText, otherUserMarksMenuImg, otherUserMarksBtnSendLayout, otherUserMarksBtnSend, otherUserMarksSendMarkPanelReminderText,
                otherUserMarksSendAttachmentsScrollView, otherUserMarksSendAttachmentsPanel, null, otherUserMarksAddMarkImg, oneElementMarksFragmentPreloaderLayout, oneElementMarksFragmentPreloaderImageView,
                otherUserMarksFavoriteLayout, otherUserMarksFavoriteImg);
        AppLog.debug("MARKSTEST", "initAllViews setViews<");
        // Set only after initViews returns, so an exception during wiring leaves the flag false
        // and a later call tries again.
        viewsInitialized = true;
        AppLog.debug("MARKSTEST", "initAllViews <");
    }

    @Override
    public void onClick(View v) {
    }

    public void reloadMarks(){
        if (controller != null){
            controller.refreshMarks();
        }
    }

    /**
     * Forwards to the controller; with no controller only a warning is logged and no dialog
     * appears.
     */
    public void showCreateFolderDialog() {
        if(controller != null){
            controller.showCreateFolderDialog();
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.showCreateFolderDialog");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(controller != null){
            controller.onPause();
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.onPause");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(controller != null){
            controller.onResume();
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(controller != null){
            controller.onStart();
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(controller != null){
            controller.onStop();
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.onStop");
        }
    }

    @Override
    public void onKeyboardHidden(int heightDiff) {
        super.onKeyboardHidden(heightDiff);
    }

    @Override
    public void saveState(Bundle outState){
        if (outState == null) return;

        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.formatElementId(elementSerId, elementNumId));

            // Uses the controller's current folder, so a folder the user navigated to is restored
            // rather than the one the fragment was opened with.
            BundleUtils.putInt(outState, "marks_folder_id", getControllerFolderId());
        } catch (Exception e){
            //nothing
        }
    }

    @Override
    protected void applyPendingState(Bundle pendingState) {
        super.applyPendingState(pendingState);

        if (pendingState == null) return;

        String elementKey = "";
        // The default key is formatted only when both ids are valid. Otherwise it stays empty,
        // which matters only if readString returns the default as a present value.
        if (elementNumId >= 0 && elementSerId >=0) {
            elementKey = Element.formatElementId(elementSerId, elementNumId);
        }
        BundleUtils.BundleValue bvElementKey = BundleUtils.readString(pendingState, "bundle_param_element", elementKey);
        if (bvElementKey != null && bvElementKey.present){
            AppLog.ElementId elementId = Element.parseElementId(bvElementKey.value);
            elementSerId = elementId.type;
            elementNumId = elementId.id;
            // The controller holds its own copies of the ids. They are written directly here so
            // getTabKey and the controller agree with the fragment.
            if (controller != null){
                controller.elementSerId = elementSerId;
                controller.elementNumId = elementNumId;
            }
        }
        BundleUtils.BundleValue bvOpenReminder = BundleUtils.readBoolean(pendingState, "marks_try_open_reminder", false);
        if (bvOpenReminder != null && bvOpenReminder.present){
            // The reminder flag and search string are not kept in the fragment. They reach only
            // the controller, so they are lost when no controller exists yet.
            boolean tryOpenReminder = bvOpenReminder.boolValue;
            if (controller != null) {
                controller.setTryOpenReminder(tryOpenReminder);
            }
        }
        BundleUtils.BundleValue bvSearchString = BundleUtils.readString(pendingState, "marks_search_string", "");
        if (bvSearchString != null && bvSearchString.present){
            String searchString = bvSearchString.value;
            if (controller != null) {
                controller.setSearchString(searchString);
            }
        }

        BundleUtils.BundleValue bvFolderInt = BundleUtils.readInt(pendingState, "marks_folder_id", folderId);
        if (bvFolderInt != null && bvFolderInt.present){
            // The folder id updates both the fragment field and the controller field, matching how
            // the element ids are handled above.
            folderId = bvFolderInt.intValue;
            if (controller != null){
                controller.folderId = folderId;
            }
        }
    }

    @Override
    public String getTabKey(){
        String result = "";
        if (controller != null) {
            result = buildMarksKey(controller.elementSerId, controller.elementNumId);
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.getActivityInfoForLast");
        }
        return result;
    }

    @Override
    public String getDebugName() {
        // Produces a label such as "OtherUserMarksFragment>3:42". Before any element is parsed it
        // reads "OtherUserMarksFragment>-1:-1".
        String locId = String.format("%d:%d", elementSerId, elementNumId);
        String result = String.format("OtherUserMarksFragment>%s",
                locId);
        return result;
    }

    @Override
    public boolean allowsBackPress() {
        boolean result = false;
        if (controller != null) {
            if (controller.handleBackPressed()) {
                result = true;
            }
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.handleBackPressed");
        }

        if (!result) {
            result = super.allowsBackPress();
        }

        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        if (controller != null) {
            result = controller.handleMessage(msg);
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.handleMessage");
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.onActivityResult");
        }
    }

    @Override
    public void onRefreshRequested(boolean clearCacheIfFail) {
        if (controller != null) {
            controller.onRefreshRequested(clearCacheIfFail);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View contentView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsInitialized = false;
            setCachedView(contentView);
            this.initAllViews(contentView, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    /**
     * Passes filterType to the controller, which adjusts its filters so a mark becomes visible;
     * with no controller only a warning is logged.
     */
    public void changeFilter(int filterType) {
        if (controller != null) {
            controller.changeFiltersForMarkToBeVisible(filterType);
        } else {
            AppLog.warn("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
        }
    }

    public int getElementSerId() {
        return elementSerId;
    }
}
