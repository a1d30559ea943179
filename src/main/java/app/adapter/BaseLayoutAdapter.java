package app.adapter;

import android.widget.BaseAdapter;

import ru.talvovan.app_288000025840.BaseActivity;

/** A list adapter whose rows are inflated from one layout. */
public abstract class BaseLayoutAdapter extends BaseAdapter {
    protected final BaseActivity baseActivity;
    protected final int layoutId;

    public BaseLayoutAdapter(BaseActivity activity, int layoutId) {
        this.baseActivity = activity;
        this.layoutId = layoutId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
