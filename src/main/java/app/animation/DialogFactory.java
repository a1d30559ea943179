package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Plain dialogs whose whole window is the given view. The view is set when the dialog is first
 * shown, so window features can still be requested between create and show.
 */
public class DialogFactory {
    public static Dialog create(Context context, final View content) {
        return new Dialog(context) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(content);
            }
        };
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    public static Dialog createDialog(Context context, View content) {
        return create(context, content);
    }

    /** A dialog in the given theme whose window is content. */
    public static Dialog createDialog(Context context, int themeResId, final View content) {
        return new Dialog(context, themeResId) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(content);
            }
        };
    }
}
