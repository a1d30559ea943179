package ru.talvovan.app_288000025840.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.animation.Logger;
import app.animation.ServiceSync;
import app.core.Accounts;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

/**
 * The app's web view: our pages (UrlChecker) open in it, with the account's auth_token when asked
 * to add it; a URL the screen handles itself (UrlProcessedListener) is not loaded; any other link
 * opens outside the app. Page events go to a PageListener.
 */
public class OwnWebView extends WebView {
    /** Which URLs are ours, to be opened in this view: by default the web pages. */
    public interface UrlChecker {
        default boolean isOurUrl(String url) {
            return url != null && (url.startsWith("http://") || url.startsWith("https://"));
        }
    }

    /** The screen handles url itself: true means it is not loaded. */
    public interface UrlProcessedListener {
        boolean onUrlProcessed(String url);
    }

    public interface PageListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onPageError(String url, String description);
    }

    public BaseActivity host;
    private UrlChecker urlChecker = new UrlChecker() { };
    private UrlProcessedListener urlProcessed;
    private PageListener pageListener;
    private boolean needToAutoAddToken = false;

    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLink(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleLink(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageListener != null)
                    pageListener.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageListener != null)
                    pageListener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && pageListener != null)
                    pageListener.onPageError(request.getUrl().toString(), String.valueOf(error.getDescription()));
            }
        });
    }

    public void setOurUrlCheckerInterface(UrlChecker checker) {
        urlChecker = checker == null ? new UrlChecker() { } : checker;
    }

    public void setUrlProcessedInterface(UrlProcessedListener listener) {
        urlProcessed = listener;
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public void setNeedToAutoAddToken(boolean need) {
        needToAutoAddToken = need;
    }

    /** Loads url here, with the token when the view adds it. */
    public void loadOwnUrl(String url) {
        loadUrl(withToken(url));
    }

    /** The account's token (or the service session's), null when there is none. */
    public static String getAuthToken() {
        return Accounts.isLoggedIn() ? AppLog.getToken() : ServiceSync.getSyncToken();
    }

    private String withToken(String url) {
        if (!needToAutoAddToken || url == null || url.contains("auth_token="))
            return url;
        String token = getAuthToken();
        return StringUtils.isEmpty(token) ? url : StringUtils.appendParam(url, "auth_token", token);
    }

    /** A link tapped in the page: true when it is not to be loaded here. */
    boolean handleLink(String url) {
        if (urlProcessed != null && urlProcessed.onUrlProcessed(url))
            return true;
        if (urlChecker.isOurUrl(url)) {
            String withToken = withToken(url);
            if (withToken.equals(url))
                return false;
            loadUrl(withToken);
            return true;
        }
        openOutside(url);
        return true;
    }

    /** Opens url in the app that handles it (the browser, mail, phone). */
    public void openOutside(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            (host != null ? host : getContext()).startActivity(intent);
        } catch (Exception e) {
            Logger.warn("WEB", "no app for " + url + ": " + e);
        }
    }
}
