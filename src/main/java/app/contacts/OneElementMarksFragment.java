/*
 * Hosts a marks screen for one element by building an ElementMarksController and then delegating
 * nearly all behaviour to it. onCreateView inflates the layout once and calls bindViews. bindViews
 * reads the element, folder, start mark, search and reminder settings from the arguments, creates
 * the controller with callbacks into this fragment, looks up every view and passes them to the
 * controller's initViews. applyPendingState and saveState move the element and folder ids through
 * a Bundle and keep the controller's copies in step with the fields. Until bindViews has created
 * the controller, each forwarding method only logs the missing controller.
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
import app.element.ElementMarksController;

import model.Element;
import listener.ElementClickListener;
import core.AppLog;
import core.AppLog.ElementId;
import util.StringUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.OneElementActivity;
import ru.talvovan.app_288000025840.R;
import ru.talvovan.app_288000025840.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025840.utils.FlowLayout;

/**
 * Lifecycle, back press, messages, permission results and activity results all reach the
 * controller through this class, so it must be built before they can have any effect.
 */
public class OneElementMarksFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Null until bindViews runs; every forwarding method checks it before use.
     */
    private ElementMarksController representationController;

    /**
     * Stops bindViews from running twice on the same view; onCreateView clears it before each new
     * inflation.
     */
    private boolean layoutBuilt = false;

    /**
     * -1 means no element has been read yet; applyPendingState builds a default element string
     * only when both ids are 0 or more.
     */
    private int elementId = -1;
    private int elementGroupId = -1;

    /**
     * -1 until the arguments or saved state supply a folder.
     */
    private int folderId = -1;

    /**
     * The three start-mark fields are set only from the arguments in bindViews.
     */
    private int startMarkSerId = -1;
    private int startMarkNumId = -1;
    private int startMarkIncrementId = -1;

    /**
     * Builds the tab key from the two ids, for example serId 3 and numId 42 give "3:42=marks";
     * getTabKey uses it with the controller's ids.
     */
    public static String marksKey(int serId, int numId) {
        return String.format("%d:%d=marks", serId, numId);
    }

    /**
     * Copies the request params into the argument keys that bindViews reads back; with null params
     * the Bundle stays empty, so bindViews falls back to -1 ids, an empty search string and false.
     */
    public static OneElementMarksFragment newInstance(FeedRequest.FeedRequestParams params) {
        Bundle args = new Bundle();
        if (params != null) {
            args.putString("bundle_param_element", params.element);
            args.putString("marks_try_open_reminder", params.tryOpenReminder);
            args.putString("marks_search_string", params.searchString);
            args.putInt("marks_folder_id", params.folderId);
            args.putInt("start_mark_increment_id", params.startMarkIncrementId);
            args.putInt("start_mark_ser_id", params.startMarkSerId);
            args.putInt("start_mark_num_id", params.startMarkNumId);
        }
        OneElementMarksFragment oemf = new OneElementMarksFragment();
        oemf.setArguments(args);
        return oemf;
    }

    /**
     * Only the first call with no cached view inflates and binds; in the other branch
     * removeCachedView runs before getCachedView and bindViews is not called again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        if (getCachedView() == null) {
            // attachToRoot is false, so the container attaches the returned view itself.
            result = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            // Reset before bindViews, which returns at once when the flag is true, so each freshly
            // inflated view is bound.
            layoutBuilt = false;
            setCachedView(result);
            bindViews(result, savedInstanceState);
        } else {
            removeCachedView();
        }
        result = getCachedView();
        return result;
    }

    /**
     * Overlays saved values onto the state that bindViews already set, and pushes them into the
     * controller when it exists.
     */
    @Override
    protected void applyPendingState(Bundle savedInstanceState) {
        super.applyPendingState(savedInstanceState);

        // With no saved state, the values from the arguments stay in force.
        if (savedInstanceState == null) return;

        // The current ids are formatted as the fallback for readString, so an element that is
        // already known is kept as the default.
        String defaultElement;
        if (elementId >= 0 && elementGroupId >= 0) {
            defaultElement = Element.formatElementId(elementGroupId, elementId);
        } else {
            defaultElement = "";
        }
        BundleUtils.BundleValue bvElement = BundleUtils.readString(savedInstanceState, "bundle_param_element", defaultElement);
        // Only a value that is present in the Bundle replaces the ids; the fields are updated even
        // when the controller is null, but the controller only gets them if it exists.
        if ((bvElement != null) && (bvElement.present)) {
            ElementId eiResult = Element.parseElementId(bvElement.value);
            elementGroupId = eiResult.type;
            elementId = eiResult.id;

            if (representationController != null) {
                representationController.elementSerId = elementGroupId;
                representationController.elementNumId = elementId;
            }
        }
        // Unlike the ids, the reminder flag and search string are not stored in fields, so they
        // are lost if the controller does not exist yet.
        BundleUtils.BundleValue bvTryOpenReminder = BundleUtils.readBoolean(savedInstanceState, "marks_try_open_reminder", false);
        if (bvTryOpenReminder != null && bvTryOpenReminder.present) {
            boolean re = bvTryOpenReminder.boolValue;
            if (representationController != null) {
                representationController.setTryOpenReminder(re);
            }
        }

        BundleUtils.BundleValue bvSearchString = BundleUtils.readString(savedInstanceState, "marks_search_string", "");
        if (bvSearchString != null && bvSearchString.present) {
            String es = bvSearchString.value;
            if (representationController != null) {
                representationController.setSearchString(es);
            }
        }
        // The current folderId is the fallback; a present value updates both the field and the
        // controller's folderId.
        BundleUtils.BundleValue bvFolderId = BundleUtils.readInt(savedInstanceState, "marks_folder_id", folderId);
        if (bvFolderId != null && bvFolderId.present) {
            folderId = bvFolderId.intValue;
            if (representationController != null) {
                representationController.folderId = folderId;
            }
        }
    }

    /**
     * Group 3 and id 42 give "OneElementMarksFragment>element=3:42"; before any element is read it
     * shows -1:-1.
     */
    @Override
    public String getDebugName() {
        String computedResult = String.format("OneElementMarksFragment>%s",
                String.format("element=%d:%d", elementGroupId, elementId));
        return computedResult;
    }

    /**
     * Returns the controller's folder, not the folderId field, so before bindViews it reports -1.
     */
    public int getCurrentFolderId() {
        if (representationController != null) {
            return representationController.getCurrentFolderId();
        }

        return -1;
    }

    /**
     * Without a controller no dialog is shown and only a log entry is written.
     */
    public void showCreateFolderDialog() {
        if (representationController != null) {
            representationController.showCreateFolderDialog();
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "showCreateFolderDialog");
        }
    }

    /**
     * If the controller consumes the back press this returns true; otherwise, or with no
     * controller, the decision is left to the base class.
     */
    @Override
    public boolean allowsBackPress() {
        if (representationController != null) {
            if (representationController.handleBackPressed()) {
                return true;
            }
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "handleBackPressed");
        }
        return super.allowsBackPress();
    }

    @Override
    public void onKeyboardHidden(int keyboardHeightSystem) {
        super.onKeyboardHidden(keyboardHeightSystem);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Manual and automatic refreshes are passed through unchanged; with no controller the request
     * is dropped without a log entry.
     */
    @Override
    public void onRefreshRequested(boolean isManual) {
        if (representationController != null) {
            representationController.onRefreshRequested(isManual);
        }
    }

    /**
     * Reads the ids from the controller, which applyPendingState keeps equal to the fields; with
     * no controller the key is an empty string.
     */
    @Override
    public String getTabKey() {
        if (representationController != null) {
            return marksKey(representationController.elementSerId, representationController.elementNumId);
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "getActivityInfoForLast");
        }
        return "";
    }

    /**
     * The base class sees the result first, then the controller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "onActivityResult");
        }
    }

    /**
     * Writes only the element and folder ids, under the keys that applyPendingState reads; the
     * search string and reminder flag are not saved.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) return;
        // Any exception is caught and ignored, so a failure during the second put leaves only the
        // element key in outState.
        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.formatElementId(elementGroupId, elementId));
            // Taken through getCurrentFolderId, so a save before bindViews stores -1 even if
            // folderId is set.
            BundleUtils.putInt(outState, "marks_folder_id", getCurrentFolderId());
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long startedAt = 0;
        // The value returned by the first logTiming call is passed to the second as the start
        // mark, so the two entries bracket this method.
        startedAt = AppLog.logTiming("OEMF.onActivityCreated>", startedAt);
        AppLog.logTiming("OEMF.onActivityCreated<", startedAt);
    }

    /**
     * Builds the controller from the arguments and wires the views into it; it does nothing once
     * layoutBuilt is set or when there is no view.
     */
    public void bindViews(View result, Bundle savedInstanceState) {
        if (layoutBuilt) return;
        if (result == null) return;

        // Every id is reset to -1 first, so values from an earlier binding cannot leak into a new
        // controller.
        elementId = -1;
        elementGroupId = -1;
        folderId = -1;

        startMarkSerId = -1;
        startMarkNumId = -1;
        startMarkIncrementId = -1;

        // Arguments come through resolveArguments with the saved state; when they are null, the
        // controller gets -1 ids, no start mark, false and an empty search string.
        Bundle args = resolveArguments(savedInstanceState);

        ElementId receivedMarkStartId = null;
        boolean receivedTryOpenWriteDialog = false;
        String receivedUserSearchString = "";
        if (args != null) {
            String argElement = BundleUtils.getString(args, "bundle_param_element", "");
            ElementId eiArg = Element.parseElementId(argElement);
            elementGroupId = eiArg.type;
            elementId = eiArg.id;

            receivedTryOpenWriteDialog = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
            receivedUserSearchString = BundleUtils.getString(args, "marks_search_string", "");
            folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
            startMarkSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
            startMarkNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);

            // A start mark is passed only when both parts are 0 or more, for example ser 0 and num
            // 5 give ElementId(0, 5), while ser -1 leaves it null.
            if ((startMarkSerId >= 0) && (startMarkNumId >= 0)) {
                receivedMarkStartId = new ElementId(startMarkSerId, startMarkNumId);
            }

            startMarkIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
        }

        // The controller receives the ids in the order element id, then group id, plus callbacks
        // back into this fragment.
        representationController = new ElementMarksController(
                getMainActivity(),
                this,
                elementId,
                elementGroupId,
                folderId,
                receivedMarkStartId,
                startMarkIncrementId,
                receivedTryOpenWriteDialog,
                receivedUserSearchString,
                15,
                new ElementClickListener() {
                    // Null elements are ignored; anything else is passed to addSubscription with
                    // 3.
                    @Override
                    public void onElementClick(Element element, int windowSerId) {
                        if (element != null) {
                            addSubscription(element, 3);
                        }
                    }
                },
                new ElementMarksController.PermissionRequester() {
                    // Request code 15 is used here; the answer comes back through
                    // onRequestPermissionsResult, which hands it to the controller.
                    @Override
                    public void requestPermission() {
                        requestPermissions(new String[]
                                {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
                    }
                },
                new ElementMarksController.OnActionCallback() {
                    // Sends the current tab key as a string event, for example "3:42=marks"; with
                    // no controller the key is an empty string.
                    @Override
                    public void onAction() {
                        dispatchStringEvent(getTabKey());
                    }
                },
                new ElementMarksController.AnchorPointProvider() {
                    // The screen size is returned as the anchor point.
                    @Override
                    public Point getAnchorPoint() {
                        return getScreenSize();
                    }
                },
                new ElementMarksController.MarkActionListener() {
                    // The parameters share names with the fields, so the fields have to be reached
                    // through OneElementMarksFragment.this.
                    @Override
                    public void onMarkAction(int elementGroupId, int elementId) {
                        // The current element shows its info action; any other element is opened instead.
                        if ((OneElementMarksFragment.this.elementGroupId == elementGroupId) && (OneElementMarksFragment.this.elementId == elementId)) {
                            // The info fragment is launched only when the host is a
                            // OneElementActivity with a non-null elementController; in any other
                            // host nothing happens.
                            BaseActivity ba = getMainActivity();
                            if (ba != null && ba instanceof OneElementActivity &&
                                    (((OneElementActivity)(getMainActivity())).elementController != null)) {
                                ((OneElementActivity)(getMainActivity())).elementController.launchFragment(
                                        StringUtils.getResourceString(ba, R.string.action_element_info),
                                        null, false);
                            }
                        } else {
                            // BaseActivity.openElement receives the element id before the group
                            // id.
                            BaseActivity.openElement(getMainActivity(), elementId, elementGroupId);
                        }
                    }
                }
        );

        // Each lookup casts to a fixed view type, so changing a view's type in the layout makes
        // this cast throw ClassCastException; an id that is missing from the layout yields null.
        LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView otherUserMarksAlarmImage = (ImageView) result.findViewById(R.id.otherUserMarksAlarmImage);
        TextView otherUserMarksAlarmCaption = (TextView) result.findViewById(R.id.otherUserMarksAlarmCaption);

        RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) result.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = (TextView) result.findViewById(R.id.otherUserMarksAlarmAnimationCountText);

        LinearLayout otherUserMarksBaseLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksBaseLayout);

        LinearLayout otherUserMarksFilterLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksFilterLayout);

        LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView otherUserMarksDropFiltersImg = (ImageView)result.findViewById(R.id.otherUserMarksDropFiltersImg);

        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksColorFilterLayout);

        Spinner otherUserMarksColorFilter = (Spinner)result.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) result.findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner)result.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView)result.findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) result.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView)result.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

        LinearLayout otherUserMarksSearchLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView otherUserMarksSearchBtn = (ImageView)result.findViewById(R.id.otherUserMarksSearchBtn);

        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText)result.findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchProgress = (ImageView) result.findViewById(R.id.otherUserMarksSearchProgress);

        LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = (ImageView)result.findViewById(R.id.otherUserMarksSearchBtnDefault);

        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = (TextView)result.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView)result.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView)result.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);

        LinearLayout otherUserMarksSearchCloseLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchCloseBtn = (ImageView)result.findViewById(R.id.otherUserMarksSearchClose);

        ScrollView otherUserMarksNoMarksScrollView = (ScrollView)result.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);

        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView)result.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView)result.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

        TextView otherUserMarksNoMarksCaptionText = (TextView)result.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = (TextView)result.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);

        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView)result.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

        LinearLayout otherUserMarksListViewLayout = (LinearLayout)result.findViewById(R.id.otherUserMarksListViewLayout);

        LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksListViewUpFolderLayout);

        LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksListViewCopyCutLayout);

        ListView otherUserMarksListView = (ListView)result.findViewById(R.id.otherUserMarksListView);

        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) result.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner otherUserMarksDummySpinner = (Spinner)result.findViewById(R.id.otherUserMarksDummySpinner);

        ImageButton otherUserMarksBtnFlag = (ImageButton)result.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton otherUserMarksBtnNormalAlarm = (ImageButton)result.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener)result.findViewById(R.id.otherUserMarksMarkText);
        ImageView otherUserMarksMenuImg = (ImageView)result.findViewById(R.id.otherUserMarksMenuImg);

        LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) result.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = (ImageView)result.findViewById(R.id.otherUserMarksBtnSend);

        TextView otherUserMarksSendMarkPanelReminderText = (TextView)result.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);

        ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) result.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) result.findViewById(R.id.otherUserMarksSendAttachmentsPanel);

        ImageView otherUserMarksAddMarkImg = (ImageView)result.findViewById(R.id.otherUserMarksAddMarkImg);

        LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) result.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView oneElementMarksFragmentPreloaderImageView = (ImageView)result.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        LinearLayout otherUserMarksFavoriteLayout = (LinearLayout)result.findViewById(R.id.otherUserMarksFavoriteLayout);

        ImageView otherUserMarksFavoriteImg = (ImageView)result.findViewById(R.id.otherUserMarksFavoriteImg);

        // initViews takes its views by position, so this argument order must match its parameters;
        // one slot is passed null.
        representationController.initViews(
                otherUserMarksAlarmsLayout,
                otherUserMarksAlarmImage,
                otherUserMarksAlarmCaption,
                otherUserMarksAlarmAnimationLayout,
                otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout,
                otherUserMarksFilterLayout,
                otherUserMarksDropFiltersImgLayout,
                otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout,
                otherUserMarksColorFilter,
                otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout,
                otherUserMarksReminderFilter,
                otherUserMarksReminderFilterImage,
                otherUserMarksSearchBtnLay,
                otherUserMarksSearchBtnFromFilters,
                otherUserMarksSearchLayout,
                otherUserMarksSearchBtn,
                otherUserMarksSearchEditLayout,
                otherUserMarksSearchText,
                otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefaultLayout,
                otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchNavigationText,
                otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLayout,
                otherUserMarksSearchCloseBtn,
                otherUserMarksNoMarksScrollView,
                otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksCaptionTopLayout,
                otherUserMarksNoMarksReminderLayout,
                otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText,
                otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksAddMarkAddText,
                otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout,
                otherUserMarksListViewUpFolderLayout,
                otherUserMarksListViewCopyCutLayout,
                otherUserMarksListView,
                otherUserMarksSendMarkPanel,
                otherUserMarksDummySpinner,
                otherUserMarksBtnFlag,
                otherUserMarksBtnNormalAlarm,
                otherUserMarksMarkTextLayout,
                otherUserMarksMarkText,
                otherUserMarksMenuImg,
                otherUserMarksBtnSendLayout,
                otherUserMarksBtnSend,
                otherUserMarksSendMarkPanelReminderText,
                otherUserMarksSendAttachmentsScrollView,
                otherUserMarksSendAttachmentsPanel,
                null,
                otherUserMarksAddMarkImg,
                oneElementMarksFragmentPreloaderLayout,
                oneElementMarksFragmentPreloaderImageView,
                otherUserMarksFavoriteLayout,
                otherUserMarksFavoriteImg);

        // Set only after the controller exists and has its views, so a repeat call on the same
        // view returns early.
        layoutBuilt = true;
    }

    /**
     * Without a controller the request is only logged and the filters stay as they are.
     */
    public void changeFiltersForMarkToBeVisible(int markId) {
        if (representationController != null) {
            representationController.changeFiltersForMarkToBeVisible(markId);
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
    }

    /**
     * With no controller the message is reported as not handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (representationController != null) {
            return representationController.handleMessage(message);
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "handleMessage");
        }
        return false;
    }

    /**
     * Each lifecycle callback runs the base class first, then the controller; before bindViews
     * only a log entry is written.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null) {
            representationController.onStart();
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "onStart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null) {
            representationController.onResume();
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (representationController != null) {
            representationController.onPause();
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "onPause");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (representationController != null) {
            representationController.onStop();
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "onStop");
        }
    }

    /**
     * Permission results go only to the controller, which also receives any result for request
     * code 15 sent by the requestPermission callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        if (representationController != null) {
            representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            AppLog.logMissing("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
    }
}
