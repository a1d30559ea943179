/*
 * Renders rows of application items, inflating one row layout per row and reusing recycled rows
 * through a ViewHolder kept in the row's tag. getView finds or creates the holder, then bindView
 * fills every widget from the item. The two click listeners are attached only when a row is first
 * inflated. A row marked "more" becomes a centered "Ещё" button: the icon, text block, name,
 * parent name and bottom line are hidden and the more block is shown. Icons come from the item's
 * own element or from a drawable cache keyed by icon name, which is passed in by the caller and
 * locked by synchronizing on the map itself.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.animation.BackgroundUtils;
import app.element.TalvovanStrings;
import model.ChatFactory;
import model.Element;
import util.StringUtils;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * Адаптер списка приложений с поддержкой переиспользования View.
 */
public class ApplicationListAdapter extends BaseLayoutAdapter {
    /**
     * Used to inflate rows, apply fonts, convert dp to pixels and look up drawables.
     */
    private final Activity activity;
    /**
     * Set on the click layout only when a row is inflated, so a recycled row keeps the listener it
     * got then; changing this field later affects only rows inflated afterwards.
     */
    View.OnClickListener clickListener;
    View.OnClickListener imageClickListener;
    private List<ApplicationItem> items;
    /**
     * Icon drawables keyed by icon name; may be null, in which case every bind loads the icon
     * again. Reads and writes lock the map itself, so other code sharing it should lock on it too.
     */
    private HashMap<String, Drawable> drawableCache;
    /**
     * Maps each element whose drawable was cacheable to the key it was stored under; only written
     * here, under a lock on the map.
     */
    private HashMap<Element, String> keyCache;

    public ApplicationListAdapter(Activity activity,
                                  List<ApplicationItem> items,
                                  View.OnClickListener clickListener,
                                  View.OnClickListener imageClickListener,
                                  HashMap<String, Drawable> drawableCache,
                                  HashMap<Element, String> keyCache) {

        // The base class receives the same row layout that getView inflates itself.
        super(activity, R.layout.one_application_item_layout);

        this.activity = activity;
        this.items = items;
        this.clickListener = clickListener;
        this.imageClickListener = imageClickListener;
        this.drawableCache = drawableCache;
        this.keyCache = keyCache;
    }

    /**
     * Must run on every getView, because a recycled row still shows the previous item; for that
     * reason each branch sets visibility both ways. Any widget missing from the layout is null and
     * skipped. iconWidth stays 0 for "more" rows or when there is no icon view, and the
     * bottom-line margin then leaves out the icon.
     */
    private void bindView(ViewHolder holder, ApplicationItem item) {
        boolean more = item.more;
        int iconWidth = 0;

        if (holder.iconView != null) {
            if (more) {
                holder.iconView.setVisibility(View.GONE);
            } else {
                // The icon is resized to the shared icon size on each bind, and FIT_XY stretches
                // the drawable to fill it whatever its aspect ratio.
                iconWidth = ResourceUtils.getIconSize().width;

                ResourceUtils.setSize(
                        holder.iconView,
                        iconWidth,
                        ResourceUtils.getIconSize().height);

                holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

                Drawable drawable = null;

                // An item that carries its own element loads directly, with no key, and never
                // touches either cache.
                if (item.getElement() != null) {
                    drawable = item.getElement().loadDrawable(null).drawable;
                } else {
                    // Ключ изображения в кэше
                    String term = item.getIconName();

                    // A null or empty icon name skips the cache lookup, so the drawable is loaded
                    // from scratch.
                    if ((drawableCache != null) && (term != null) && (term.length() > 0)) {
                        synchronized (drawableCache) {
                            drawable = drawableCache.get(term);
                        }
                    }

                    if (drawable == null) {
                        // On a cache miss, an element is built from the item's type, id and title,
                        // and the icon name is handed to its loader as the key.
                        Element element = ChatFactory.create(item.getType(), item.getId(), item.getTitle());

                        Element.LoadResult result = element.loadDrawable(term);

                        drawable = result.drawable;

                        // Only results the loader marks as cacheable are stored; the others are
                        // reloaded on every bind.
                        if (result.cacheable) {
                            if (drawableCache != null) {
                                synchronized (drawableCache) {
                                    drawableCache.put(term, drawable);
                                }
                            }

                            if (keyCache != null) {
                                synchronized (keyCache) {
                                    keyCache.put(element, term);
                                }
                            }
                        }
                    }
                }

                holder.iconView.setImageDrawable(drawable);
                // The tag lets imageClickListener find which item's icon was tapped.
                holder.iconView.setTag(item);
                holder.iconView.setVisibility(View.VISIBLE);
            }
        }

        if (holder.mainLayout != null) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.clickLayout != null) {
            // The more button is centered and regular content is vertically centered; the tag lets
            // clickListener find the item.
            holder.clickLayout.setGravity(more ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(item);
        }

        if (holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER);
            holder.moreLayout.setVisibility(more ? View.VISIBLE : View.GONE);
        }

