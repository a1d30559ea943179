/*
 * Screen that shows a web view for charts, with a scrollable text area for errors whose links open
 * in-app and are coloured dark blue. onCreate reads an HTML tag and a last server date from the
 * Intent, finds the views and configures the web view, whose URL processed listener returns false
 * for every URL and which adds the token to requests automatically. saveState writes the two
 * values back under the same keys used to read them.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.LinkMovement;
import app.animation.ViewUtils;
import element.ScaleSettings;

import ru.talvovan.app_288000025840.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Default 0 when the Intent does not carry a date.
     */
    private int lastServerDate = 0;
    private String htmlTag = "";

    private OwnWebView webView;
    private ScrollView errorScrollView;
    private TextView errorTextView;

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View bodyView = inflater.inflate(R.layout.activity_charts_list, null);
        setContentView(bodyView);

        Intent intent = getIntent();
        htmlTag = "";
        lastServerDate = 0;
        if (intent != null) {
            htmlTag = BundleUtils.getString(intent, "CHARTS_LIST_HTML_TAG", "");
            lastServerDate = BundleUtils.getInt(intent, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
        }

        webView = (OwnWebView)findViewById(R.id.activityChartsListWebView);
        errorScrollView = (ScrollView)findViewById(R.id.activityChartsListErrorScrollView);
        errorTextView = (TextView)findViewById(R.id.activityChartsListErrorTextView);
        // Makes links inside the error text clickable.
        errorTextView.setMovementMethod(LinkMovement.createMovementMethod(this));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));

        // Fonts and text scale are applied to the error text only; the web view sizes its own
        // content.
        float fontScale = ScaleSettings.getFontScale();
        ViewUtils.applyFont(errorTextView, this);
        ViewUtils.applyTextScale(errorTextView, fontScale);

        // The web view needs its host activity set before initWebView runs.
        webView.host = this;
        webView.initWebView();
        webView.setScrollbarFadingEnabled(false);
        webView.setOurUrlCheckerInterface(new OwnWebView.UrlChecker() { });
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedListener() {
            @Override
            public boolean onUrlProcessed(String url) {
                return false;
            }
        });
        webView.setNeedToAutoAddToken(true);

    }

    @Override
    public String getScreenName() {
        return "ChartsListActivity";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A null bundle is ignored, and any exception while writing the two values is swallowed so
     * saving state never fails.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        try {
            BundleUtils.putString(outState, "CHARTS_LIST_HTML_TAG", htmlTag);
            BundleUtils.putInt(outState, "CHARTS_LIST_LAST_SERVER_DATE_TAG", lastServerDate);
        } catch (Exception ignore) {}
    }
}
