/*
 * Builds movement methods for text views. Three factories return the platform's shared
 * LinkMovementMethod, and create returns a new one that turns each touch gesture into either a tap
 * or a long press. Each report goes to a TouchCallback with a TouchInfo snapshot of the view, its
 * text and the touch position. That method always returns true and never calls the superclass, so
 * the text's own link spans are not clicked through it.
 */
package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.app.Activity;

/** Clickable links in text views. */
public class LinkMovement {
    public static MovementMethod createMovementMethod(Context context) {
        return LinkMovementMethod.getInstance();
    }

    public static MovementMethod getInstance(Activity activity) {
        return LinkMovementMethod.getInstance();
    }

    public static MovementMethod getInstance(Context context) {
        return LinkMovementMethod.getInstance();
    }

    // ---- touches on a chat message's text (MessageListAdapter) ----

    /** A touch on a text view: where (on screen and in the view) and the view's text. */
    public static class TouchInfo {
        public android.widget.TextView widget;
        public android.text.Spannable buffer;
        public float x;
        public float y;
        public float screenX;
        public float screenY;
    }

    public interface TouchCallback {
        /** A tap (longclick false) or a long press (true) on the text. */
        void onLinkTouch(TouchInfo info, boolean longclick);
    }

    /** A movement method that hands each tap and long press on the text to callback. */
    public static MovementMethod create(Context context, final TouchCallback callback) {
        return new LinkMovementMethod() {
            // Gesture state for this one method instance, kept between its DOWN and its UP or
            // CANCEL; every widget that uses the instance shares it.
            private Runnable pendingLong;
            private boolean longFired;

            @Override
            public boolean onTouchEvent(final android.widget.TextView widget, final android.text.Spannable buffer,
                                        android.view.MotionEvent event) {
                final TouchInfo info = new TouchInfo();
                info.widget = widget;
                info.buffer = buffer;
                info.x = event.getX();
                info.y = event.getY();
                info.screenX = event.getRawX();
                info.screenY = event.getRawY();
                switch (event.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Reset on each new press, so a long press reported earlier does not stop
                        // this gesture's tap.
                        longFired = false;
                        pendingLong = new Runnable() {
                            @Override
                            public void run() {
                                longFired = true;
                                if (callback != null)
                                    callback.onLinkTouch(info, true);
                            }
                        };
                        // The long press fires after the system timeout unless UP or CANCEL
                        // removes it first.
                        widget.postDelayed(pendingLong, android.view.ViewConfiguration.getLongPressTimeout());
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        if (pendingLong != null)
                            widget.removeCallbacks(pendingLong);
                        pendingLong = null;
                        // With a 400 ms timeout, a lift at 200 ms reports a tap. A lift at 600 ms
                        // reports nothing more, because the long press has already fired.
                        if (!longFired && callback != null)
                            callback.onLinkTouch(info, false);
                        return true;
                    // A cancelled gesture drops the pending long press and reports nothing.
                    case android.view.MotionEvent.ACTION_CANCEL:
                        if (pendingLong != null)
                            widget.removeCallbacks(pendingLong);
                        pendingLong = null;
                        return true;
                    // Moves are consumed and leave the pending long press in place, so dragging
                    // the finger does not stop it.
                    default:
                        return true;
                }
            }
        };
    }
}
