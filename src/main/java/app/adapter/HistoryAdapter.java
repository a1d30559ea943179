package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.animation.AttentionOnController;
import app.animation.ViewUtils;

/** The rows of a user's reminder and flag history: "date: what changed", a set flag in its colour. */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<HistoryItem> items;

    public HistoryAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = ViewUtils.dpToPx(6f, context);
        row.setPadding(pad, pad, pad, pad);
        HistoryItem item = getItem(position);
        row.setText(item.date + ": " + item.description);
        row.setTextColor(item.type == 1 && !item.deleted && item.flagColorNo > 0
                ? AttentionOnController.colorFor(item.flagColorNo) : Color.BLACK);
        return row;
    }
}
