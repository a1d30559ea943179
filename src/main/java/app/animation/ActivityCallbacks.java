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
}
