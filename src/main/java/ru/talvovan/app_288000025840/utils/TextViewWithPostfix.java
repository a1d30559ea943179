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

    // ---- a chat message's text with its time and state icons after it (MessageListAdapter) ----

    private CharSequence body;
    private boolean applying;
    private CharSequence postfixText;
    private int postfixTextSize;
    private int postfixTextColor = android.graphics.Color.GRAY;
    private boolean postfixHidden;
    private android.graphics.drawable.Drawable statusIcon;
    private android.graphics.drawable.Drawable sendingIcon;
    private boolean sending;
    private int iconWidth;
    private int iconHeight;
    private int maxAvailableWidth = -1;
    private int moreBtnSize;
    private Object msgItem;

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!applying)
            body = text;
        super.setText(text, type);
    }

    /** Forgets the postfix and icons of the previous message. */
    public void resetPostfix() {
        postfixText = null;
        postfixHidden = false;
        statusIcon = null;
        sendingIcon = null;
        sending = false;
    }

    public void setMaxAvailableWidth(int width) {
        maxAvailableWidth = width;
        if (width > 0)
            setMaxWidth(width);
    }

    public void setCorrespondingMsgItem(Object item) {
        msgItem = item;
    }

    public Object getCorrespondingMsgItem() {
        return msgItem;
    }

    /** The height of the "more" button under the text, room is kept for it below the last line. */
    public void setMoreBtnSize(int size) {
        moreBtnSize = size;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), size);
    }

    public void setPostfixTextSize(int px) {
        postfixTextSize = px;
    }

    public void setPostfixTextColor(String color) {
        postfixTextColor = android.graphics.Color.parseColor(color);
    }

    public void setPostfixText(CharSequence text) {
        postfixText = text;
    }

    /** The state icon (status) or, while sending, the sending icon, shown after the postfix text. */
    public void setStatusIcons(android.graphics.drawable.Drawable status, int width, int height,
                               android.graphics.drawable.Drawable sendingIcon, boolean sending) {
        this.statusIcon = status;
        this.iconWidth = width;
        this.iconHeight = height;
        this.sendingIcon = sendingIcon;
        this.sending = sending;
    }

    public void hidePostfix() {
        postfixHidden = true;
    }

    /** Shows the text set last followed by the postfix text and icon (nothing after it when hidden). */
    public void updatePostfix() {
        SpannableStringBuilder sb = new SpannableStringBuilder(body == null ? "" : body);
        if (!postfixHidden && postfixText != null && postfixText.length() > 0) {
            int start = sb.length();
            sb.append(postfixText);
            sb.setSpan(new android.text.style.ForegroundColorSpan(postfixTextColor), start, sb.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (postfixTextSize > 0)
                sb.setSpan(new android.text.style.AbsoluteSizeSpan(postfixTextSize), start, sb.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            android.graphics.drawable.Drawable icon = sending && sendingIcon != null ? sendingIcon : statusIcon;
            if (icon != null && iconWidth > 0 && iconHeight > 0) {
                icon.setBounds(0, 0, iconWidth, iconHeight);
                int at = sb.length();
                sb.append(" ");
                sb.setSpan(new android.text.style.ImageSpan(icon), at, sb.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        applying = true;
        try {
            setText(sb, BufferType.SPANNABLE);
        } finally {
            applying = false;
        }
    }
}
