/*
 * Shows a web page inside an activity and hands nearly all of its behaviour to an
 * AppUrlController. onCreate first sets built-in defaults, then overrides them from the bundle
 * returned by extractArgs, and resolves an optional "type:id" element. It then builds response,
 * icon and title callbacks that read the activity's fields, constructs the controller, gives it
 * the views through init, and calls start. Lifecycle, option, back-press, message, permission and
 * activity-result calls go to the controller first, and fall back to BaseActivity (usually with a
 * log line) when it declines or does not exist yet. saveState writes the same keys that onCreate
 * reads, so a recreated activity gets back its configuration.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.BundleUtils;
import app.animation.DisplayUtils;
import app.animation.ElementNames;
import app.animation.ImageLoader;
import app.animation.ServiceSync;
import app.animation.DelayedRunner;
import app.animation.JsonUtils;

import app.core.Accounts;
import core.AppLog;

import model.ChatFactory;
import app.model.Contact;
import model.Element;
import chat.ElementFactory;

import app.element.AppUrlController;
import app.element.AppStrings;
import app.element.OneElementTabsController;

import util.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000025840.utils.OwnWebView;

public class WebAppUrlActivity
    extends BaseActivity
    implements View.OnClickListener {

    /**
     * Title passed to the controller. It starts as a hard-coded default and can be overridden by
     * the "web_app_title_param" argument.
     */
    private String title;
    /**
     * URL the controller opens first. isStartOrigin also uses it as the reference origin when
     * deciding whether an auth request may receive a token.
     */
    private String startUrl;
    private String logTag;
    /**
     * Passed to the controller unparsed. It is empty unless the "web_app_own_urls_param" argument
     * supplies a value.
     */
    private String ownUrls;

    private boolean needToken;
    private boolean showErrorAsDialog;

    private String elementName;
    private String elementAvatarUrl;
    /**
     * Resolved by parseElement from the "type:id" argument. It stays null when that argument is
     * absent or invalid, and most element-related code here checks for null.
     */
    private Element element;

    private boolean backIsArrow;
    private boolean registerUser;

    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;

    /**
     * Assigned only near the end of onCreate. Until then, every forwarding method takes its null
     * branch, which logs and falls back to the base behaviour or returns false.
     */
    private AppUrlController controller;

    /**
     * Read from "web_app_open_in_app" and passed unchanged to the controller constructor.
     */
    private boolean openInApp = false;

    /**
     * Builds the tag from the element's type and id. For example, formatTag(3, 42) gives
     * "app_url_activity:elem=3:42".
     */
    public static String formatTag(int elementType, int elementId) {

        return String.format("app_url_activity:elem=%d:%d", elementType, elementId);
    }

    /**
     * Uses -1 for both parts when there is no element, which gives "app_url_activity:elem=-1:-1".
     */
    public static String tagForElement(Element element) {

        final int elementType = (element != null) ? element.getType() : -1;
        final int elementId = (element != null) ? element.getId() : -1;

        return formatTag(elementType, elementId);
    }

    /**
     * The log tag comes from the element, not from the logTag field. Every activity without an
     * element therefore reports the same tag.
     */
    @Override
    public String getLogTag() {

        return tagForElement(element);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Builds one diagnostic line from the configuration fields. Null strings print as "(null)" so
     * the line can always be formatted.
     */
    @Override
    public String getLogInfo() {

        final String elemInfo =
            (element != null)
                ? String.format("element=%d:%d",
                        element.getType(),
                        element.getId())
                : "no_element";

        return String.format(
                "WebAppUrlActivity>" +
                    "appTitle=%s;" +
                    "startUrl=%s;" +
                    "needToken=%s;" +
                    "needShowErrorDialog=%s;" +
                    "appElementName=%s;" +
                    "appElementAvatarUrl=%s;" +
                    "element=%s;" +
                    "backIconClose=%s;" +
                    "registerUserActivity=%s;" +
                    "element_captions_like_in_activity=%s;" +
                    "element_status_like_in_activity=%s;",
                    StringUtils.orDefault(title, "(null)"),
                    StringUtils.orDefault(startUrl, "(null)"),
                    String.valueOf(needToken),
                    String.valueOf(showErrorAsDialog),
                    StringUtils.orDefault(elementName, "(null)"),
                    StringUtils.orDefault(elementAvatarUrl, "(null)"),
                    elemInfo,
                    String.valueOf(backIsArrow),
                    String.valueOf(registerUser),
                    String.valueOf(elementCaptionsLikeInActivity),
                    String.valueOf(elementStatusLikeInActivity)
            );
    }

    @Override
    public String getBackIcon() {

        return (backIsArrow)
                    ? "@drawable;vmg_ic_arrow_back"
                    : "@drawable;vmg_app_close";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflates the layout without a parent and installs it as the content view. The
        // findViewById lookups below depend on this having happened first.
        setContentView(getInflater(this).inflate(R.layout.activity_web_app_url,  null));

        // init with defaults
        title = "Яндекс";
        startUrl = "https://www.yandex.ru";
        logTag = "WebApp";
        ownUrls = "";
        needToken = false;
        showErrorAsDialog = false;

        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;
        elementCaptionsLikeInActivity = false;
        elementStatusLikeInActivity = false;
        openInApp = false;

        // When extractArgs returns null, every default above stays in place. When a bundle exists,
        // each missing key falls back to its own per-key default, and some of these differ from
        // the field defaults: ownUrls becomes empty and needToken becomes true.
        final Bundle args = extractArgs(savedInstanceState);

        if (args != null) {

            title = BundleUtils.getString(args, "web_app_title_param", title);
            startUrl = BundleUtils.getString(args, "web_app_start_url_param", startUrl);
            logTag = BundleUtils.getString(args, "web_app_tag_for_log_param", logTag);

            ownUrls = BundleUtils.getString(args, "web_app_own_urls_param", "");
            // The default here is true. An argument bundle without this key therefore asks for a
            // token, although the no-arguments path leaves needToken false.
            needToken = BundleUtils.getBoolean(args, "web_app_need_token_param", true);
            showErrorAsDialog = BundleUtils.getBoolean(args, "web_app_show_error_as_dialog_param", false);

            elementName = BundleUtils.getString(args, "web_app_element_name_param", null);
            elementAvatarUrl = BundleUtils.getString(args, "web_app_element_avatar_url_param", null);
            final String elements = BundleUtils.getString(args, "web_app_element_ids_param", null);
            backIsArrow = BundleUtils.getBoolean(args, "web_app_back_is_arrow_param", false);
            elementCaptionsLikeInActivity = BundleUtils.getBoolean(args, "web_app_element_captions_like_in_activity", false);
            elementStatusLikeInActivity = BundleUtils.getBoolean(args, "web_app_element_status_like_in_activity", false);
            openInApp = BundleUtils.getBoolean(args, "web_app_open_in_app", false);

            // The parsed element's name and avatar URL are overwritten with the argument values.
            // If those arguments are absent, both are set to null.
            element = parseElement(elements);
            if (element != null) {

                element.setName(elementName);
                element.setAvatarUrl(elementAvatarUrl);
            }

            registerUser = BundleUtils.getBoolean(args, "web_app_register_user_param", false);
        }

        // Copies the flag into registerUserFlag, a field that is not declared in this class.
        registerUserFlag = registerUser;

        final ProgressBar loadingProgressBar = (ProgressBar)findViewById(R.id.webAppUrlLoadingProgressBar);

        // This view is null-checked and simply hidden. It is not passed on to the controller.
        if (loadingProgressBar != null) {

            loadingProgressBar.setVisibility(View.GONE);
        }

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.webAppUrlSwipeRefreshLayout);

        final ImageView progressImageView = (ImageView)findViewById(R.id.webAppUrlProgressImageView);
        progressImageView.setVisibility(View.GONE);

        final Button reloadButton = (Button)findViewById(R.id.webAppUrlBtnReload);

        final OwnWebView webView = (OwnWebView)findViewById(R.id.webAppUrlWebView);

        final ScrollView errorLayout = (ScrollView)findViewById(R.id.webAppUrlWebErrorLayout);
        final ImageView errorImageView = (ImageView)findViewById(R.id.webAppUrlWebErrorImg);
        final TextView errorCaptionTextView = (TextView)findViewById(R.id.webAppUrlWebErrorCaptionText);
        final TextView errorTextView = (TextView)findViewById(R.id.webAppUrlWebErrorText);
        final Button retryButton = (Button)findViewById(R.id.webAppUrlWebBtnRetry);
        final Button netSettingsButton = (Button)findViewById(R.id.webAppUrlWebBtnNetSettings);
        final Button sendLogButton = (Button)findViewById(R.id.webAppUrlWebBtnSendLog);

        final LinearLayout goToDownloadsLayout = (LinearLayout)findViewById(R.id.webAppUrlGoToDownloadsLayout);
        final TextView goToDownloadsTextView = (TextView)findViewById(R.id.webAppUrlGoToDownloadsText);
        final ImageView goToDownloadsCloseImageView = (ImageView)findViewById(R.id.webAppUrlGoToDownloadsClose);

        // The error panel starts hidden. It is handed to the controller together with its image,
        // texts and buttons.
        errorLayout.setVisibility(View.GONE);

        // These callbacks read the activity fields when they are invoked, not when they are
        // created. Later changes to element or elementAvatarUrl are therefore visible to them.
        final AppUrlController.ResponseListener responseListener = createResponseListener();
        final AppUrlController.IconProvider iconProvider = createIconProvider();
        final AppUrlController.TitleProvider titleProvider = createTitleProvider(elementCaptionsLikeInActivity);

        // Both the configuration and the callbacks go into the constructor. init must then receive
        // the views before start is called.
        controller = new AppUrlController(
                startUrl,
                ownUrls,
                logTag,
                needToken,
                showErrorAsDialog,
                title,
                elementName,
                elementAvatarUrl,
                element,
                responseListener,
                iconProvider,
                titleProvider,
                elementStatusLikeInActivity,
                openInApp);

        controller.init(
                this,
                webView,
                errorLayout,
                errorImageView,
                errorCaptionTextView,
                errorTextView,
                retryButton,
                netSettingsButton,
                sendLogButton,
                progressImageView,
                swipeLayout,
                goToDownloadsLayout,
                goToDownloadsTextView,
                goToDownloadsCloseImageView,
                false,
                this,
                reloadButton);

        // Called only after init has bound the web view and the error widgets.
        controller.start();
    }

    @Override
    public void invalidateActionBar() {

        super.invalidateActionBar();

        // When shouldSkipActionBar returns true, the header is left alone, but the controller is
        // still refreshed below.
        if (!shouldSkipActionBar()) {

            ImageView userPhotoImageView = null;
            ImageView userStatusImageView = null;

            ImageView userDraftImageView = null;
            ImageView userAlarmImageView = null;
            ImageView userTypingImageView = null;

            TextView userNameTextView = null;

            TextView userExStatusTextView = null;

            // A custom header is built only when the controller reports an available element and
            // all three inherited action-bar views exist. If the controller does not exist yet,
            // isElementAvailable returns false.
            final boolean init =
                isElementAvailable() && (actionBarView != null) && (actionBarContainer != null) && (actionBarContent != null);

            if (init) {

                // Hides the standard action bar and clears the container so the inflated prototype
                // replaces any earlier header instead of stacking on top of it.
                actionBarView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                final View prototypeLayout = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                final LinearLayout userClickableLayout = (LinearLayout)prototypeLayout.findViewById(R.id.AppBarUserClickableLayout);
                final LinearLayout userLeftLayout = (LinearLayout)prototypeLayout.findViewById(R.id.AppBarUserLeftLayout);
                final LinearLayout userRightLayout = (LinearLayout)prototypeLayout.findViewById(R.id.AppBarUserRightLayout);

                final ImageButton backButton = (ImageButton)prototypeLayout.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);

                userPhotoImageView =
                    (ImageView)prototypeLayout.findViewById(R.id.AppBarUserPhoto);

                userStatusImageView = (ImageView)prototypeLayout.findViewById(R.id.AppBarUserStatus);

                userDraftImageView = (ImageView)prototypeLayout.findViewById(R.id.AppBarUserDraftImg);
                userAlarmImageView = (ImageView)prototypeLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                userTypingImageView = (ImageView)prototypeLayout.findViewById(R.id.AppBarUserTypingAnimation);

                userTypingImageView.setVisibility(View.GONE); // No typing here

                userNameTextView = (TextView)prototypeLayout.findViewById(R.id.AppBarUserName);

                DisplayUtils.applyTextStyle(userNameTextView, this);

                // The name and status start with AppStrings values. The later bindHeader and
                // refresh calls can replace them.
                DisplayUtils.setText(userNameTextView, AppStrings.getUserName());
                userNameTextView.setTypeface(userNameTextView.getTypeface(), Typeface.BOLD);

                // Name taps, and the taps on the side layouts below, go to the controller as its
                // click listener, not to this activity's empty onClick.
                userNameTextView.setOnClickListener(controller);

                userExStatusTextView = (TextView)prototypeLayout.findViewById(R.id.AppBarUserExStatus);

                DisplayUtils.applyTextStyle(userExStatusTextView, this);

                DisplayUtils.setText(userExStatusTextView, AppStrings.getUserStatus());

                final int padding = DisplayUtils.dpToPx(5.0f, this);

                actionBarContent.setPadding(padding, 0, padding, 0);

                // The side layouts stay wired to the controller even though they start hidden, so
                // the controller can show them later.
                if (userLeftLayout != null) {

                    userLeftLayout.setOnClickListener(controller);
                    userLeftLayout.setVisibility(View.GONE);

                }

                if (userRightLayout != null) {

                    userRightLayout.setOnClickListener(controller);
                    userRightLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(prototypeLayout);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(padding, 0, 0, 0);
                setCustomActionBarEnabled(true);
            }

            // bindHeader runs even when no header was built. In that case every view argument is
            // still null, so the controller has to accept null views.
            if (controller != null) {

                controller.bindHeader(
                                actionBarView,
                                userPhotoImageView,
                                userStatusImageView,
                                userDraftImageView,
                                userAlarmImageView,
                                userTypingImageView,
                                null,
                                null,
                                null,
                                userNameTextView,
                                userExStatusTextView);

            }
            else {

                AppLog.log("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }

            setActionBarVisible(true);
        }

        // refresh runs on every invalidation, including when the action bar is skipped.
        if (controller != null) {

            controller.refresh();
        }
        else {

            AppLog.log("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        // Forces the container to lay itself out again after its children were swapped.
        if (actionBarContainer != null) {

            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * A true answer from the controller wins. A false answer falls back to the base class, so the
     * controller can add visible options but cannot hide one the base class shows.
     */
    @Override
    public boolean isOptionVisible(int optionId) {

        if (controller != null) {

            final boolean result = controller.isOptionVisible(optionId);

            return (!result) ? super.isOptionVisible(optionId) : result;
        }
        AppLog.log("appUrlController", "webappurlactivity.isOptionVisible");

        return super.isOptionVisible(optionId);
    }

    /**
     * The controller gets the first chance to handle a click. If it returns false, the base class
     * handles it, and the log line is written only when there is no controller.
     */
    @Override
    public boolean onOptionClick(int optionId) {

        final boolean result = (controller != null) ? controller.processOptionClick(optionId) : false;

        if (!result) {

            if (controller == null) {

                AppLog.log("appUrlController", "webappurlactivity.processOptionClick");
            }
            return super.onOptionClick(optionId);
        }
        else {

            return result;
        }
    }

    /**
     * A non-null caption from the controller wins. Otherwise the base class supplies the caption.
     */
    @Override
    public String getOptionCaption(int optionId) {

        final String result = (controller != null) ? controller.getOptionCaption(optionId) : null;

        if (result != null) {

            return result;
        }
        else {

            if (controller == null) {

                AppLog.log("appUrlController", "webappurlactivity.getOptionCaptionById");
            }

            return super.getOptionCaption(optionId);
        }
    }

    /**
     * Each of the four ids is hidden when any later id in the 10026–10029 chain is visible, and
     * 10029 is never hidden. For example, if only 10027 and 10029 are visible, 10026 and 10027 are
     * hidden and 10028 is hidden too.
     */
    public boolean isOptionHidden(int optionId) {

        boolean result = false;

        switch (optionId) {

            case 10026:
                result = isOptionVisible(10027)
                        || isOptionVisible(10028)
                        || isOptionVisible(10029);
                break;

            case 10027:
                result = isOptionVisible(10028)
                        || isOptionVisible(10029);
                break;

            case 10028:
                result = isOptionVisible(10029);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Only a visible id can be enabled, and only when no earlier id in the chain is visible, so at
     * most one is enabled. For example, if 10027 and 10029 are visible, only 10027 is enabled.
     */
    public boolean isOptionEnabled(int optionId) {

        if (!isOptionVisible(optionId)) {

            return false;
        }

        boolean result = false;

        switch (optionId) {

            case 10026:
                result = true;
                break;

            case 10027:
                result = !isOptionVisible(10026);
                break;

            case 10028:
                result = !isOptionVisible(10026)
                         && !isOptionVisible(10027);
                break;

            case 10029:
                result = !isOptionVisible(10026)
                        && !isOptionVisible(10027)
                        && !isOptionVisible(10028);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * An id counts as checked when some earlier id in the chain is visible. 10026 is never
     * checked.
     */
    public boolean isOptionChecked(int optionId) {

        boolean result = false;

        switch (optionId) {

            case 10026:
                result = false;
                break;

            case 10027:
                result = isOptionVisible(10026);
                break;

            case 10028:
                result = isOptionVisible(10026)
                    || isOptionVisible(10027);
                break;

            case 10029:
                // Expands to "10026 visible, or 10027 visible, or 10028 not visible". With only
                // 10028 and 10029 visible, this gives false.
                result = !(!isOptionVisible(10026)
                    && !isOptionVisible(10027)
                    && isOptionVisible(10028));
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Only 10026 depends on the element, being marked when it is a Contact. Any other id,
     * including ids outside the four handled here, is marked.
     */
    public boolean isOptionMarked(int optionId) {

        boolean result = false;

        switch (optionId) {

            case 10026:
                // The instanceof check already yields false for null, so the null check adds no
                // extra case.
                result = (element != null) && (element instanceof Contact);
                break;

            default:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Matches only when an element exists and both its type and id are equal to the arguments.
     */
    public boolean isElement(int elementType, int elementId) {

        return (element != null)
            &&
            (element.getType() == elementType) && (element.getId() == elementId);
    }

    /**
     * Writes the same keys onCreate reads. Null strings are stored as empty strings, so after a
     * restore elementName or elementAvatarUrl come back as "" rather than null.
     */
    @Override
    public void saveState(Bundle args) {

        if (args == null) {

            return;
        }

        try {
            BundleUtils.putString(args, "web_app_title_param", StringUtils.orDefault(title, ""));
            BundleUtils.putString(args, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(args, "web_app_tag_for_log_param", StringUtils.orDefault(logTag, ""));
            BundleUtils.putString(args, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
            BundleUtils.putBoolean(args, "web_app_need_token_param", needToken);
            BundleUtils.putBoolean(args, "web_app_show_error_as_dialog_param", showErrorAsDialog);
            BundleUtils.putString(args, "web_app_element_name_param", StringUtils.orDefault(elementName, ""));
            BundleUtils.putString(args, "web_app_element_avatar_url_param", StringUtils.orDefault(elementAvatarUrl, ""));

            // The element key is written as "type:id", the format parseElement accepts. It is
            // omitted when there is no element, so a restore leaves the element null.
            if (element != null) {

                BundleUtils.putString(args, "web_app_element_ids_param",
                    String.format("%d:%d", element.getType(), element.getId()));
            }
            BundleUtils.putBoolean(args, "web_app_back_is_arrow_param", backIsArrow);

            BundleUtils.putBoolean(args, "web_app_register_user_param", registerUser);
            BundleUtils.putBoolean(args, "web_app_element_captions_like_in_activity", elementCaptionsLikeInActivity);
            BundleUtils.putBoolean(args, "web_app_element_status_like_in_activity", elementStatusLikeInActivity);
            BundleUtils.putBoolean(args, "web_app_open_in_app", openInApp);
        }
        catch (Exception e) {
        }
    }


    /**
     * The base class always sees the result first, and the controller sees it second.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null) {

            controller.onActivityResult(requestCode, resultCode, data);
       }
        else {

            AppLog.log("appUrlController", "webAct.onActivityResult");
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (controller != null) {

            controller.onResumeAction();
        }
    }

    @Override
    public boolean isSendLogEnabled() {

        if (controller != null) {

            return controller.canSendLog();
        } else {

            AppLog.log("appUrlController", "webAct.ownSendLog");
        }

        return false;
    }

    /**
     * When the controller consumes the back press, for example for its own navigation, the
     * activity is not finished.
     */
    @Override
    public void onBackPressed() {

        if (controller != null) {

            if (controller.handleBackPressed()) {

                return;
            }
        } else {

            AppLog.log("appUrlController", "webAct.onBackPressed");
        }

        super.onBackPressed();
    }

    /**
     * The base class handles the permission result first, and the controller receives the same
     * arrays afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (controller != null) {

            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {

            AppLog.log("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    // element option ids handled by this activity
    @Override
    public void addOptionIds(ArrayList<Integer> ids) {

        // Appends the four ids this activity answers for in createOption. A null list is ignored,
        // and the ids are added without checking for duplicates.
        if (ids == null) {

            return;
        }

        ids.add(10026);
        ids.add(10027);
        ids.add(10028);
        ids.add(10029);

    }

    /**
     * For the four handled ids, the item is built from the visibility-derived states above. Any
     * other id is left to the base class.
     */
    @Override
    public BaseActivity.OptionItem createOption(int optionId) {

        BaseActivity.OptionItem result = null;

        switch (optionId) {

            case 10026:
            case 10027:
            case 10028:
            case 10029: {

                final boolean enabled = isOptionEnabled(optionId);
                final boolean marked = isOptionMarked(optionId);
                final boolean checked = isOptionChecked(optionId);
                final boolean hide = isOptionHidden(optionId);

                result = createOptionItem(optionId, enabled, checked, hide, null, null, false, false, false, marked);
            }
                break;

            default:
                result = super.createOption(optionId);
        }

        return result;
    }

    /**
     * Handles a URL whose normalized form is a JSON object carrying action "auth"
     * (case-insensitive) and an origin. Any other input, including a parse exception, returns
     * false.
     */
    public AppUrlController.ResponseListener createResponseListener() {

        return new AppUrlController.ResponseListener() {

            @Override
            public boolean handleUrl(String url) {

                if (StringUtils.isEmpty(url)) {

                    return false;
                }

                // JSONObject throws on text that is not a JSON object. That exception lands in the
                // catch block and makes the call return false.
                final String json = StringUtils.normalize(url);

                try {
                    final JSONObject object = new JSONObject(json);
                    final String action = JsonUtils.getString(object, "action", null);

                    if (action != null) {

                        final String actionPref = action.toLowerCase();

                        if (actionPref.equals("auth")) {

                            final String origin =
                                JsonUtils.getString(object, "origin", null);

                            if (origin != null) {

                                final String resultUrl = StringUtils.normalizeUrl(origin);

                                // A token is attached only when the origin matches the start URL's
                                // scheme, host and port. A logged-in account supplies the log
                                // token, and otherwise the sync token is used.
                                final String token =
                                    (!isStartOrigin(resultUrl))
                                        ? null
                                        : (Accounts.isLoggedIn())
                                            ? AppLog.getToken()
                                            : ServiceSync.getSyncToken();

                                // Without a token, the plain URL is posted instead. The request
                                // still counts as handled, so the method returns true.
                                if (token == null) {

                                    DelayedRunner.sendMessage(AppUrlController.MSG_OPEN_URL, 0, 0, resultUrl);
                                }
                                else {

                                    // Adds the token as an "auth_token" parameter, and the result
                                    // goes out as an open-with-token message.
                                    final String postfix = StringUtils.appendParam(resultUrl, "auth_token", token);

                                    DelayedRunner.sendMessage(AppUrlController.MSG_OPEN_URL_WITH_TOKEN, 0, 0, postfix);
                                }

                                return true;
                            }
                        }
                    }
                } catch (Exception e) {

                    return false;
                }

                return false;
            }
        };
    }


    public AppUrlController.IconProvider createIconProvider() {

        return new AppUrlController.IconProvider() {

            @Override
            public Drawable getIcon() {

                // Prefers the element's own avatar drawable. When there is no element, or it has
                // no drawable, the icon is loaded from elementAvatarUrl.
                final Drawable elemIcon =
                    (element != null)
                        ? Element.getAvatarDrawable(element)
                        : null;

                return
                    (elemIcon == null)
                        ? ImageLoader.loadDrawable(elementAvatarUrl)
                        : elemIcon;
            }
        };
    }

    /**
     * With useElementCaption set, both texts come from the element itself. Otherwise the title
     * uses the element's display name and there is no subtitle.
     */
    public AppUrlController.TitleProvider createTitleProvider(boolean useElementCaption) {

        if (useElementCaption) {

            return new AppUrlController.TitleProvider() {

                @Override
                public String getTitle() {

                    return OneElementTabsController.getElementName(element);
                }

                @Override
                public String getSubtitle() {

                    return OneElementTabsController.getUserTitle(element).title;
                }
            };
        }
        else {

            return new AppUrlController.TitleProvider() {

                @Override
                public String getTitle() {

                    // Falls back to the elementName argument when no element was resolved.
                    String elementTitle = elementName;

                    if (element != null) {

                        // isOwnTitleEnabled always returns false, so this branch always uses the
                        // display name.
                        elementTitle = isOwnTitleEnabled() ? element.getName() : ElementNames.getDisplayName(element);
                    }

                    return elementTitle;
                }

                @Override
                public String getSubtitle() {

                    return null;
                }
            };
        }
    }

    /**
     * Returns false until the controller exists, so invalidateActionBar does not build its custom
     * header before then.
     */
    public boolean isElementAvailable() {

        if (controller != null) {

            return controller.isElementAvailable();
        }
        else {

            AppLog.log("appUrlController", "webAct.elementAvailable");
        }

        return false;
    }

    public Element getElement() {

        return element;
    }

    /**
     * The base class gets the first chance at every message, and the controller only sees messages
     * the base class did not consume.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (super.handleMessage(msg)) {

            return true;
        }

        if (controller != null) {

            return controller.handleMessage(msg);
        }
        else {

            AppLog.log("appUrlController", "webAct.handleMessage");
        }

        return false;
    }

    // parses "type:id"
    public Element parseElement(String elements) {

        // A null or empty string yields no element.
        if ((elements != null) && (elements.length() != 0)) {

            final StringUtils.SplitIterator iter = new StringUtils.SplitIterator(elements);

            final int pos = iter.indexOf(':', 0);

            // pos is 0 or less when there is no colon or the type part is empty. For example, ":5"
            // and "5" both return null.
            if (pos <= 0) {

                return null;
            }

            // The type before ':' selects the factory.
            final ElementFactory factory = ChatFactory.getFactory(StringUtils.parseIntOr(elements.substring(0, pos), -1));

            if (factory == null) {

                return null;
            }

            // An id that does not parse falls back to 0, which the next check rejects along with
            // every negative id.
            final int id = StringUtils.parseIntOr(iter.remaining(), 0);

            if (id <= 0) {

                return null;
            }

            // Returns whatever element the factory gives for this id.
            return factory.getElement(id);
        }

        return null;
    }

    private boolean isOwnTitleEnabled() {

        return false;
    }

    private boolean isStartOrigin(String url) {

        try {
            final Uri target = Uri.parse(url);
            final Uri start = Uri.parse(startUrl);

            // A target URL without a host never matches, and a parse failure is caught and counts
            // as no match.
            return (target.getHost() != null)
                && target.getHost().equalsIgnoreCase(start.getHost())
                && (target.getScheme() != null)
                && target.getScheme().equalsIgnoreCase(start.getScheme())
                && (target.getPort() == start.getPort());
        }
        catch (Exception e) {

            return false;
        }
    }
}
