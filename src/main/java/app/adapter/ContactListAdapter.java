/*
 * Renders contact rows, reusing recycled rows through a ViewHolder kept in the view tag. Unlike
 * the application list, every bind re-applies tags and listeners, so a recycled row always points
 * at its current item. For a regular non-local item, a Contact is built through ChatFactory; it
 * supplies the online status, user id, display name, photo name and URL, and text colour. Local
 * items take these values from the ContactItem's own fields. A "more" item becomes a bold rounded
 * "Ещё" button with the photo, menu and company hidden, and its margins reset. Photos go through a
 * shared drawable cache keyed by the item's photo key and locked on the map itself.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.BackgroundUtils;
import app.animation.ElementNames;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.core.Accounts;
import core.AppLog;
import app.element.TalvovanStrings;
import model.ChatFactory;
import app.model.Contact;
import model.Element;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

/**
 * Адаптер списка контактов с поддержкой переиспользования View.
 */
public class ContactListAdapter extends ArrayAdapter {
    /**
     * Status icon shared by all instances of this adapter. It is loaded on the first online row
     * and then kept.
     */
    private static Drawable placeholder = null;
    private List<ContactItem> items;
    /**
     * Photo drawables keyed by photo key; may be null, in which case photos are reloaded on every
     * bind.
     */
    private HashMap<String, Drawable> drawableCache;
    private BaseActivity context;

    /**
     * Handles both the menu button and its layout on regular rows.
     */
    private View.OnClickListener menuClickListener;
    /**
     * Handles taps on the status icon, photo, name, org block and info block.
     */
    private View.OnClickListener itemClickListener;
    /**
     * Receives the constructor's clickListener argument; it is attached to the in-contacts badge
     * and its layout.
     */
    private View.OnClickListener statusClickListener;
    /**
     * Attached only to regular rows; "more" rows get a null long-click listener.
     */
    private View.OnLongClickListener longClickListener;

    public ContactListAdapter(BaseActivity context,
                              List<ContactItem> items,
                              HashMap<String, Drawable> drawableCache,
                              View.OnClickListener menuClickListener,
                              View.OnClickListener itemClickListener,
                              View.OnClickListener clickListener,
                              View.OnLongClickListener itemLongClickListener) {

        // The base class gets only the layout id; the rows come from items, because getCount and
        // getItem are overridden.
        super(context, R.layout.contactlist_user_layout);
        this.items = items;
        this.context = context;
        this.drawableCache = drawableCache;
        this.menuClickListener = menuClickListener;
        this.itemClickListener = itemClickListener;
        this.statusClickListener = clickListener;
        this.longClickListener = itemLongClickListener;
    }

    /**
     * If the lookup returns null, the placeholder stays null and the next online row tries again.
     */
    private void loadPlaceholder() {
        if (placeholder == null) {
            placeholder = ResourceUtils.getDrawableByName(Contact.getStatusIconName());
        }
    }

