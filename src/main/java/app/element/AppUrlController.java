/*
 * Wraps an OwnWebView and the screen's views around one page: init wires the views, the page
 * callbacks and the bridge, start loads startUrl, and the page listener moves between progress,
 * header refresh and the error pane. errorShown is the shared state: reload, Back, the options and
 * log sending all branch on it, and only showError and hideError change it. OwnWebView is told
 * which URLs are ours through isOwnUrl. File-chooser and storage-permission results come back only
 * if the screen forwards onActivityResult and onRequestPermissionsResult. A home page tab can swap
 * the address with open, then reload(true).
 */
package app.element;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.DisplayUtils;
import app.animation.Logger;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;
import ru.talvovan.app_288000025840.utils.OwnWebView;
import tools.ReportSender;
import util.StringUtils;

/**
 * The web page engine of a screen: loads the start URL (with the account's token when asked),
 * reloads on swipe or button, walks back through the page's history, shows load errors in the
 * error pane (or as a dialog), fills the screen's header and offers the page options 10026-10029.
 * The page talks to the app through the JavaScript object TalvovanApp: postMessage(text) hands the
 * text to the ResponseListener (handleUrl first, then onResponse).
 */
public class AppUrlController implements View.OnClickListener {
    /** What the page hands to the app; each answers true when it took the text. */
    public interface ResponseListener {
        /**
         * Both default to declining, so a listener overrides only the half it uses; a text that
         * neither takes makes onPageMessage return false.
         */
        default boolean handleUrl(String url) {
            return false;
        }

        default boolean onResponse(String response) {
            return false;
        }
    }

    public interface IconProvider {
        Drawable getIcon();
    }

    public interface TitleProvider {
        String getTitle();

        String getSubtitle();
    }

    /** The name of the page's bridge object. */
    public static final String JS_BRIDGE = "TalvovanApp";
    /** Messages (DelayedRunner): open the URL as it is / with the token already added. */
    public static final int MSG_OPEN_URL = 193;
    /**
     * handleMessage treats both alike: each loads msg.obj with loadUrl.
     */
    public static final int MSG_OPEN_URL_WITH_TOKEN = 195;

    /**
     * Request codes the screen must pass back to onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_FILE_CHOOSER = 301;
    private static final int REQUEST_STORAGE = 302;

    /**
     * Not final: open replaces startUrl and ownUrls for the home page tab.
     */
    private String startUrl;
    /**
     * A list of URL prefixes separated by commas, semicolons or whitespace; isOwnUrl splits it on
     * each check.
     */
    private String ownUrls;
    private final String logTag;
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private final String title;
    private final String elementName;
    private final String elementAvatarUrl;
    private final Element element;
    private final ResponseListener responseListener;
    private final IconProvider iconProvider;
    private final TitleProvider titleProvider;
    private final boolean statusLikeInActivity;
    private final boolean openInApp;

    private BaseActivity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private ImageView errorImage;
    private TextView errorCaption;
    private TextView errorText;
    private Button retryButton;
    private Button netSettingsButton;
    private Button sendLogButton;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private ImageView downloadsClose;
    private View.OnClickListener owner;
    private Button reloadButton;

    private TextView headerTitle;
    private ImageView headerPhoto;
    private ImageView headerStatus;
    private TextView headerName;
    private TextView headerSubtitle;

