/*
 * Lists named drawable resources, each shown with its name and sized to scalePercent of the
 * drawable's own size. changeScale adjusts the percentage and asks the list to redraw every row.
 * The names are copied at construction, so later changes to the caller's list are not seen.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.animation.Logger;
import app.animation.ResourceUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * Адаптер для демонстрации картинок из ресурсов с изменяемым масштабом.
 */
public class VmgDemoAdapter extends BaseAdapter {
    /**
     * The adapter's own copy of the resource names given to the constructor.
     */
    private List<String> items = new ArrayList<String>();
    /**
     * Percentage of intrinsic size, where 100 means natural size. changeScale keeps it above zero,
     * but direct writes to this public field are not checked.
     */
    public float scalePercent = 100;
    Context context;

    public VmgDemoAdapter(Context context, List<String> newItems) {
        this.context = context;
        items.addAll(newItems);
    }

    @Override
    public String getItem(int index) {
        return items.get(index);
    }

    public void changeScale(float value) {
        // A step that would bring the scale to zero or below is ignored. For example, at 10,
        // changeScale(-10) does nothing, while changeScale(-5) leaves 5.
        if (scalePercent + value > 0) {
            scalePercent += value;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater changePassInflater = BaseActivity.getInflater(context);
            view = changePassInflater.inflate(R.layout.vmg_demo_layout, null);
        }

        // This only logs; the code below still uses the view.
        if (view == null) {
            Logger.warn("getView", "!view null VMGDemoAdapter");
        }

        String item = items.get(position);

        ImageView imageView = (ImageView) view.findViewById(R.id.vmgImageView);
        // The item is a drawable resource name looked up in this package. An unknown name gives id
        // 0, and the image is then cleared.
        Drawable drawable = ResourceUtils.getDrawable(context, context.getResources().getIdentifier(item, "drawable", context.getPackageName()));

        if (drawable != null) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();

            // Sizes are truncated to whole pixels. For example, a 64 px wide drawable at 150
            // becomes 96, and a 65 px wide one at 50 becomes 32.
            lp.width = (int) (drawable.getIntrinsicWidth() * this.scalePercent / 100);
            lp.height = (int) (drawable.getIntrinsicHeight() * this.scalePercent / 100);

            imageView.setLayoutParams(lp);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setImageDrawable(drawable);
        } else {
            // Clearing the image keeps a recycled row from showing the previous picture.
            imageView.setImageDrawable(null);
        }

        TextView imageFileName = (TextView) view.findViewById(R.id.vmgImageFileName);

        if (imageFileName != null) {
            imageFileName.setText(item);
        }

        return view;
    }

}
