/*
 * Renders archived notes as rows, reusing recycled rows through a ViewHolder kept in the view tag.
 * Every bind sets the message-bubble background, small fonts, the date, the labeled caption and
 * text, and a drop-down arrow, and it collapses the content block. A reused row therefore always
 * starts collapsed. The one click listener is attached to the drop button. No item is stored in
 * any view's tag, so the listener has to locate the row some other way.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import adapter.NoteArchiveItem;

import app.animation.BackgroundUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * Адаптер архива заметок с поддержкой переиспользования View.
 */
public class NoteArchiveAdapter extends ArrayAdapter {
    private final Activity activity;
    private List<NoteArchiveItem> items;

    private View.OnClickListener clickListener;

    public NoteArchiveAdapter(Activity activity,
                              List<NoteArchiveItem> items,
                              View.OnClickListener clickListener) {

        super(activity, R.layout.note_archive_item_layout);

        this.activity = activity;
        this.clickListener = clickListener;
        this.items = items;
    }

    /**
     * Produces "label: value", or "label: alt" when the value is null or empty; for example,
     * ("Имя", null, "<не задано>") gives "Имя: <не задано>". A null view is ignored.
     */
    private void setLabeledText(TextView textView, String fieldName, String value, String alt) {
        if (textView != null) {
            String text = ((value == null) || (value.length() == 0))
                    ? fieldName + ": " + alt
                    : (fieldName + ": " + value);

            textView.setText(text);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not all rows are enabled, so the list asks isEnabled for each position;
        // that method is not overridden here.
        return false;
    }

    @Override
    public int getCount() {
        // items must be non-null, because there is no null guard.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NoteArchiveItem item = (NoteArchiveItem) getItem(position);

        // A null entry returns the given view unchanged, which may be null.
        if (item == null) {
            return view;
        }

        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            view = inflater.inflate(R.layout.note_archive_item_layout, parent, false);

            TextView dateView = (TextView) view.findViewById(R.id.noteArchiveItemDate);

            TextView captionView = (TextView) view.findViewById(R.id.noteArchiveItemCaption);

            TextView textView = (TextView) view.findViewById(R.id.noteArchiveItemText);

            ImageView dropButton = (ImageView) view.findViewById(R.id.noteArchiveItemDropBtn);

            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.noteArchiveItemContentLayout);

            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new ViewHolder();
            holder.dateView = dateView;
            holder.captionView = captionView;
            holder.textView = textView;
            holder.dropButton = dropButton;
            holder.contentLayout = contentLayout;
            holder.mainLayout = mainLayout;

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The cast assumes that msg_bg_in is a nine-patch; the background is loaded again on every
        // bind.
        NinePatchDrawable drawablePatch = (NinePatchDrawable) ResourceUtils.getDrawable(
                activity,
                R.drawable.msg_bg_in);

        BackgroundUtils.setBackground(holder.mainLayout, drawablePatch);

        // These views are used without null checks, so the layout must contain every id looked up
        // above.
        ViewUtils.setSmallFont(holder.dateView, activity);
        ViewUtils.setSmallFont(holder.captionView, activity);

        ViewUtils.setSmallFont(holder.textView, activity);

        holder.dateView.setText(item.getDate());

        Drawable icon = ResourceUtils.getDrawableByName("@drawable;vmg_arrow_drop_down_scale=4f");

        holder.dropButton.setImageDrawable(icon);

        setLabeledText(
                holder.captionView,
                "Имя",
                item.caption,
                "<не задано>");

        setLabeledText(
                holder.textView,
                "Текст",
                item.text,
                "<не задан>");

        // The content is collapsed on every bind, so expanded state is not kept when a row is
        // recycled.
        holder.contentLayout.setVisibility(View.GONE);

        // A null listener leaves whatever listener a recycled button already had.
        if (this.clickListener != null) {
            holder.dropButton.setOnClickListener(this.clickListener);
        }

        return view;
    }

    public static final class ViewHolder {
        TextView dateView;
        TextView captionView;
        ImageView dropButton;
        TextView textView;
        LinearLayout contentLayout;
        LinearLayout mainLayout;
    }
}
