/*
 * Wraps a DatePicker that attach builds, seeds with selectedMillis and adds to a container. Each
 * date the user picks updates selectedMillis to that day's local midnight and is passed on to the
 * listener. setSelectedMillis moves the picker without telling the listener: it raises the
 * updating flag around updateDate, so the change callback skips both steps. Before attach,
 * setSelectedMillis only stores the value, and attach then shows it.
 */
package app.animation;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/** A calendar (DatePicker) placed into a container; it reports each date the user picks. */
public class DateSelector {
    public interface DateChangedListener {
        /** month is 0-based, as in Calendar. */
        void onDateChanged(int year, int month, int day);
    }

    private DatePicker picker;
    private long selectedMillis = System.currentTimeMillis();
    /**
     * True only while setSelectedMillis runs updateDate, so the change callback ignores that
     * programmatic change.
     */
    private boolean updating = false;

    public void attach(Activity activity, LinearLayout container, final DateChangedListener listener) {
        picker = new DatePicker(activity);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedMillis);
        picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        if (!updating)
                            selectedMillis = millisOf(year, month, day);
                        if (listener != null && !updating)
                            listener.onDateChanged(year, month, day);
                    }
                });
        container.addView(picker);
    }

    /**
     * Returns local midnight of the given day; month is 0-based, so 0 means January.
     */
    private static long millisOf(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        // Calendar.set keeps the current milliseconds, so they are zeroed here to make the same
        // day always give the same value.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public DatePicker getPicker() {
        return picker;
    }

    public long getSelectedMillis() {
        return selectedMillis;
    }

    /** Shows the day of millis; the listener is not told (the user did not pick it). */
    public void setSelectedMillis(long millis) {
        selectedMillis = millis;
        if (picker == null)
            return;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        updating = true;
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        updating = false;
    }
}
