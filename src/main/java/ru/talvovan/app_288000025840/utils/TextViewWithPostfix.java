package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view whose text ends with a postfix (e.g. " (изменено)"). */
public class TextViewWithPostfix extends AppCompatTextView {
    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows text followed by postfix (none when null or empty). */
    public void setTextWithPostfix(CharSequence text, String postfix) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        if (postfix != null && postfix.length() > 0)
            sb.append(postfix);
        setText(sb);
    }
}
