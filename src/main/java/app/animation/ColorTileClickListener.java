/*
 * Handles a click on a preset tile. The tile's tag holds its color string, which is parsed into
 * the shared components and then written into every control of the picker, the hex field included.
 */
package app.animation;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000025840.BaseActivity;

class ColorTileClickListener implements OnClickListener {
    final private BaseActivity activity;
    final private EditText redText, greenText, blueText, htmlText;
    final private SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    final private LinearLayout chosenLayout;

    ColorTileClickListener(BaseActivity activity, EditText redText, EditText greenText, EditText blueText,
                           SeekBar redSeekBar, SeekBar greenSeekBar, SeekBar blueSeekBar, EditText htmlText,
                           LinearLayout chosenLayout) {
        this.activity = activity;
        this.redText = redText;
        this.greenText = greenText;
        this.blueText = blueText;
        this.redSeekBar = redSeekBar;
        this.greenSeekBar = greenSeekBar;
        this.blueSeekBar = blueSeekBar;
        this.htmlText = htmlText;
        this.chosenLayout = chosenLayout;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            Logger.warn("CPD", "color view is null");
            return;
        }

        // fillDefaultColors tags each tile with a "#RRGGBB" string; a null or empty tag is logged
        // and ignored.
        final String str = (String)v.getTag();
        if( (str == null) || (str.length() <= 0) ) {
            Logger.warn("CPD", "color view tag is null/empty");
            return;
        }

        // An unparsable string leaves the color unchanged and shows the invalid html-color toast
        // instead of syncing the views.
        ColorPicker.setColorFromHtml(str, activity, new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged() {
                ColorPicker.syncAllViews(redText, greenText, blueText, redSeekBar, greenSeekBar, blueSeekBar, htmlText, chosenLayout);
            }
        });
    }
}
