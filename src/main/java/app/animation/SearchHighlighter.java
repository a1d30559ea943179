package app.animation;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;

import java.util.ArrayList;

/** Shows a search filter in the search bar's field, each occurrence of it marked. */
public class SearchHighlighter {
    /** A found item. */
    public static class SearchItem {
    }

    /** A hint to the search. */
    public static class SearchHint {
    }

    /** Puts filter into input, every occurrence of it (ignoring case) on a yellow background. */
    public static void apply(EditText input, String filter, ArrayList<SearchItem> items, SearchHint hint) {
        if (input == null)
            return;
        String text = filter == null ? "" : filter;
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase();
        String needle = filter == null ? "" : filter.toLowerCase();
        if (needle.length() > 0)
            for (int i = lower.indexOf(needle); i >= 0; i = lower.indexOf(needle, i + needle.length()))
                spannable.setSpan(new BackgroundColorSpan(0xFFFFEB3B), i, i + needle.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        input.setText(spannable);
    }
}
