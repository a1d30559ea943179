package helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.TabBadge;
import app.animation.BadgeAnimator;
import app.animation.ResourceUtils;
import app.contacts.BaseFragment;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000025840.ContactsMainMenuActivity;

/**
 * A tab's badge of reminders that went off (FavoriteStore's marks with reminder state 1): shown
 * with their count while there are any; a tap opens them (the launcher's all-marks tab).
 */
public class AlarmBadgeHelper {
    /** The number of reminders that went off. */
    public static int countFired() {
        int fired = 0;
        for (FavoriteStore.MarkInfo m : FavoriteStore.getAllMarks())
            if (!m.isFolder && FavoriteStore.reminderState(m) == 1)
                fired++;
        return fired;
    }

    /**
     * Fills the badge's views (nothing while one is missing) and returns its TabBadge (badge, or
     * a new one); element: the element the reminders belong to (null: all of them).
     */
    public static TabBadge bind(BaseFragment fragment, model.Element element, LinearLayout layout, ImageView image,
                                TextView caption, TabBadge badge, RelativeLayout animationLayout, TextView countText,
                                View.OnClickListener listener) {
        if (badge == null)
            badge = new TabBadge();
        if (fragment == null || layout == null || image == null || caption == null || animationLayout == null || countText == null)
            return badge;
        int count = countFired();
        badge.layout = animationLayout;
        badge.countText = countText;
        badge.tag = "ALARMS_ICON_TAG";
        badge.element = element;
        badge.activity = fragment.getActivity();
        countText.setText(String.valueOf(count));
        caption.setText("Сработавшие напоминания");
        image.setImageDrawable(ResourceUtils.getDrawableByName(count > 0 ? "@drawable;vmg_alarm" : "@drawable;vmg_alarm_inactive"));
        BadgeAnimator.updateTarget(555, badge, count > 0, "alarmBadge", fragment);
        animationLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        layout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(listener);
        image.setOnClickListener(listener);
        caption.setOnClickListener(listener);
        countText.setOnClickListener(listener);
        return badge;
    }

    /** Opens the reminders: the launcher's all-marks tab. */
    public static void openAlarms(BaseFragment fragment) {
        if (fragment != null && fragment.getActivity() instanceof ContactsMainMenuActivity)
            ((ContactsMainMenuActivity) fragment.getActivity()).selectTab(ContactsMainMenuActivity.ALL_MARKS);
    }
}
