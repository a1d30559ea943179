package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The About screen's texts: drawn with a light halo behind the letters, so that they stay
 * readable over the screen's picture.
 */
public class TextViewWithCustomDraw extends AppCompatTextView {
    public TextViewWithCustomDraw(Context context) {
        super(context);
        init();
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setShadowLayer(2f, 0f, 0f, Color.WHITE);
    }
}
