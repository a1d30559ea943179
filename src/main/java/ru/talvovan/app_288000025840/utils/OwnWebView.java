package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.Accounts;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;

/**
 * The app's web view: links it is told are handled go to its UrlProcessedListener; with the
 * token on, the app's own pages (the UrlChecker decides, by default those under the server's base
 * address) are loaded with the user's token added.
 */
public class OwnWebView extends WebView {
    /** Which URLs are the app's own. */
    public interface UrlChecker {
        default boolean isOurUrl(String url) {
            return url != null && url.startsWith(AppLog.getBaseUrl());
        }
    }

    public interface UrlProcessedListener {
        /** true: the app handled the link, the page stays. */
        boolean onUrlProcessed(String url);
    }

    public BaseActivity host;
    private UrlChecker urlChecker = new UrlChecker() { };
    private UrlProcessedListener urlProcessed;
    private boolean needToAutoAddToken = false;

    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handle(request.getUrl().toString());
            }
        });
    }

    private boolean handle(String url) {
        if (urlProcessed != null && urlProcessed.onUrlProcessed(url))
            return true;
        if (needToAutoAddToken && urlChecker.isOurUrl(url) && Uri.parse(url).getQueryParameter("token") == null) {
            loadUrl(url);
            return true;
        }
        return false;
    }

    public void setOurUrlCheckerInterface(UrlChecker checker) {
        urlChecker = checker == null ? new UrlChecker() { } : checker;
    }

    public void setUrlProcessedInterface(UrlProcessedListener listener) {
        urlProcessed = listener;
    }

    public void setNeedToAutoAddToken(boolean need) {
        needToAutoAddToken = need;
    }

    /** The URL with the user's token added, when the token is on and the URL is the app's own. */
    public String withToken(String url) {
        if (!needToAutoAddToken || !urlChecker.isOurUrl(url) || Uri.parse(url).getQueryParameter("token") != null)
            return url;
        return Uri.parse(url).buildUpon().appendQueryParameter("token", Accounts.getToken()).build().toString();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(withToken(url));
    }
}
