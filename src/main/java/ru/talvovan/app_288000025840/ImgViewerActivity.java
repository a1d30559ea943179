package ru.talvovan.app_288000025840;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ImageLoader;
import model.Element;

/** A message's images ("img_count_param", "img_url_prefix_N"), shown at "img_index_param"; a tap shows the next. */
public class ImgViewerActivity extends BaseActivity {
    private int count;
    private int index;
    private Bundle params;
    private ImageView imageView;
    private TextView caption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getParamsBundle(savedInstanceState);
        count = BundleUtils.getInt(params, "img_count_param", 0);
        index = Math.max(0, Math.min(count - 1, BundleUtils.getInt(params, "img_index_param", 0)));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        caption = new TextView(this);
        imageView = new ImageView(this);
        root.addView(caption);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        imageView.setOnClickListener(v -> {
            if (count > 0) {
                index = (index + 1) % count;
                show();
            }
        });
        show();
    }

    private void show() {
        caption.setText(count == 0 ? "Нет изображений" : (index + 1) + " / " + count);
        if (count == 0)
            return;
        String url = BundleUtils.getString(params, "img_url_prefix_" + index, "");
        Element.ImageResult image = Element.loadImage(url, false, true, null, url, "", null);
        Drawable d = image == null ? null : image.drawable;
        imageView.setImageDrawable(d);
    }

    /** An image came in (message 86): shown when it is the current one. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == ImageLoader.MSG_IMAGE_LOADED)
            show();
        return super.handleMessage(msg);
    }
}
