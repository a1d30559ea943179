package ru.talvovan.app_288000025840;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.animation.BundleUtils;

/**
 * A web page of the app's server in the app ("web_app_title_param", "web_app_start_url_param"):
 * e.g. the page that creates a new channel. Links of the page stay in it.
 */
public class WebAddTalvovanOrgCommunityActivity extends BaseActivity {
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getParamsBundle(savedInstanceState);
        title = BundleUtils.getString(params, "web_app_title_param", "");
        String url = BundleUtils.getString(params, "web_app_start_url_param", "");
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (url.length() > 0)
            webView.loadUrl(url);
    }

    @Override
    public void invalidateActionBar() {
        setActionBarTitle(title);
        refreshActionBar();
    }
}