        // Styling runs only for "more" rows. In regular rows the text is left as it was, but its
        // layout is hidden just above.
        if ((holder.moreText != null) && more) {
            ViewUtils.applyFont(holder.moreText, activity);
            ViewUtils.setFontStyle(
                    holder.moreText,
                    TalvovanStrings.getNameFontName());

            holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
            holder.moreText.setText("Ещё");

            Drawable drawable = ResourceUtils.getDrawable(
                    activity,
                    R.drawable.create_talvovan_community_btn_more_rounded);

            if (drawable != null) {
                BackgroundUtils.setBackground(holder.moreText, drawable);
            }

            // Padding is 5dp top and bottom and four times that at the sides; for example, if
            // dpToPx gives 10, the padding is 40, 10, 40, 10.
            int px = ViewUtils.dpToPx(5, activity);
            int p4 = 4 * px;

            holder.moreText.setPadding(p4, px, p4, px);
            holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        }

        if (holder.textLayout != null) {
            holder.textLayout.setVisibility(more ? View.GONE : View.VISIBLE);
        }

        if (holder.nameView != null) {
            // Text, font and colour are set only for regular rows, so fgColor here is always
            // black.
            if (!more) {
                BackgroundUtils.setBackground(holder.nameView, null);
                ViewUtils.applyFont(holder.nameView, activity);
                ViewUtils.setFontStyle(
                        holder.nameView,
                        TalvovanStrings.getNameFontName());

                String fgColor = (more) ? "#FFFFFF" : "#000000";

                holder.nameView.setText(item.getTitle());
                holder.nameView.setPadding(0, 0, 0, 0);

                holder.nameView.setTextColor(Color.parseColor(fgColor));
            }

            holder.nameView.setVisibility(more ? View.GONE : View.VISIBLE);
        }

        if (holder.parentNameView != null) {
            if (more) {
                holder.parentNameView.setVisibility(View.GONE);
            } else {
                ViewUtils.setSmallFont(holder.parentNameView, activity);
                ViewUtils.setFontStyle(
                        holder.parentNameView,
                        TalvovanStrings.getCompanyFontName());

                String parentName = item.getParentName();

                // A null parent name is shown as empty text, and the view is visible only when the
                // name is non-empty.
                holder.parentNameView.setText(StringUtils.orDefault(parentName, ""));
                holder.parentNameView.setVisibility((parentName != null) && (parentName.length() > 0) ? View.VISIBLE
                        : View.GONE);
            }
        }

        if (holder.bottomLine != null) {
            // The line starts past the icon: 1dp + icon width + 10dp. For example, with 2 px per
            // dp and a 48 px icon, the margin is 2 + 48 + 20 = 70 px.
            int leftMargin = ViewUtils.dpToPx(1, activity) + iconWidth + ViewUtils.dpToPx(10, activity);

            setLeftMargin(holder.bottomLine, leftMargin);
            holder.bottomLine.setVisibility(more ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the left margin and zeroes the other three. The params are changed in place and are not
     * reassigned, and they must be LinearLayout.LayoutParams or the cast throws.
     */
    private void setLeftMargin(LinearLayout layout, int leftMargin) {
        if (layout != null) {
            LinearLayout.LayoutParams userNameLp = (LinearLayout.LayoutParams) layout.getLayoutParams();

            if (userNameLp != null) {
                userNameLp.setMargins(leftMargin, 0, 0, 0);
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row reports itself enabled, so any row can be clicked or selected.
        return true;
    }

    @Override
    public int getCount() {
        // items must be non-null here, because there is no null guard.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // An out-of-range position throws from the list. A null entry returns the given view
        // unchanged, which may itself be null.
        ApplicationItem item = (ApplicationItem) getItem(position);

        if (item == null) {
            return view;
        }

        ViewHolder holder;

        // Only a new inflation builds the holder and attaches listeners. A recycled view is
        // assumed to carry a ViewHolder from this adapter in its tag.
        if (view == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            // Passing parent with attachToRoot false gives the row proper layout params without
            // adding it to the list.
            view = inflater.inflate(R.layout.one_application_item_layout, parent, false);
            holder = new ViewHolder();

            holder.iconView = (ImageView) view.findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.applicationItemTextLayout);
            holder.nameView = (TextView) view.findViewById(R.id.applicationItemName);
            holder.parentNameView = (TextView) view.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) view.findViewById(R.id.applicationItemBottomLine);

            if (this.clickListener != null) {
                if (holder.clickLayout != null) {
                    holder.clickLayout.setOnClickListener(this.clickListener);
                }
            }

            if (this.imageClickListener != null) {
                if (holder.iconView != null) {
                    holder.iconView.setOnClickListener(this.imageClickListener);
                }
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindView(holder, item);

        return view;
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row; a field is null if
     * the layout lacks that id.
     */
    public static final class ViewHolder {
        ImageView iconView;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameView;
        TextView parentNameView;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }
}
