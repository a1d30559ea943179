/*
 * Shared listener for the picker's three seek bars. A drag stores the bar's value as one color
 * component, then refreshes that component's decimal field, the hex field and the preview swatch
 * through ColorPicker.invalidateCurrentColor.
 */
package app.animation;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

class ColorSeekBarListener implements OnSeekBarChangeListener {
    final private EditText redText, greenText, blueText, htmlText;
    final private BaseActivity activity;
    final private LinearLayout chosenLayout;

    ColorSeekBarListener(EditText redText, EditText greenText, EditText blueText, BaseActivity activity, EditText htmlText,
                         LinearLayout chosenLayout) {
        this.redText = redText;
        this.greenText = greenText;
        this.blueText = blueText;
        this.activity = activity;
        this.htmlText = htmlText;
        this.chosenLayout = chosenLayout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // Set while ColorPicker writes to the views, including setProgress, so programmatic moves
        // return here instead of looping.
        if(ColorPicker.updating) {
            return;
        }

        if(seekBar == null) {
            return;
        }

        // the seek bar tag holds the color component index
        final int component = StringUtils.getIntTag(seekBar, -1);
        // -1 is the fallback passed to getIntTag, and a negative index ignores the change.
        if(component < 0) {
            return;
        }

        // Picks the decimal field to rewrite; setColorComponent itself rejects any index above 2
        // before calling back.
        EditText textToSet = null;
        switch(component) {
            case 0:
                textToSet = redText;
                break;

            case 1:
                textToSet = greenText;
                break;

            case 2:
                textToSet = blueText;
                break;
        }

        final EditText textToInvalidate = textToSet;

        ColorPicker.setColorComponent(progress, component, activity, new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged() {
                ColorPicker.invalidateCurrentColor(component, textToInvalidate, htmlText, chosenLayout);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
