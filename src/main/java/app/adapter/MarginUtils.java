package app.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

/** The margins of a list row's name and second line inside its info layout. */
public class MarginUtils {
    /** The name gets a small gap below it and the second line none; the views sit in a LinearLayout. */
    public static void applyMargins(LinearLayout infoLayout, TextView nameText, TextView secondText) {
        if (infoLayout == null || nameText == null || secondText == null)
            return;
        int gap = app.animation.ViewUtils.dpToPx(2, infoLayout.getContext());
        LinearLayout.LayoutParams nameLp = (LinearLayout.LayoutParams) nameText.getLayoutParams();
        nameLp.setMargins(0, 0, 0, secondText.getVisibility() == android.view.View.VISIBLE ? gap : 0);
        nameText.setLayoutParams(nameLp);
        LinearLayout.LayoutParams textLp = (LinearLayout.LayoutParams) secondText.getLayoutParams();
        textLp.setMargins(0, 0, 0, 0);
        secondText.setLayoutParams(textLp);
    }
}
