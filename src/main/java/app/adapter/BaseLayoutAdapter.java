package app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

/** A list adapter whose rows are inflated from one layout. */
public abstract class BaseLayoutAdapter extends BaseAdapter {
    protected final Context context;
    protected final int layoutId;

    public BaseLayoutAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
