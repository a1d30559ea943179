/*
 * Binds a list of Element items into blacklist rows, filling avatar, name and menu views only for
 * items that are Contact instances. getView reuses recycled rows through a ViewHolder kept as the
 * row tag. It also tags each clickable view with its item, so the three listeners given to the
 * constructor can tell which entry was tapped. Row padding and a divider that is hidden on the
 * last row are set on every bind. Pixel sizes are derived from dp values the first time they are
 * needed and cached in fields.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.Logger;
import app.animation.ViewUtils;
import app.animation.ElementNames;
import app.model.AvatarLoader;
import app.model.Contact;
import model.Element;
import app.style.TextStyles;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * The superclass gets only the layout id and no data, so getCount and getItem are overridden to
 * read the items list held here.
 */
public class BlacklistUserAdapter extends ArrayAdapter
{
    /**
     * Base spacing in dp; row padding uses half of it, giving 5 dp above and below each row.
     */
    private static float        baseSpacing = 10.0f;

    /**
     * A value of -1 marks a size that is not yet computed; getRowPadding and getDividerOffset fill
     * theirs on first call.
     */
    private int                 pendingOffset = -1, pendingSpacing = -1, rowPadding = -1, dividerOffset = -1;

    /**
     * May be null, in which case the adapter reports no rows.
     */
    private List<Element>       items;
    /**
     * The clicked view's tag holds its Element, so a listener reads view.getTag() to find the
     * entry.
     */
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener nameClickListener;
    private View.OnClickListener menuClickListener;
    private LayoutInflater      inflater;
    private BaseActivity        activity;

    public BlacklistUserAdapter(BaseActivity activity, List<Element> items, View.OnClickListener avatarClickListener, View.OnClickListener nameClickListener,
                                View.OnClickListener menuClickListener)
    {
        super(activity,R.layout.blacklist_user_layout);
        this.items               = items;
        inflater                 = BaseActivity.getInflater(activity);
        this.activity            = activity;
        this.avatarClickListener = avatarClickListener;
        this.nameClickListener   = nameClickListener;
        this.menuClickListener   = menuClickListener;
    }

    /**
     * Returns the divider's base left indent, 20 dp converted to pixels on first call and reused
     * afterwards.
     */
    public int getDividerOffset()
    {
        if (dividerOffset < 0)
            dividerOffset = ViewUtils.dpToPx(20.f, activity);

        return dividerOffset;
    }

    /**
     * Returns the vertical row padding, baseSpacing times 0.5, which is 5 dp, converted to pixels
     * once.
     */
    public int getRowPadding()
    {
        if (rowPadding < 0)
            rowPadding = ViewUtils.dpToPx(baseSpacing * 0.5f, activity);

        return rowPadding;
    }

