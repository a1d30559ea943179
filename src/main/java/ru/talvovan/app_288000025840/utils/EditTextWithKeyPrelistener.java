/*
 * Lets a listener see keys before the input method does, which is where Back arrives while the
 * soft keyboard is open.
 */
package ru.talvovan.app_288000025840.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** An EditText whose keys (Back while the keyboard is open) go to a listener first. */
public class EditTextWithKeyPrelistener extends androidx.appcompat.widget.AppCompatEditText {
    public interface KeyPreListener {
        boolean onKeyPre(EditText v, int keyCode, KeyEvent event);
    }

    /**
     * Null means no listener, and keys then go straight to the default handling.
     */
    private KeyPreListener keyPreListener;

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreListener(KeyPreListener listener) {
        keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only key-up events reach the listener. A true answer consumes the key; otherwise, and
        // for every key-down, the normal handling runs.
        if (keyPreListener != null && event.getAction() == KeyEvent.ACTION_UP
                && keyPreListener.onKeyPre(this, keyCode, event))
            return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
