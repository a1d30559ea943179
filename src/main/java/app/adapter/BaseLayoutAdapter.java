package app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import ru.talvovan.app_288000025840.BaseActivity;

/** A list adapter whose rows are inflated from one layout. */
public abstract class BaseLayoutAdapter extends BaseAdapter {
    protected Context context;
    protected int layoutId;

    public BaseLayoutAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected BaseActivity baseActivity;

    public BaseLayoutAdapter(BaseActivity activity, int layoutId) {
        this.baseActivity = activity;
        this.context = activity;
        this.layoutId = layoutId;
    }

    /** Emoticons the rows wait for (parsed again once they are there). */
    protected final java.util.HashSet<String> pendingEmoticons = new java.util.HashSet<String>();
}