    @Override
    public int getCount()
    {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(int position)
    {
        return (items == null ? null : items.get(position));
    }

    /**
     * Only Contact items yield their own id; any other item, or a null entry, maps to 0.
     */
    @Override
    public long getItemId(int position)
    {
        long    id = 0;
        Object      item = getItem(position);

        if (item != null && item instanceof Contact)
            id = ((Element) item).getId();

        return id;
    }

    @Override
    public boolean hasStableIds()
    {
        return(true);
    }

    /**
     * Items that are not Contacts get no binding, and rowSource is returned unchanged for them.
     */
    @Override
    public View getView(int position, View rowSource, ViewGroup parent)
    {
        Element    item      = (Element) getItem(position);
        View       row       = rowSource;

        if (item != null && item instanceof Contact)
        {
            ImageView           avatar = null;
            TextView            nameTextView = null;
            final ViewHolder    holder;
            LinearLayout        totalLayout = null, divider = null,
                                nameTextLayout = null;
            RelativeLayout      menuBtnLayout = null;
            ImageView           menuImgBtn = null;

            // A recycled row is expected to carry the ViewHolder set when it was inflated below,
            // so the child lookups are skipped.
            if (row != null)
                holder = (ViewHolder) row.getTag();
            else
            {
                // Inflated with attachToRoot false so the parent attaches the row itself; the
                // findViewById calls run once per new row.
                row                  = BaseActivity.getInflater(activity).inflate(R.layout.blacklist_user_layout, parent, false);
                totalLayout          = (LinearLayout) row.findViewById(R.id.blacklistUserTotalLayout);
                avatar               = (ImageView) row.findViewById(R.id.blacklistUserAvatar);
                nameTextLayout       = (LinearLayout) row.findViewById(R.id.blacklistUserNameTextLayout);
                nameTextView         = (TextView) row.findViewById(R.id.blacklistUserNameText);
                menuBtnLayout        = row.findViewById(R.id.blacklistUserMenuImgBtnLayout);
                menuImgBtn           = row.findViewById(R.id.blacklistUserMenuImgBtn);
                divider              = (LinearLayout) row.findViewById(R.id.blacklistUserDividerLayout);
                holder               = new ViewHolder();
                holder.totalLayout   = totalLayout;
                holder.avatar        = avatar;
                holder.nameTextLayout = nameTextLayout;
                holder.nameText      = nameTextView;
                holder.menuBtnLayout = menuBtnLayout;
                holder.menuImgBtn    = menuImgBtn;
                holder.divider       = divider;
                row.setTag(holder);
            }

            // Every value is set again on each call, because a recycled row still shows its
            // previous item.
            avatar = holder.avatar;
            if (avatar != null)
            {
                Drawable    img = AvatarLoader.load((Contact) item, true);

                avatar.setImageDrawable(img);
                avatar.setTag(item);
                avatar.setOnClickListener(avatarClickListener);
            }

            nameTextView = holder.nameText;
            if (nameTextView != null)
            {
                // Style and black text are applied on every bind, so a reused row always ends with
                // the default style.
                ViewUtils.applyTextStyle(nameTextView, activity, TextStyles.getDefaultStyle());
                nameTextView.setText(ElementNames.getDisplayName(item));
                nameTextView.setTextColor(Color.parseColor("#000000"));
                nameTextView.setTag(item);
                nameTextView.setOnClickListener(nameClickListener);
            }

            // The name container shares nameClickListener with the text, so a tap anywhere in the
            // name area reaches the same handler.
            if (holder.nameTextLayout != null)
            {
                holder.nameTextLayout.setTag(item);
                holder.nameTextLayout.setOnClickListener(nameClickListener);
            }

            // Both the menu layout and its image button get menuClickListener, and either one
            // passes the same item.
            if (holder.menuBtnLayout != null)
            {
                holder.menuBtnLayout.setTag(item);
                holder.menuBtnLayout.setOnClickListener(menuClickListener);
            }

            if (holder.menuImgBtn != null)
            {
                holder.menuImgBtn.setTag(item);
                holder.menuImgBtn.setOnClickListener(menuClickListener);
            }

            // The same cached padding goes on top and bottom; left and right are set to zero.
            if (holder.totalLayout != null)
                holder.totalLayout.setPadding(0, getRowPadding(), 0, getRowPadding());

            int     count = getCount();
            // A divider appears between rows only. With 3 items, positions 0 and 1 get one and
            // position 2 does not; a single-item list gets none.
            boolean hasDivider = (count > 1 && position != count - 1);

            // Any exception while placing the divider, such as layout params that are not
            // RelativeLayout.LayoutParams, is logged, and the row is still returned.
            try
            {
                if (holder.divider != null)
                {
                    holder.divider.setVisibility((hasDivider ? View.VISIBLE : View.GONE));

                    if (hasDivider)
                    {
                        // For example, if dpToPx gives 40 pixels and the avatar measures 80, the
                        // left margin becomes 120.
                        int     offset = getDividerOffset();

                        // indent the divider past the avatar
                        if (holder.avatar != null)
                        {
                            // The avatar is measured with unspecified MeasureSpec values, so the
                            // resulting width is its natural width; the offset adds that width
                            // to the base indent.
                            holder.avatar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            offset += holder.avatar.getMeasuredWidth();
                        }

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();

                        // Only the left margin is set; top, right and bottom are reset to 0 each
                        // time.
                        lp.setMargins(offset, 0, 0, 0);
                        holder.divider.setLayoutParams(lp);
                    }
                }
            }
            catch (Exception e)
            {
                Logger.logException(e);
            }
        }

        return (row);
    }

    /**
     * Child views are found once per row when it is inflated; a field is null when the layout
     * lacks that id, and getView checks for this before each use.
     */
    public final static class ViewHolder
    {
        LinearLayout                    totalLayout;

        ImageView                       avatar;

        LinearLayout                    nameTextLayout;

        TextView                        nameText;

        RelativeLayout                  menuBtnLayout;

        ImageView                       menuImgBtn;

        LinearLayout                    divider;
    }
}
