/*
 * Builds the tappable link captions of the home page from the saved links, and manages their
 * background image and loading state. attachViews must run first. clear then rebuilds every
 * caption from AppConfig.getLinks, setProgress disables the captions under a temporary loading
 * line, and setImage sets or removes the background.
 */
package app.element;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.animation.AppConfig;
import app.animation.Prefs;
import app.animation.ViewUtils;
import ru.talvovan.app_288000025840.BaseActivity;

/**
 * The home page's links page: a caption per link of the saved home page (AppConfig), in its font
 * colour, over its background image; a tapped link opens in the browser.
 */
public class LinksController {
    /** The links shown. */
    public int itemCount = 0;

    private Activity activity;
    private LinearLayout linksLayout;
    private LinearLayout innerLayout;
    private LinearLayout captionsLayout;
    private TextView progressText;

    public void attachViews(Activity activity, LinearLayout linksLayout, ScrollView scrollView, LinearLayout innerLayout, LinearLayout captionsLayout) {
        this.activity = activity;
        this.linksLayout = linksLayout;
        this.innerLayout = innerLayout;
        this.captionsLayout = captionsLayout;
    }

    /** Shows the saved links again, without progress and without an image. */
    public void clear() {
        // Does nothing until attachViews has supplied a captions layout.
        if (captionsLayout == null)
            return;
        captionsLayout.removeAllViews();
        // The progress line was among the views just removed, so only the reference needs to be
        // dropped.
        progressText = null;
        itemCount = 0;
        int color = Color.BLACK;
        // An unparsable saved colour makes parseColor throw IllegalArgumentException, and the text
        // stays black.
        try {
            color = Color.parseColor(Prefs.getString("app_config", "homepage_font_color", "#000000", true));
        } catch (IllegalArgumentException e) {
            // the default stays
        }
        JSONArray links = AppConfig.getLinks();
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            // Entries that are not JSON objects are skipped and are not counted in itemCount.
            if (link == null)
                continue;
            // Each caption captures its own URL in this final local, so a tap opens the link of
            // that row.
            final String url = link.optString("url");
            TextView caption = new TextView(activity);
            ViewUtils.applyStyle(caption);
            caption.setText(link.optString("title"));
            caption.setTextColor(color);
            caption.setPadding(0, ViewUtils.dpToPx(8, activity), 0, ViewUtils.dpToPx(8, activity));
            caption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "links:" + url);
                }
            });
            captionsLayout.addView(caption);
            itemCount++;
        }
        // Rebuilding the captions also removes any background image.
        setImage(null);
    }

    /** The background image of the links page; null for none. */
    public void setImage(Bitmap image) {
        // The inner layout takes the image when it is present, otherwise the outer links layout;
        // when neither is attached, nothing happens.
        View target = innerLayout != null ? innerLayout : linksLayout;
        if (target != null)
            target.setBackground(image == null ? null : new BitmapDrawable(activity.getResources(), image));
    }

    /** While in progress the links are disabled under a "loading" line. */
    public void setProgress(boolean inProgress) {
        if (captionsLayout == null)
            return;
        // Every child, the progress line included, is enabled or disabled together.
        for (int i = 0; i < captionsLayout.getChildCount(); i++)
            captionsLayout.getChildAt(i).setEnabled(!inProgress);
        // At most one progress line exists at a time: a second true call adds nothing, and a false
        // call with no line does nothing.
        if (inProgress && progressText == null) {
            progressText = new TextView(activity);
            progressText.setText("Загрузка…");
            captionsLayout.addView(progressText, 0);
        } else if (!inProgress && progressText != null) {
            captionsLayout.removeView(progressText);
            progressText = null;
        }
    }
}
