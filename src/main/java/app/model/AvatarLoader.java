package app.model;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;
import model.WebService;

/** Icons of list items. */
public class AvatarLoader {
    /** A web service's icon: the app's services icon, else a plain tile. */
    public static Drawable loadIcon(WebService service) {
        Drawable d = ResourceUtils.getDrawableByName("@drawable;vmg_main_menu_item_apps");
        return d != null ? d : new ColorDrawable(Color.parseColor("#4653C8"));
    }

    /** A contact's avatar once loaded, else its placeholder (large: the list's size; both the same here). */
    public static Drawable load(Contact contact, boolean large) {
        Drawable d = model.Element.getAvatarDrawable(contact);
        return d != null ? d : model.Element.getPlaceholder(contact);
    }

    /** A user's picture: the app's user icon, else a plain tile (big: the larger tile). */
    public static Drawable getAvatar(Contact contact, boolean big) {
        Drawable d = ResourceUtils.getDrawableByName("@drawable;vmg_user_avatar");
        if (d != null)
            return d;
        ColorDrawable tile = new ColorDrawable(Color.parseColor("#7986CB"));
        int size = app.animation.ViewUtils.dpToPx(big ? 32 : 24, null);
        tile.setBounds(0, 0, size, size);
        return tile;
    }
}
