/*
 * Watches one decimal component field. After each edit it parses the text, stores it as that
 * component, and moves the matching seek bar, hex field and preview through
 * ColorPicker.invalidateCurrentColorSeekBar.
 */
package app.animation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000025840.BaseActivity;
import util.StringUtils;

class ColorTextWatcher implements TextWatcher {
    final private int component;
	final private BaseActivity activity;
	final private SeekBar seekBar;
	final private EditText htmlText;
	final private LinearLayout chosenLayout;
    private String lastText;

    ColorTextWatcher(int component, BaseActivity activity, SeekBar seekBar, EditText htmlText, LinearLayout chosenLayout) {
        this.component = component;
    	this.activity = activity;
    	this.seekBar = seekBar;
    	this.htmlText = htmlText;
    	this.chosenLayout = chosenLayout;
    	
        this.lastText = "";
    }

    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the full text after each edit, and afterTextChanged parses this copy.
		lastText = s.toString();
	}

	@Override
	public void afterTextChanged(Editable s) {
	    if(ColorPicker.updating) {
	        return;
	    }
	    
		// -1 is the fallback for text that does not parse. setColorComponent rejects it as out of
		// range and shows a toast, as it does for values such as 256.
		int value = StringUtils.parseIntOr(lastText, -1);

        ColorPicker.setColorComponent(value, component, activity, new ColorPicker.ColorChangeListener() {
		    @Override
		    public void onColorChanged() {
		        ColorPicker.invalidateCurrentColorSeekBar(component, seekBar, htmlText, chosenLayout);
		    }
	    });
	}
}