    /**
     * Set on each page start and by start; reload and the "open in browser" option use it, with
     * reload falling back to startUrl when it is empty.
     */
    private String currentUrl;
    private String pageTitle;
    private boolean errorShown = false;
    private String lastError = "";
    /**
     * The WebView's file-chooser callback waiting for an activity result; at most one is held at a
     * time.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * The URL whose download waits for the storage permission; cleared as soon as the answer
     * comes.
     */
    private String pendingDownload;

    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken,
                            boolean showErrorAsDialog, String title, String elementName, String elementAvatarUrl,
                            Element element, ResponseListener responseListener, IconProvider iconProvider,
                            TitleProvider titleProvider, boolean statusLikeInActivity, boolean openInApp) {
        this.startUrl = startUrl;
        // Null becomes "", so isOwnUrl can split it without a check.
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.logTag = logTag;
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = title;
        this.elementName = elementName;
        this.elementAvatarUrl = elementAvatarUrl;
        this.element = element;
        this.responseListener = responseListener;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.statusLikeInActivity = statusLikeInActivity;
        this.openInApp = openInApp;
    }

    /** Takes the screen's views; hideReloadButton hides the reload button (swipe still reloads). */
    public void init(BaseActivity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImage,
                     TextView errorCaption, TextView errorText, Button retryButton, Button netSettingsButton,
                     Button sendLogButton, ImageView progressImage, SwipeRefreshLayout swipeLayout,
                     LinearLayout downloadsLayout, TextView downloadsText, ImageView downloadsClose,
                     boolean hideReloadButton, View.OnClickListener owner, Button reloadButton) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorImage = errorImage;
        this.errorCaption = errorCaption;
        this.errorText = errorText;
        this.retryButton = retryButton;
        this.netSettingsButton = netSettingsButton;
        this.sendLogButton = sendLogButton;
        this.progressImage = progressImage;
        this.swipeLayout = swipeLayout;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.downloadsClose = downloadsClose;
        this.owner = owner;
        this.reloadButton = reloadButton;

        // The controller is the click listener for all of these; onClick tells them apart by
        // identity.
        for (View v : new View[]{retryButton, netSettingsButton, sendLogButton, downloadsLayout, downloadsClose, reloadButton}) {
            if (v != null)
                v.setOnClickListener(this);
        }
        if (reloadButton != null)
            reloadButton.setVisibility(hideReloadButton ? View.GONE : View.VISIBLE);
        if (downloadsLayout != null)
            downloadsLayout.setVisibility(View.GONE);
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });
        }
        // Without a WebView the buttons and the swipe are still wired, but there are no page
        // callbacks or bridge; start, reload and the options then do nothing.
        if (webView == null)
            return;
        webView.host = activity;
        webView.initWebView();
        webView.setNeedToAutoAddToken(needToken);
        webView.setOurUrlCheckerInterface(new OwnWebView.UrlChecker() {
            @Override
            public boolean isOurUrl(String url) {
                return isOwnUrl(url);
            }
        });
        webView.setPageListener(new OwnWebView.PageListener() {
            @Override
            public void onPageStarted(String url) {
                currentUrl = url;
                // The spinner is left hidden during a swipe reload, since the swipe layout shows
                // its own indicator.
                if (progressImage != null && (swipeLayout == null || !swipeLayout.isRefreshing()))
                    progressImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(String url) {
                stopProgress();
                // The header is read again after each load, as the page's title or the providers'
                // values may have changed.
                refresh();
            }

            @Override
            public void onPageError(String url, String description) {
                stopProgress();
                // The error text is the WebView's description, then the URL on its own line.
                showError("Страница не загрузилась", description + "\n" + url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String received) {
                pageTitle = received;
                refresh();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A previous callback is answered with null (cancelled) before it is replaced, so
                // it is not left pending.
                if (pendingFiles != null)
                    pendingFiles.onReceiveValue(null);
                pendingFiles = callback;
                try {
                    AppUrlController.this.activity.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
                    return true;
                } catch (Exception e) {
                    // When no activity takes the chooser intent the callback is dropped, and false
                    // tells the WebView no chooser was shown.
                    pendingFiles = null;
                    return false;
                }
            }
        });
        // Page downloads go to download with the page's Content-Disposition and MIME type, which
        // shape the file name.
        webView.setDownloadListener((url, userAgent, disposition, mimeType, length) -> download(url, disposition, mimeType));
        // Pages reach this object as TalvovanApp; WebView exposes an added interface from the next
        // page load on.
        webView.addJavascriptInterface(new Bridge(), JS_BRIDGE);
    }

    /** The page's side of the bridge; its calls come on a background thread. */
    public class Bridge {
        @JavascriptInterface
        public void postMessage(final String text) {
            if (webView == null)
                return;
            // webView.post hands the text to the UI thread, where the listener may touch views.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    onPageMessage(text);
                }
            });
        }
    }

    /** The page's message: the listener's handleUrl, else its onResponse. */
    public boolean onPageMessage(String text) {
        Logger.info(logTag, "page message " + StringUtils.orDefault(text, "(null)"));
        // Once the activity is gone the text is still logged but not delivered.
        if (responseListener == null || !BaseActivity.isAlive(activity))
            return false;
        if (responseListener.handleUrl(text))
            return true;
        return responseListener.onResponse(text);
    }

    /** Loads the start URL. */
    public void start() {
        hideError();
        if (webView == null)
            return;
        // An empty address shows the error instead of loading anything.
        if (StringUtils.isEmpty(startUrl)) {
            showError("Нет адреса страницы", "");
            return;
        }
        currentUrl = startUrl;
        webView.loadOwnUrl(startUrl);
        // Home page tabs leave the activity's bar alone, as its header is not the page's.
        if (activity != null && !homepageMode)
            activity.invalidateActionBar();
    }

    /** Loads the page again: the failed one after an error, else the one shown. */
    public void reload() {
        if (webView == null)
            return;
        // After an error, or while the WebView has no URL yet, the address is loaded anew
        // (currentUrl, else startUrl) instead of calling WebView.reload.
        if (errorShown || StringUtils.isEmpty(webView.getUrl())) {
            hideError();
            webView.loadOwnUrl(StringUtils.isEmpty(currentUrl) ? startUrl : currentUrl);
        } else {
            webView.reload();
        }
    }

    public boolean handleBackPressed() {
        if (webView == null)
            return false;
        // With an error shown, Back first hides the pane; it then steps back when there is
        // history, else returns false so the screen handles Back with the pane already hidden.
        if (errorShown) {
            hideError();
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    private boolean isOwnUrl(String url) {
        // Only http and https addresses can count as own; any other scheme returns false here.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
            return false;
        // openInApp makes every web address own; otherwise the same origin as startUrl wins, then
        // the listed prefixes. Example: with startUrl on https, the same host over http is not
        // own, since the scheme differs.
        if (openInApp || sameOrigin(url, startUrl))
            return true;
        // An empty ownUrls splits into one empty piece, which the length check skips.
        for (String own : ownUrls.split("[,;\\s]+")) {
            if (own.length() > 0 && url.startsWith(own))
                return true;
        }
        return false;
    }

    private static boolean sameOrigin(String a, String b) {
        try {
            Uri x = Uri.parse(a);
            Uri y = Uri.parse(b);
            // The host is compared ignoring case, and a URL without a host never matches. Ports
            // must be equal, and Uri.getPort gives -1 when none is written, so an explicit default
            // port does not match a URL without one.
            return x.getHost() != null && x.getHost().equalsIgnoreCase(y.getHost())
                    && StringUtils.orDefault(x.getScheme(), "").equalsIgnoreCase(y.getScheme())
                    && x.getPort() == y.getPort();
        } catch (Exception e) {
            // A parse failure counts as a different origin.
            return false;
        }
    }

    private void stopProgress() {
        if (progressImage != null)
            progressImage.setVisibility(View.GONE);
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    private void showError(String caption, String text) {
        errorShown = true;
        // lastError keeps the caption and text for the log report and for describe.
        lastError = caption + ": " + text;
        Logger.warn(logTag, lastError);
        // The dialog path returns early, so the page stays visible, but errorShown is still set
        // and its retry therefore loads the address anew.
        if (showErrorAsDialog && BaseActivity.isAlive(activity)) {
            ConfirmDialog dialog = new ConfirmDialog(caption, text, 1, -1);
            dialog.setButton(1, "Повторить");
            dialog.setButton(-1, "Закрыть");
            DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onResult(ConfirmDialog d, int button) {
                    if (button == 1)
                        reload();
                }
            }, canSendLog());
            return;
        }
        if (errorCaption != null)
            errorCaption.setText(caption);
        if (errorText != null)
            errorText.setText(text);
        if (sendLogButton != null)
            sendLogButton.setVisibility(canSendLog() ? View.VISIBLE : View.GONE);
        if (errorLayout != null)
            errorLayout.setVisibility(View.VISIBLE);
        // When a swipe layout exists, hiding it stands for hiding the page; the WebView itself is
        // hidden only without one.
        if (swipeLayout != null)
            swipeLayout.setVisibility(View.GONE);
        else if (webView != null)
            webView.setVisibility(View.GONE);
    }

    private void hideError() {
        errorShown = false;
        if (errorLayout != null)
            errorLayout.setVisibility(View.GONE);
        if (swipeLayout != null)
            swipeLayout.setVisibility(View.VISIBLE);
        if (webView != null)
            webView.setVisibility(View.VISIBLE);
    }

    /** A log is worth sending while a load error is shown. */
    public boolean canSendLog() {
        // The log button and option follow the error state, so they are gone once hideError runs.
        return errorShown;
    }

    private void sendLog() {
        ReportSender.send(activity, "web page error (" + logTag + "): " + lastError + " url=" + currentUrl,
                "лога", false, null, null);
    }

    /** The header views the screen built (all null when it shows the plain title). */
    public void bindHeader(TextView titleView, ImageView photo, ImageView status, ImageView draft, ImageView alarm,
                           ImageView typing, View unused1, View unused2, View unused3, TextView name,
                           TextView subtitle) {
        headerTitle = titleView;
        headerPhoto = photo;
        headerStatus = status;
        headerName = name;
        headerSubtitle = subtitle;
        // Draft, alarm and typing are only hidden here; the remaining views are not touched.
        for (View v : new View[]{draft, alarm, typing}) {
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }

    /** The header's title: the title provider's, else the screen's title, else the page's. */
    public String getHeaderTitle() {
        // Example: a provider title of "" and a null title fall through to elementName, then to
        // the page's own title from onReceivedTitle; the result is "" when all are empty.
        String result = titleProvider != null ? titleProvider.getTitle() : null;
        if (StringUtils.isEmpty(result))
            result = title;
        if (StringUtils.isEmpty(result))
            result = elementName;
        if (StringUtils.isEmpty(result))
            result = pageTitle;
        return StringUtils.orDefault(result, "");
    }

    /** Fills the header and the options from the page's state. */
    public void refresh() {
        String text = getHeaderTitle();
        // A built header takes precedence; the plain title view is used only when headerName is
        // null.
        if (headerName != null) {
            headerName.setText(text);
            DisplayUtils.setText(headerSubtitle, titleProvider != null ? titleProvider.getSubtitle() : null);
            if (headerPhoto != null) {
                Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
                headerPhoto.setImageDrawable(icon);
                // A missing icon hides the photo view instead of leaving it empty.
                headerPhoto.setVisibility(icon != null ? View.VISIBLE : View.GONE);
            }
            if (headerStatus != null)
                headerStatus.setVisibility(statusLikeInActivity ? View.VISIBLE : View.GONE);
        } else if (headerTitle != null) {
            headerTitle.setText(text);
            // no header built: the header's title view is not shown, the bar's title is
            activity.setActionBarTitle(text);
        }
        // The options menu is rebuilt so that options 10026-10029 follow errorShown, the history
        // and the URL.
        if (activity != null && !homepageMode)
            activity.invalidateOptionsMenu();
    }

    public boolean isOptionVisible(int optionId) {
        if (webView == null)
            return false;
        // The refresh option is hidden while the error is shown, since the pane offers retry; Back
        // needs history, the browser option needs an http or https currentUrl, and the log option
        // needs an error.
        switch (optionId) {
            case 10026:
                return !errorShown;
            case 10027:
                return webView.canGoBack();
            case 10028:
                return URLUtil.isNetworkUrl(currentUrl);
            case 10029:
                return canSendLog();
            default:
                return false;
        }
    }

    public String getOptionCaption(int optionId) {
        switch (optionId) {
            case 10026:
                return "Обновить";
            case 10027:
                return "Назад";
            case 10028:
                return "Открыть в браузере";
            case 10029:
                return "Отправить лог";
            default:
                return null;
        }
    }

    public boolean processOptionClick(int optionId) {
        // A hidden option does nothing and returns false; this also keeps openOutside from being
        // given a non-network URL.
        if (!isOptionVisible(optionId))
            return false;
        switch (optionId) {
            case 10026:
                reload();
                return true;
            case 10027:
                return handleBackPressed();
            case 10028:
                webView.openOutside(currentUrl);
                return true;
            case 10029:
                sendLog();
                return true;
            default:
                return false;
        }
    }

    public boolean isElementAvailable() {
        return element != null;
    }

    /** Opens the URL a page asked for (messages 193 / 195 of the auth request). */
    public boolean handleMessage(Message msg) {
        // Messages whose obj is not a String are left for other handlers, even when their number
        // matches.
        if (webView == null || !(msg.obj instanceof String))
            return false;
        if (msg.what == MSG_OPEN_URL || msg.what == MSG_OPEN_URL_WITH_TOKEN) {
            // Any error is cleared first, so the new page is visible.
            hideError();
            webView.loadUrl((String) msg.obj);
            return true;
        }
        return false;
    }

    public void onResumeAction() {
        if (webView != null)
            webView.onResume();
        // Back on the screen, the header is rebuilt from the providers, whose values may have
        // changed.
        refresh();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no chooser waiting, are ignored.
        if (requestCode != REQUEST_FILE_CHOOSER || pendingFiles == null)
            return;
        // parseResult gives null on cancel, which tells the page no file was chosen; the callback
        // is released either way.
        pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        pendingFiles = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE || pendingDownload == null)
            return;
        String url = pendingDownload;
        pendingDownload = null;
        // A refusal drops the download without a message; a grant restarts it with no disposition
        // or MIME type, so the file name is guessed from the URL alone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            download(url, null, null);
    }

    /** A file the page offers: into Downloads, with the banner that leads there. */
    private void download(String url, String disposition, String mimeType) {
        if (activity == null)
            return;
        // Below API 29, writing to the public Downloads folder needs the storage permission. The
        // URL waits in pendingDownload until the answer comes, and a second request made meanwhile
        // replaces it.
        if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = url;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        // guessFileName uses the disposition and the MIME type when they are given.
        String fileName = URLUtil.guessFileName(url, disposition, mimeType);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            // A failed enqueue is only logged, and no banner appears.
            Logger.warn(logTag, "download " + url + ": " + e);
            return;
        }
        // The banner appears only after the request was queued; tapping it hides it and opens the
        // system downloads list.
        if (downloadsText != null)
            downloadsText.setText("Файл " + fileName + " загружается. Открыть загрузки");
        if (downloadsLayout != null)
            downloadsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        // Both buttons go through reload, which chooses between loading the address anew and
        // WebView.reload.
        if (v == retryButton || v == reloadButton) {
            reload();
        } else if (v == netSettingsButton) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (Exception e) {
                Logger.warn(logTag, "no network settings: " + e);
            }
        } else if (v == sendLogButton) {
            sendLog();
        } else if (v == downloadsClose) {
            downloadsLayout.setVisibility(View.GONE);
        } else if (v == downloadsLayout) {
            downloadsLayout.setVisibility(View.GONE);
            try {
                activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch (Exception e) {
                Logger.warn(logTag, "no downloads screen: " + e);
            }
        } else if (owner != null) {
            owner.onClick(v);
        }
    }
    // ---- the home page tab (TalvovanHomepageFragment) ----
    private boolean homepageMode = false;
    private String pageState = "";

    /** A tab's page: the activity's header and options are not the page's. */
    public void setHomepageMode(boolean homepageMode) {
        // Set by the tab before start, so the activity's bar and options menu are left alone.
        this.homepageMode = homepageMode;
    }

    /** Takes a new address (loaded by start or reload(true)); pageState is what the page was chosen from. */
    public void open(String url, String ownUrls, String pageState, Element element) {
        // Nothing loads here; the new address takes effect with start or reload(true).
        this.startUrl = StringUtils.orDefault(url, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.pageState = StringUtils.orDefault(pageState, "");
    }

    /** force: loads the address from the start (after open); else reloads the page shown. */
    public void reload(boolean force) {
        if (!force) {
            reload();
            return;
        }
        // currentUrl is reset, so a reload after a failed load uses the new address and not the
        // old page's.
        currentUrl = startUrl;
        start();
    }

    /** Sends the page's log (address, last error) as a report; false without a page. */
    public boolean sendOwnLog() {
        if (webView == null || activity == null)
            return false;
        sendLog();
        return true;
    }

    public String describe() {
        // Only the length of pageState goes into the description.
        return "url=" + currentUrl + (errorShown ? " error=" + lastError : "") + " state=" + pageState.length();
    }
}
