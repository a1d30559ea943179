/*
 * Keeps at most one progress dialog in a static field. show and hide post to the main looper, so
 * calls from any thread run in posting order on the UI thread.
 */
package app.animation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import ru.talvovan.app_288000025840.BaseActivity;

/** The one progress dialog over the resumed screen, shown and hidden from any thread. */
public class ProgressUtils {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;

    public static void show(final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Dismissing first makes a second show replace the old dialog instead of stacking
                // on it.
                dismiss();
                Activity activity = DelayedRunner.getResumedActivity();
                // With no live resumed activity, dialog stays null, so isShowing returns false.
                if (!BaseActivity.isAlive(activity))
                    return;
                dialog = new ProgressDialog(activity);
                dialog.setMessage(text);
                // Non-cancelable, so only hide() or a later show() removes it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public static void hide() {
        main.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        BaseActivity.dismissSafely(dialog);
        dialog = null;
    }

    public static boolean isShowing() {
        // Reads the field without posting, so right after show() this can still be false until the
        // posted runnable runs.
        return dialog != null && dialog.isShowing();
    }
}