    /**
     * Clears all margins of the name and company views; used for "more" rows to undo what
     * MarginUtils applied earlier to a recycled row. Both views must have LinearLayout params, or
     * the casts throw.
     */
    public void resetMargins(TextView userNameText, TextView itemUserCompanyText) {
        if(userNameText != null && itemUserCompanyText != null) {
            LinearLayout.LayoutParams userNameLp = (LinearLayout.LayoutParams) userNameText.getLayoutParams();
            LinearLayout.LayoutParams textLp = (LinearLayout.LayoutParams) itemUserCompanyText.getLayoutParams();
            userNameLp.setMargins(0, 0, 0, 0);
            userNameText.setLayoutParams(userNameLp);
            textLp.setMargins(0, 0, 0, 0);
            itemUserCompanyText.setLayoutParams(textLp);
        }
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list gives null, which makes getView return the passed view.
        if (items == null) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ContactItem item = (ContactItem) getItem(position);

        if (item == null) {
            return view;
        }

        // Marks the final row so its divider is hidden.
        final boolean isLast = (position == getCount() - 1);
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = BaseActivity.getInflater(context);
            view = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ViewHolder();

            holder.nameView = (TextView) view.findViewById(R.id.ContactsUserName);
            holder.companyView = (TextView) view.findViewById(R.id.ContactsUserCompany);
            holder.photoView = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            holder.statusView = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            holder.alarmView = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingView = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.contactLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            holder.dividerLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Contact item1 = null;

        // A Contact is built only for regular, non-local items; the cast assumes ChatFactory
        // returns a Contact for this item's type.
        if ((!item.more) && (!item.local)) {
            item1 = (Contact) ChatFactory.create(item.type, item.userId, item.name);
        }

        boolean isOnline = false;
        // A contact's online state comes from isStatusVisible, a local item uses its statusFlag,
        // and "more" rows stay offline.
        if (item1 != null) {
            isOnline = item1.isStatusVisible();
        } else if ((!item.more) && (item.local)) {
            isOnline = item.statusFlag;
        }

        boolean showContactAdd = false;

        // Set below to true when the row's id differs from the signed-in account's id, that is,
        // for other users' rows.
        boolean isCurrentUser = false;

        // Значок статуса
        if (holder.statusView != null) {
            boolean showStatus = false;

            // The status icon is shown only when online; its tag and listener are reset each time
            // it is shown.
            if (isOnline) {
                loadPlaceholder();
                holder.statusView.setImageDrawable(placeholder);
                holder.statusView.setTag(item);
                holder.statusView.setOnClickListener(itemClickListener);

                showStatus = true;
            }

            holder.statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }

        // The alarm, typing and unread indicators are always hidden here, so a recycled row never
        // shows them.
        if (holder.alarmView != null) {
            holder.alarmView.setVisibility(View.GONE);
        }

        if (holder.typingView != null) {
            holder.typingView.setVisibility(View.GONE);
        }

        if (holder.unreadText != null) {
            holder.unreadText.setVisibility(View.GONE);
        }

        if (holder.unreadLayout != null) {
            holder.unreadLayout.setVisibility(View.GONE);
        }

        // Stays -1 for "more" rows, which then leaves isCurrentUser false.
        int id = -1;

        if (!item.more) {
            if (item1 != null) {
                id = item1.getUserId();
            } else {
                id = item.userId;
            }

            isCurrentUser = (id != Accounts.getCurrentUserId());
        }

        // Значок «в контактах» показывается для чужих контактов без статуса
        if ((holder.inContactsLayout != null) && (holder.inContactsImage != null)) {
            // No badge appears in demo mode, on the signed-in user's own row, or on "more" rows.
            // Other users' rows get it only when offline, with an icon that depends on
            // Contact.isInContacts(id).
            if (AppLog.isDemoMode() || !isCurrentUser) {
                showContactAdd = false;
            } else {
                showContactAdd = !isOnline;

                if (showContactAdd) {
                    // The chosen icon name is placed inside a resource-name string that
                    // getDrawableByName understands.
                    String iconName = String.format("@drawable;vmg_empty_scale=2f;%s",
                            Contact.isInContacts(id) ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts");

                    Drawable icon = ResourceUtils
                            .getDrawableByName(iconName);

                    holder.inContactsImage.setImageDrawable(icon);
                }
            }

            holder.inContactsImage.setVisibility(showContactAdd ? View.VISIBLE : View.GONE);
            holder.inContactsLayout.setVisibility(showContactAdd ? View.VISIBLE : View.GONE);

            // The tags and the status listener are set even when the badge is hidden, so a later
            // bind that shows it needs no extra setup.
            holder.inContactsImage.setTag(item);
            holder.inContactsLayout.setTag(item);
            holder.inContactsLayout.setOnClickListener(statusClickListener);
            holder.inContactsImage.setOnClickListener(statusClickListener);
        }

        // Задаем видимость флажка CotactsUserMenuImgBtn
        if (holder.menuButton != null) {
            holder.menuButton.setTag(item);
            // "more" rows drop the menu listener, so a recycled "more" row cannot open a contact
            // menu.
            holder.menuButton.setOnClickListener((item.more) ? null : menuClickListener);
            holder.menuButton.setVisibility((item.more) ? View.GONE : View.VISIBLE);
        }

        // Задаем видимость флажка CotactsUserMenuImgBtnLayout
        if (holder.menuLayout != null) {
            holder.menuLayout.setTag(item);
            holder.menuLayout.setOnClickListener((item.more) ? null : menuClickListener);
            holder.menuLayout.setVisibility((item.more) ? View.GONE : View.VISIBLE);
        }

        // Показываем изображение пользователя
        if (holder.photoView != null) {
            if (item.more) {
                holder.photoView.setVisibility(View.GONE);
            } else {
                // Ключ изображения в кэше
                String term = item.photoKey;

                Drawable drawable = null;

                // A null or empty photo key skips the cache lookup.
                if ((drawableCache != null) && (term != null) && (term.length() > 0)) {
                    synchronized (drawableCache) {
                        drawable = drawableCache.get(term);
                    }
                }

                if (drawable == null) {
                    // A contact supplies its photo name and URL; a local item has only its
                    // fallbackIcon and no URL.
                    String fallbackIcon = (item1 != null) ? item1.getPhotoName() : item.fallbackIcon;
                    String url = (item1 != null) ? item1.getPhotoUrl() : null;

                    Element.LoadResult result = Element.loadElement(
                            term,
                            true,
                            true,
                            null,
                            url,
                            fallbackIcon,
                            new AppLog.ElementId(item.type, item.userId));

                    drawable = result.drawable;

                    // Only results the loader marks as cacheable are stored, so the others are
                    // fetched on every bind.
                    if (result.cacheable && (drawableCache != null)) {
                        synchronized (drawableCache) {
                            drawableCache.put(term, drawable);
                        }
                    }
                }

                holder.photoView.setImageDrawable(drawable);
                holder.photoView.setTag(item);
                holder.photoView.setOnClickListener(itemClickListener);
                holder.photoView.setVisibility(View.VISIBLE);
            }
        }

        // Расположение и обработчики блока с именем
        if (holder.orgLayout != null) {
            holder.orgLayout.setGravity(item.more ? Gravity.CENTER
                    : Gravity.CENTER_VERTICAL);

            holder.orgLayout.setTag(item);
            holder.orgLayout.setOnClickListener(itemClickListener);
            // Long clicks are removed for "more" rows and restored for regular ones on each bind.
            holder.orgLayout.setOnLongClickListener(item.more ? null : longClickListener);
        }

        // Цвет текста
        String fgColor = null;

        // The "more" button has white text on a rounded background. Regular rows take their colour
        // from Element.getTextColor, which receives null for local items.
        if (item.more) {
            fgColor = "#FFFFFF";
        } else {
            fgColor = Element.getTextColor(item1);
        }

        if (holder.nameView != null) {
            BackgroundUtils.setBackground(holder.nameView, null);
            ViewUtils.applyFont(holder.nameView, context);
            ViewUtils.setFontStyle(
                    holder.nameView,
                    TalvovanStrings.getNameFontName());

            if (item.more) {
                holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
                holder.nameView.setText("Ещё");

                Drawable drawable = ResourceUtils.getDrawable(
                        context,
                        R.drawable.create_talvovan_community_btn_more_rounded);

                if (drawable != null) {
                    BackgroundUtils.setBackground(holder.nameView, drawable);
                }

                // Padding is 5dp vertically and 20dp horizontally; for example, with 2 px per dp,
                // it is 40, 10, 40, 10.
                int px = ViewUtils.dpToPx(5, context);
                int p4 = 4 * px;

                holder.nameView.setPadding(p4, px, p4, px);
            } else {
                // A contact's display name is used when there is one; otherwise the item's raw
                // name is used.
                String title = (item1 != null) ? ElementNames.getDisplayName(item1) : item.name;
                holder.nameView.setText(title);
                // Padding is reset so that a recycled "more" row's button padding does not remain.
                holder.nameView.setPadding(0, 0, 0, 0);
            }

            // fgColor must be a colour string that Color.parseColor accepts, or it throws.
            holder.nameView.setTextColor(Color.parseColor(fgColor));
            holder.nameView.setTag(item);
            holder.nameView.setOnClickListener(itemClickListener);
            holder.nameView.setOnLongClickListener(item.more ? null : longClickListener);
        }

        if (holder.companyView != null) {
            if (item.more) {
                // Text is cleared as well as hidden, so stale company text cannot reappear when
                // the view is shown again.
                holder.companyView.setText("");
                holder.companyView.setVisibility(View.GONE);
            } else {
                ViewUtils.applyFont(holder.companyView, context);

                ViewUtils.setFontStyle(
                        holder.companyView,
                        TalvovanStrings.getCompanyFontName());

                holder.companyView.setText(item.company);
                holder.companyView.setTextColor(Color.parseColor(fgColor));
                holder.companyView.setVisibility(View.VISIBLE);
            }
        }

        // Задаем видимость разделителя
        if (holder.dividerLayout != null) {
            // The divider appears between rows but not under the last one.
            holder.dividerLayout.setVisibility((isLast) ? View.GONE : View.VISIBLE);
        }

        if (holder.contactLayout != null) {
            holder.contactLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        // если это кнопка показать ещё, то сдвигаем границы
        if (holder.infoLayout != null) {
            if (item.more) {
                holder.infoLayout.setPadding(0, 0, 0, 0);
            } else {
                // Regular rows get 10dp of left padding; the "more" button gets none, so it can
                // center.
                int px10dp = ViewUtils.dpToPx(10, context);
                holder.infoLayout.setPadding(px10dp, 0, 0, 0);
            }

            holder.infoLayout.setTag(item);
            holder.infoLayout.setOnClickListener(itemClickListener);
            holder.infoLayout.setOnLongClickListener(item.more ? null : longClickListener);
        }

        // Regular rows get their margins from MarginUtils; "more" rows have them cleared, so
        // neither kind inherits the other's margins through recycling.
        if (!item.more) {
            MarginUtils.applyMargins(holder.infoLayout, holder.nameView, holder.companyView);
        } else {
            resetMargins(holder.nameView, holder.companyView);
        }

        return view;
    }

    /**
     * Holds the row's child views so they are looked up once per inflated row; a field is null if
     * the layout lacks that id.
     */
    public static final class ViewHolder {
        TextView nameView;
        TextView companyView;
        ImageView photoView;
        ImageView statusView;
        ImageView alarmView;
        ImageView typingView;
        RelativeLayout inContactsLayout;
        ImageView inContactsImage;
        TextView unreadText;
        RelativeLayout unreadLayout;
        LinearLayout contactLayout;
        LinearLayout infoLayout;
        LinearLayout dividerLayout;
        LinearLayout orgLayout;
        RelativeLayout menuLayout;
        ImageView menuButton;
    }
}
