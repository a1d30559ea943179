/*
 * Runs a modal RGB color-picker dialog whose current color lives in three static components, red,
 * green and blue, shared by every view of the dialog. showColorPicker seeds the components, builds
 * the dialog and wires up three seek bars, three decimal fields, a hex field and a 4x4 grid of
 * preset tiles. Each control routes a change through setColorComponent or setColorFromHtml, and
 * their callback then pushes the new values into the other controls. The static updating flag is
 * raised while those pushes run, so the listeners they fire return at once instead of looping
 * back. OK reports the composed color; Cancel or any other dismissal reports button code 1.
 */
package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import util.StringUtils;

import element.AppSettings;
import ru.talvovan.app_288000025840.ApplicationCustom;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class ColorPicker {

	/**
	 * Callback run after setColorComponent or setColorFromHtml has stored a new value, used by
	 * callers to refresh the other controls.
	 */
	static public interface ColorChangeListener {
		public void onColorChanged();
	}
	
	/**
	 * Receives the outcome: button 0 with the chosen color on OK, or button 1 with color 0 on
	 * Cancel or dismissal.
	 */
	static public interface ColorSelectedListener {
	    public void onColorSelected(int buttonClicked, int color);
	}
	
	final static private String CPD = "CPD";

	/**
	 * Raised while code writes into the dialog's views. The text watchers and seek bar listener
	 * return early while it is set, so programmatic setText and setProgress calls do not re-enter
	 * the update path. It is package-private so the listener classes can read it.
	 */
	static boolean updating;

	/**
	 * Only one picker exists at a time; showColorPicker dismisses whatever these still hold before
	 * building a new one.
	 */
	static private Dialog dialog = null;
	static private PopupWindow popupWindow = null;
		
	/**
	 * Current color as components in 0..255; setColorComponent enforces the range, and
	 * setCurrentColor takes them from Color.red, Color.green and Color.blue.
	 */
	static private int red, green, blue;
	/**
	 * Set true only after setCurrentColor has assigned all three components.
	 */
	static private boolean componentsParsed;

    /**
     * Computed in showColorPicker before the fields are sized, then applied by
     * sizeEditTextForDigits.
     */
    static public float textScale;
	
	/**
	 * Color.rgb builds an opaque color, so the alpha here is always 255.
	 */
	private static int currentColor() {
		return Color.rgb(red, green, blue);
	}
	
	public static TextWatcher createComponentWatcher(int component, BaseActivity activity, SeekBar seekBar, EditText htmlText,
			LinearLayout chosenLayout) {
		return new ColorTextWatcher(component, activity, seekBar, htmlText, chosenLayout);
	}
	
	/**
	 * Refresh after a seek bar moved: rewrite the given component's decimal field, the hex field
	 * and the preview. Since components stay in 0..255, color remains -1 only for an index other
	 * than 0, 1 or 2, which is logged and skipped.
	 */
	static void invalidateCurrentColor(int component, EditText textView, EditText htmlText, LinearLayout chosenLayout) {
		int color;
		
		updating = true;
		
		try {
			color = -1;
			switch(component) { 
				case 0:
					color = red;
					break;
					
				case 1:
					color = green;
					break;
					
				case 2:
					color = blue;
					break;
			}
			
			if(color < 0) {
				Logger.warn(CPD, String.format("invalidateCurrentColor wrong mode=%d", component));
				return;
			}
			
			try {
				if(textView != null) {
					// Keep the caret where it was if it still fits the new text, otherwise move it
					// to the end; for example, caret 3 with new text "45" moves to 2.
					int cursorPosition = textView.getSelectionStart();
					String value = String.valueOf(color);
					textView.setText(value);
					if( (cursorPosition >= 0) && (cursorPosition <= value.length()) ) {
						textView.setSelection(cursorPosition);
					}
					else {
						textView.setSelection(value.length());
					}
				}
			}
			catch(Exception ex) {
			}
			
			try {
				if(htmlText != null) {
					int cursorPosition = htmlText.getSelectionStart();
					
					// Two uppercase hex digits per component and no '#': red 255, green 128, blue
					// 0 gives "FF8000". The hex watcher sees six characters but returns because
					// updating is set.
					String value = String.format("%02X%02X%02X", red, green, blue);
					
					htmlText.setText(value);
					if( (cursorPosition >= 0) && (cursorPosition <= value.length()) ) {
						htmlText.setSelection(cursorPosition);
					}
					else {
						htmlText.setSelection(value.length());
					}
				}
			}
			catch(Exception ex) {
			}
			
			// The swatch shows the new color, and invalidating its parent makes the container
			// redraw as well.
			if(chosenLayout != null) {
				chosenLayout.setBackgroundColor(Color.rgb(red, green, blue));
				
				if(chosenLayout.getParent() != null) {
					((View)chosenLayout.getParent()).invalidate();
				}
			}
		}
		finally {
			updating = false;
		}
	}
	
	/**
	 * Counterpart of invalidateCurrentColor for a value typed into a decimal field: that field
	 * stays as typed, and the matching seek bar is moved instead.
	 */
	static void invalidateCurrentColorSeekBar(int component, SeekBar seekBar, EditText htmlText, LinearLayout chosenLayout) {
		int color;
		
		updating = true;
		
		try {
			color = -1;
			switch(component) { 
				case 0:
					color = red;
					break;
					
				case 1:
					color = green;
					break;
					
				case 2:
					color = blue;
					break;
			}
			
			if(color < 0) {
				Logger.warn(CPD, String.format("invalidateCurrentColor wrong mode=%d", component));
				return;
			}
			
			try {
				if(seekBar != null) {
					// tintSeekBar gave the bars max 255, so a component value maps to progress one
					// to one.
					seekBar.setProgress(color);
				}
			}
			catch(Exception ex) {
			}
			
			try {
				if(htmlText != null) {
					int cursorPosition = htmlText.getSelectionStart();
					
					String value = String.format("%02X%02X%02X", red, green, blue);
					
					htmlText.setText(value);
					if( (cursorPosition >= 0) && (cursorPosition <= value.length()) ) {
						htmlText.setSelection(cursorPosition);
					}
					else {
						htmlText.setSelection(value.length());
					}
				}
			}
			catch(Exception ex) {
			}
			
			if(chosenLayout != null) {
				chosenLayout.setBackgroundColor(Color.rgb(red, green, blue));
				
				if(chosenLayout.getParent() != null) {
					((View)chosenLayout.getParent()).invalidate();
				}
			}
		}
		finally {
			updating = false;
		}
	}
	
	/**
	 * Pushes all three components into every non-null view; it is used after a whole color is set
	 * from the hex field or a tile. A null argument skips that view.
	 */
	static void syncAllViews(EditText redText, EditText greenText, EditText blueText, SeekBar redSeekBar,
			SeekBar greenSeekBar, SeekBar blueSeekBar, EditText htmlText, LinearLayout chosenLayout) {
		updating = true;
		
		try {
			if(redText != null) {
				redText.setText(String.valueOf(red));
			}
			if(greenText != null) {
				greenText.setText(String.valueOf(green));
			}
			if(blueText != null) {
				blueText.setText(String.valueOf(blue));
			}
			if(redSeekBar != null) {
				redSeekBar.setProgress(red);
			}
			if(greenSeekBar != null) {
				greenSeekBar.setProgress(green);
			}
			if(blueSeekBar != null) {
				blueSeekBar.setProgress(blue);
			}
			if(htmlText != null) {
				htmlText.setText(String.format("%02X%02X%02X", red, green, blue));
			}
			if(chosenLayout != null) {
				chosenLayout.setBackgroundColor(Color.rgb(red, green, blue));
			}
		}
		finally {
			updating = false;
		}
	}
	
    /**
     * Splits a packed color int into the three components; on any exception the previous
     * components are restored and componentsParsed stays false.
     */
    private static void setCurrentColor(final int value) {
    	componentsParsed = false;
    	
    	int vRed = red;
    	int vGreen = green;
    	int vBlue = blue;
    	
        try {
        	red = Color.red(value);
        	green = Color.green(value);
        	blue = Color.blue(value);
        	
        	componentsParsed = true;
        }
        catch(Exception ex) {
        	red = vRed;
        	green = vGreen;
        	blue = vBlue;
        }
    }
    
    /**
     * Stores one component after validation. An index outside 0..2 is only logged. A value outside
     * 0..255 is logged and, through the finally block, shown as a toast naming the component if
     * the activity is still alive. For example, value 300 for component 1 picks the green message
     * and returns without storing anything or calling the listener.
     */
    public static void setColorComponent(final int componentValue, final int component,
			BaseActivity activity, ColorChangeListener colorChangeListener) {
		if( (component != 0) && (component != 1) && (component != 2) ) {
			Logger.warn(CPD, String.format("setCurrentColorComponent wrong component=%d", component));
			return;
		}

		String message = null;
		try {
			if( (componentValue < 0) || (componentValue > 255) ) {
				switch(component) {
					case 0:
						message = "Неправильное значение оттенка красного!";
						break;
						
					case 1:
						message = "Неправильное значение оттенка зеленого!";
						break;
						
					case 2:
						message = "Неправильное значение оттенка синего!";
						break;
				}
				
				Logger.warn(CPD, String.format("setCurrentColorComponent wrong value=%d for component=%d", componentValue, component));
				return;
			}
	    	
	    	switch(component) {
	    		case 0:
	    			red = componentValue;
	    			break;
	    			
	    		case 1:
	    			green = componentValue;
	    			break;
	    			
	    		case 2:
	    			blue = componentValue;
	    			break;
	    	}
	    	
	    	// Reached only after a successful store; the caller's callback refreshes the views.
	    	if(colorChangeListener != null) {
	    		colorChangeListener.onColorChanged();
	    	}
		}
		finally {
			// message is set only in the out-of-range branch, so valid values show no toast.
			if( (message != null) && (message.length() > 0) ) {
				if( BaseActivity.isAlive(activity) ) {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
    
    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
     * unknown input. Any alpha byte is dropped because only RGB is kept. On success it calls the
     * listener and returns; on failure it logs and shows a toast.
     */
    static void setColorFromHtml(final String htmlValue, BaseActivity activity, ColorChangeListener colorChangeListener) {
    	try {
	        setCurrentColor( Color.parseColor(htmlValue) );
	        if(colorChangeListener != null) {
	        	colorChangeListener.onColorChanged();
	        }
	        return;
    	}
        catch(Exception ex) {
        	Logger.logException(ex);
			Logger.warn(CPD, String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.valueOrDefault(htmlValue, "(null)")));
        }

    	if( BaseActivity.isAlive(activity) ) {
	        Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
    	}
    }
    
	/**
	 * setMax(255) lets progress carry a component value directly, and SRC_IN repaints the thumb
	 * and track in the given color. Any exception is swallowed; setMax runs first, so it still
	 * applies if tinting fails.
	 */
	static public void tintSeekBar(SeekBar seekBar, int color) {
		if(seekBar == null) {
			return;
		}
		
		try {
			seekBar.setMax(255);
			seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
		catch(Exception ex) {
		}
	}
	
	/**
	 * Sixteen preset colors, laid out by fillDefaultColors four per row in this order; each string
	 * becomes a tile's tag and is parsed again on click.
	 */
	final static private String[] vdpColorValues = {
		"#000000", "#808080",
		"#0000FF", "#0080FF",
		"#00FFFF", "#FF0000",
		"#FF0080", "#FF00FF",
		"#008000", "#00FF00",
		"#80FF80", "#800080",
		"#8000FF", "#FFFF00",
		"#FF8080", "#FFFFFF"
	};

	/**
	 * Fixes a field's width to fit digitCount characters: the width of that many '9's in the app
	 * typeface at the field's text size, plus left and right padding. Weight 0 keeps the row from
	 * stretching it. Style and textScale are applied first so that getTextSize returns the final
	 * size.
	 */
	static public void sizeEditTextForDigits(EditText editText, final int digitCount, Context context) {
		if(editText == null) {
			return;
		}
		
    	ViewUtils.applyTextStyle(editText, context);
    	ViewUtils.applyTextScale(editText, textScale);
		
		Paint dummyPaint = new TextPaint();
		dummyPaint.setTypeface( ViewUtils.getTypeface(ApplicationCustom.getAppContext()) );
        dummyPaint.setTextSize(editText.getTextSize());

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < digitCount; ++i) {
        	sb.append("9");
        }
        
        float textWidth = dummyPaint.measureText(sb.toString(), 0, sb.length()) +
        		editText.getPaddingLeft() + editText.getPaddingRight();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(textWidth), LayoutParams.WRAP_CONTENT);
		params.weight = 0.0f;
        editText.setLayoutParams(params);
    }

    /**
     * Resets the shared state, closes any earlier picker, then builds and shows the dialog seeded
     * with the packed color int in htmlValue. A null activity returns after the old picker is
     * closed, leaving the components at 0.
     */
    @SuppressWarnings("deprecation")
	static public void showColorPicker(BaseActivity activity, final int htmlValue, final ColorSelectedListener colorSelectedListener) {
    	red = green = blue = 0;

        updating = false;
        
    	BaseActivity.dismissPopup(popupWindow);
    	popupWindow = null;
    	
    	BaseActivity.dismissDialog(dialog);
    	dialog = null;

    	if(activity == null) {
    		Logger.warn(CPD, "showDialogForReminderDateTimePick no context");
            return;
    	}

    	setCurrentColor(htmlValue);

	    popupWindow = null;
	    
        final LayoutInflater inflater = BaseActivity.inflaterFor(activity);
		
        final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.color_picker_dialog_layout, null);
        
		dialog = DialogFactory.create(activity, layout);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    	// Must come before the sizeEditTextForDigits calls below, which read textScale.
    	textScale = ViewUtils.getScaleFactor((int)(AppSettings.getTextScale()));

    	BackgroundUtils.setBackground( (LinearLayout)layout.findViewById(R.id.colorPickerDialogTopPart),
    			(NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top) );

        final int mePadding1 = ViewUtils.dpToPx(15.0f, activity);
        
        LinearLayout linearLayoutCaption = (LinearLayout)layout.findViewById(R.id.colorPickerDialogCaptionLayout);
        
        BackgroundUtils.setBackground( linearLayoutCaption,
        		(NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content) );
        linearLayoutCaption.setPadding(0, 0, 0, mePadding1);
        
        final int mePadding2 = ViewUtils.dpToPx(10.0f, activity);
        
        LinearLayout linearLayoutMiddle = (LinearLayout)layout.findViewById(R.id.colorPickerDialogMiddlePart);
        
        BackgroundUtils.setBackground( linearLayoutMiddle,
        		(NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content) );
        linearLayoutMiddle.setPadding(mePadding2, 0, mePadding2, 0);
        
        BackgroundUtils.setBackground( (LinearLayout)layout.findViewById(R.id.colorPickerDialogBottomPart),
        		(NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom) );
        
	    ViewUtils.applyTextStyle( (TextView)layout.findViewById(R.id.colorPickerDialogCaptionText), activity);
	    ViewUtils.applyTextStyle( (TextView)layout.findViewById(R.id.colorPickerDialogChoseColorCaptionText), activity);
	    ViewUtils.applyTextStyle( (TextView)layout.findViewById(R.id.colorPickerDialogHtmlCaptionText), activity);
	    
	    final LinearLayout defColorsLayout = (LinearLayout)layout.findViewById(R.id.colorPickerDialogDefColorsLayout);
	    
	    final Point sizeXY = DisplayUtils.getDisplaySize(activity);
	    // The smaller display dimension is passed to fillDefaultColors as the grid width, so the
	    // tiles fit in either orientation.
	    final int mDefColorSize = Math.min(sizeXY.x, sizeXY.y); 

    	final LinearLayout chosenLayout = (LinearLayout)layout.findViewById(R.id.colorPickerDialogChosenColorLayout);
    	chosenLayout.setBackgroundColor( Color.rgb(red, green, blue) );

	    final SeekBar redSB = (SeekBar)layout.findViewById(R.id.colorPickerDialogRedSeekBar);
	    // tintSeekBar sets max 255 before setProgress, so component values above the default
	    // maximum of 100 are not clamped.
	    tintSeekBar(redSB, Color.parseColor("#F00000"));

	    // ColorSeekBarListener reads this tag back as the component index: 0 red, 1 green, 2 blue.
	    redSB.setTag(String.valueOf(0));
	    redSB.setProgress(red);
	    
	    final SeekBar greenSB = (SeekBar)layout.findViewById(R.id.colorPickerDialogGreenSeekBar);
	    tintSeekBar(greenSB, Color.parseColor("#008000"));

	    greenSB.setTag(String.valueOf(1));
	    greenSB.setProgress(green);

	    final SeekBar blueSB = (SeekBar)layout.findViewById(R.id.colorPickerDialogBlueSeekBar);
	    tintSeekBar(blueSB, Color.parseColor("#0000CF"));

	    blueSB.setTag(String.valueOf(2));
	    blueSB.setProgress(blue);

	    final EditText htmlText = (EditText)layout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
	    // Seven digit widths for the hex field, three for each decimal field.
	    sizeEditTextForDigits(htmlText, 7, activity);
	    htmlText.setText( String.format("%02X%02X%02X", red, green, blue) );
	    
	    final EditText redText = (EditText)layout.findViewById(R.id.colorPickerDialogRedEdit);
	    sizeEditTextForDigits(redText, 3, activity);
	    // The initial text is set before the watcher is attached, so it does not trigger a
	    // component update; the hex field above works the same way.
	    redText.setText(String.valueOf(red));
	    redText.addTextChangedListener( createComponentWatcher(0, activity, redSB, htmlText, chosenLayout) );
	    
	    final EditText greenText = (EditText)layout.findViewById(R.id.colorPickerDialogGreenEdit);
	    sizeEditTextForDigits(greenText, 3, activity);
	    greenText.setText(String.valueOf(green));
	    greenText.addTextChangedListener( createComponentWatcher(1, activity, greenSB, htmlText, chosenLayout) );
	    
	    final EditText blueText = (EditText)layout.findViewById(R.id.colorPickerDialogBlueEdit);
	    sizeEditTextForDigits(blueText, 3, activity);
	    blueText.setText(String.valueOf(blue));
	    blueText.addTextChangedListener( createComponentWatcher(2, activity, blueSB, htmlText, chosenLayout) );

	    // The hex field: six typed digits (without '#') set the whole color; the field itself is
	    // left as typed.
	    htmlText.addTextChangedListener(new TextWatcher() {
	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	}

	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		if(updating || s.length() != 6) {
	    			return;
	    		}
	    		setColorFromHtml("#" + s, activity, new ColorChangeListener() {
	    			@Override
	    			public void onColorChanged() {
	    				syncAllViews(redText, greenText, blueText, redSB, greenSB, blueSB, null, chosenLayout);
	    			}
	    		});
	    	}
	    });
	    
	    // One listener serves all three bars and tells them apart by tag.
	    OnSeekBarChangeListener seekBarListener = new ColorSeekBarListener(redText, greenText, blueText, activity, htmlText,
	    																		  chosenLayout);
	    	    
	    redSB.setOnSeekBarChangeListener(seekBarListener);
	    greenSB.setOnSeekBarChangeListener(seekBarListener);
	    blueSB.setOnSeekBarChangeListener(seekBarListener);
	    
        // Tiles get every control, so a tile click updates all of them, the hex field included.
        fillDefaultColors(activity, defColorsLayout, mDefColorSize, new ColorTileClickListener(activity, redText, greenText, blueText,
        																						   redSB, greenSB, blueSB, htmlText,
        																						   chosenLayout));
		
        final ImageButton okButton = (ImageButton)layout.findViewById(R.id.colorPickerDialogBtnOk);
        okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(colorSelectedListener != null) {
					// Report first, then clear the dismiss listener so that closing the dialog
					// does not also report a cancel.
					colorSelectedListener.onColorSelected(0, currentColor());
				}
				
		    	if(dialog != null) { dialog.setOnDismissListener(null); }
		    	BaseActivity.dismissDialog(dialog); dialog = null;
			}
		});

        final ImageButton cancelButton = (ImageButton)layout.findViewById(R.id.colorPickerDialogBtnCancel);
        cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(colorSelectedListener != null) {
					// Cancel reports code 1 with color 0, the same as the dismiss listener, which
					// is cleared before closing.
					colorSelectedListener.onColorSelected(1, 0);
				}
				
		    	if(dialog != null) { dialog.setOnDismissListener(null); }
		    	BaseActivity.dismissDialog(dialog); dialog = null;
			}
		});

	    // Dismiss by other means also reports cancel; OK and Cancel clear this listener before
	    // closing, so each close is reported once.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
				if(colorSelectedListener != null) {
					colorSelectedListener.onColorSelected(1, 0);
				}
			}
		});

	    dialog.show();
    }
    
	/**
	 * Rebuilds l as four rows of four clickable tiles in the preset colors, with clickListener
	 * receiving the tile view. It returns without change when l or c is null or layoutWidth is not
	 * positive.
	 */
	static public void fillDefaultColors(final Context c, LinearLayout l, final int layoutWidth, OnClickListener clickListener) {
		if( (l == null) || (c == null) ) {
			return;
		}
		
		if(layoutWidth <= 0) {
			return;
		}
		
		l.removeAllViews();
		
		l.setOrientation(LinearLayout.VERTICAL);
		
		// Each tile is a sixth of layoutWidth wide and half that tall; 720 gives 120 by 60 pixels.
		// Four tiles leave the remaining width for padding and the weighted cells.
		final int btnSize = layoutWidth / 6;
		int rowHeight = btnSize / 2;
		
		int[] colWidth = new int[4];
		for(int i = 0; i < colWidth.length; ++i) {
			colWidth[i] = btnSize;
		}
		
    	ArrayList<String> colors = new ArrayList<String>();
    	
    	for(String s : vdpColorValues) {
    		colors.add(s);
    	}
		
	    final int p = ViewUtils.dpToPx(3.0f, c);
	    
	    int colorIdx = 0;
		// Four rows of four columns consume indices 0 to 15, exactly the sixteen preset strings.
		for(int row = 0; row < 4; ++row) {
	        LinearLayout linearLayout = new LinearLayout(c);
	        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
	        																			 LayoutParams.WRAP_CONTENT);
	        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
	        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
	        linearLayout.setLayoutParams(linearLayoutParams);
	        
	        for(int col = 0; col < 4;   ++col, ++colorIdx) {
				LinearLayout linearLayout2 = new LinearLayout(c);
				LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																							  LayoutParams.WRAP_CONTENT);
				// Weight 1 splits each row's width evenly among its four cells.
				linearLayoutParams2.weight = 1;
		        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
		        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
		        linearLayout2.setLayoutParams(linearLayoutParams2);

		        linearLayout2.setPadding(p, p, 0, 0);
		        
		        LinearLayout linearLayout3 = new LinearLayout(c);
		        LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(btnSize, rowHeight);
		        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
		        linearLayout3.setLayoutParams(linearLayoutParams3);
		        
		        Drawable drawable = ResourceUtils.getDrawable(c, R.drawable.color_tile_background);
		        String colorStr = colors.get(colorIdx);
		    	if(drawable != null) {
		    		// Drawables loaded from one resource share state; newDrawable().mutate() gives
		    		// each tile its own copy, so setColor tints only this tile. The cast requires
		    		// the resource to be a GradientDrawable.
		    		GradientDrawable drawable2 = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();
		    		drawable2.setColor( Color.parseColor(colorStr) );
		    		
		    		BackgroundUtils.setBackground(linearLayout3, drawable2);
		    	}

		    	// ColorTileClickListener reads this string back as the color to apply.
		    	linearLayout3.setTag(colorStr);
		    	linearLayout3.setOnClickListener(clickListener);
		        
				linearLayout2.addView(linearLayout3);
	        	linearLayout.addView(linearLayout2);
	        }
	        
	        l.addView(linearLayout);
		}
    }

}
