package app.animation;

import android.content.Intent;

/** Hands a screen's activity result on to the part of it that started the request. */
public class ActivityCallbacks {
    /** A part of a screen that takes the results of the activities it starts. */
    public interface ResultTarget {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Gives the result to target; false when there is none. */
    public static boolean handleResult(int requestCode, int resultCode, Intent data, ResultTarget target) {
        if (target == null)
            return false;
        target.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    /** Gives the result to a files page's presenter (its uploads); false when there is none. */
    public static boolean handleResult(int requestCode, int resultCode, Intent data,
                                       app.element.PublicFilesPresenter presenter) {
        if (presenter == null)
            return false;
        presenter.onActivityResult(requestCode, resultCode, data);
        return true;
    }
}
