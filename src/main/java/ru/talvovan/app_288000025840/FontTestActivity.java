/*
 * Lets the user try system fonts, text sizes in sp and extra line spacing on an editable sample,
 * alongside debug shortcuts, an update prompt and a line of screen figures. The font name, size,
 * spacing and sample text are loaded from the "fonttests" preference group on create, start and
 * resume, and saved on pause and stop. Buttons and the two numeric fields change the shared
 * fields. updateFontViews fills missing values from the caption view and echoes them into the
 * fields, and applyFontToSample pushes them onto the sample. Font names come from Typeface's
 * private system font map, read by reflection.
 */
package ru.talvovan.app_288000025840;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import storage.LocalDatabase;

import core.AppLog;

import util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.Prefs;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.animation.UpdateManager;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;
import ru.talvovan.app_288000025840.utils.UpdateChecker;

public class FontTestActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Shows the chosen font name and is also the reference view whose typeface, text size and line
     * spacing supply defaults in updateFontViews.
     */
    private TextView currentFontNameView;
    private TextView dpiWidthView;
    private EditText fontSizeEdit;
    private Button setFontButton;
    private Button setDefFontButton;
    private Button incSizeButton;
    private Button decSizeButton;
    private TextView lineSpacingCaptionView;
    private EditText lineSpacingEdit;
    private Button incLineSpacingButton;
    private Button decLineSpacingButton;
    private LinearLayout updateLayout;
    private Button updateButton;
    private EditText sampleText;

    /**
     * A null fontName, or one not in the system font list, makes updateFontViews replace it with
     * the name matched from the caption's typeface; a fontSize of 0 or less is likewise replaced
     * from the caption view.
     */
    private String fontName = null;
    private float fontSize = 0;
    private float lineSpacing = 0;

    /**
     * Each skip flag is set just before a programmatic setText on its field and cleared by that
     * field watcher's next afterTextChanged, so values the code writes itself are not parsed and
     * reapplied.
     */
    private boolean skipSizeWatch = false;
    private boolean skipSpacingWatch = false;
    /**
     * True when no spacing was saved; the next updateFontViews then adopts the caption view's line
     * spacing extra once and clears it.
     */
    private boolean lineSpacingPending = false;

    /**
     * Static, so every instance shares it; loadSystemFontNames clears and refills it on each
     * lookup, and the font dialog's adapter shows this same list object.
     */
    private static List<String> systemFontNames = new ArrayList<String>();

    private boolean containsFont(String fontName)
    {
        return (indexOfFont(fontName) >= 0);
    }

    /**
     * Reloads the name list on every non-null lookup, so the index follows the map's current
     * iteration order; gives -1 for null, an unlisted name, or an empty list after failed
     * reflection.
     */
    private int indexOfFont(String fontName)
    {
        if (fontName != null)
        {
            loadSystemFontNames();
            return systemFontNames.indexOf(fontName);
        } else
            return -1;
    }

    /**
     * Scans the system font map for the first entry whose Typeface equals the given one and
     * returns its key; null input, no match or any exception (which is logged) all give "unknown".
     */
    private String findFontName(Typeface typeface)
    {
        String result = "unknown";
        if (typeface != null)
        {
            try
            {
                // Typeface keeps its system fonts in a hidden static map
                Typeface defTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                // The field is static, so the instance passed to field.get is ignored; if the
                // platform lacks the field, getDeclaredField throws into the catch below.
                Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                Map<String, Typeface> systemFontMap = (Map<String, Typeface>) field.get(defTypeface);
                for (Map.Entry<String, Typeface> entry : systemFontMap.entrySet())
                {
                    boolean equal = entry.getValue().equals(typeface);
                    if (equal)
                    {
                        result = entry.getKey();
                        break;
                    }
                }
            } catch (Exception anyException)
            {
                Logger.logException(anyException);
            }
        }

        return result;
    }

    private void loadSystemFontNames()
    {
        // Clearing first means a failed reflection leaves the list empty rather than holding names
        // from an earlier load.
        systemFontNames.clear();
        try
        {
            Typeface defTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Map<String, Object> systemFontMap = (Map<String, Object>) field.get(defTypeface);
            for (Map.Entry<String, Object> entry : systemFontMap.entrySet())
                systemFontNames.add(entry.getKey());
        } catch (Exception anyException)
        {
            Logger.logException(anyException);
        }
    }

    private void updateDeviceInfo()
    {
        if (this.dpiWidthView != null)
        {
            // Builds text such as "DPI=420, SD=411, w=1080 px, h=2220 px"; onConfigurationChanged
            // calls this again so a rotation refreshes width and height.
            String dSizes = String.format("DPI=%s", String.valueOf(ResourceUtils.getDensityDpi()));
            dSizes += String.format(", SD=%s", String.valueOf(ResourceUtils.getSmallestScreenDp()));

            Point point = getScreenSize();
            int w = point.x;
            int h = point.y;
            dSizes += String.format(", w=%d px, h=%d px", w, h);

            dpiWidthView.setText(dSizes);
        }
    }

    /**
     * Fills gaps in the shared state from the caption view, then shows the name. With
     * updateEditTexts true, both numeric fields are rewritten with their skip flags set so the
     * watchers ignore it; false leaves text the user is typing untouched.
     */
    private void updateFontViews(boolean updateEditTexts)
    {
        if (currentFontNameView != null)
        {
            if (!containsFont(fontName))
                fontName = findFontName(currentFontNameView.getTypeface());

            // getTextSize returns pixels, which pxToSp converts before storing, since fontSize is
            // kept and applied in sp.
            if (fontSize <= 0)
                fontSize = ViewUtils.pxToSp(currentFontNameView.getTextSize(), this);

            if (lineSpacingPending)
            {
                lineSpacingPending = false;
                // getLineSpacingExtra exists only from API 16; on older releases lineSpacing keeps
                // its parsed value 0, while the pending flag is still cleared.
                if (AppLog.isApiAtLeast(16))
                    lineSpacing = currentFontNameView.getLineSpacingExtra();
            }

        }
        if (currentFontNameView != null)
            currentFontNameView.setText(fontName);
        if ((fontSizeEdit != null) && (updateEditTexts))
        {
            skipSizeWatch = true;
            fontSizeEdit.setText(String.valueOf(fontSize));
        }
        if ((lineSpacingEdit != null) && (updateEditTexts))
        {
            skipSpacingWatch = true;
            lineSpacingEdit.setText(String.valueOf(lineSpacing));
        }
    }

    /**
     * A blank saved name becomes null and an unparsable size becomes -1, and both make
     * updateFontViews derive the value from the caption view. This does not restyle the sample;
     * onCreate follows it with applyFontToSample.
     */
    private void loadSettings()
    {
        skipSizeWatch = true;
        fontName = Prefs.getString("fonttests", "fonttests_name", "", true);
        if (fontName.length() == 0)
            fontName = null;
        fontSize = StringUtils.parseFloat(Prefs.getString("fonttests", "fonttests_spsize", "", true), -1);
        String lSpacing = Prefs.getString("fonttests", "fonttests_linespacingsize", "", true);
        // Pending only when the saved spacing text is blank; a saved but unparsable value becomes
        // 0 instead and the caption's spacing is not used.
        lineSpacingPending = (lSpacing.trim().length() == 0);
        lineSpacing = StringUtils.parseFloat(lSpacing, 0);
        updateFontViews(true);

        // The sample view has no watcher, so setting its text here triggers nothing else.
        String text = Prefs.getString("fonttests", "fonttests_text", "Test text", true);
        if (sampleText != null)
            sampleText.setText(text);
    }

    private void saveSettings()
    {
        // Saved as text: loadSettings reads these keys back with getString and parses them.
        Prefs.putString("fonttests", "fonttests_name", StringUtils.valueOrDefault(fontName, ""), true);
        Prefs.putString("fonttests", "fonttests_spsize", String.valueOf(fontSize), true);
        Prefs.putString("fonttests", "fonttests_linespacingsize", String.valueOf(lineSpacing), true);
        Prefs.putString("fonttests", "fonttests_text", sampleText != null ? sampleText.getText().toString() : "", true);
    }

    /**
     * Looks the typeface up by family name on every call and reapplies size and spacing together,
     * even when only one of them changed.
     */
    private void applyFontToSample()
    {
        if (sampleText != null)
        {
            Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
            sampleText.setTypeface(typeface);
            ViewUtils.setTextSizeSp(sampleText, fontSize);
            ViewUtils.setLineSpacingExtra(sampleText, lineSpacing);
        }
    }

    /**
     * Lists the system font names as single-choice items with the current font checked; an index
     * of -1 (font not listed) leaves none checked. Picking a row updates the name display without
     * rewriting the numeric fields, restyles the sample and dismisses the dialog, ignoring any
     * dismiss error.
     */
    private void showFontDialog(Activity currActivity)
    {
        AlertDialog.Builder fontDialog = new AlertDialog.Builder(currActivity);
        fontDialog.setTitle("Выбрать шрифт");
        fontDialog.setNegativeButton("Отмена", null);
        loadSystemFontNames();

        final List<String> fontNames = systemFontNames;
        int index = indexOfFont(fontName);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(currActivity, android.R.layout.select_dialog_singlechoice, fontNames);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Guards against negative positions, which AlertDialog uses for its buttons rather
                // than list rows.
                if (which >= 0)
                {
                    fontName = fontNames.get(which);
                    updateFontViews(false);
                    applyFontToSample();
                }
                try
                {
                    dialog.dismiss();
                } catch (Exception anyException)
                {
                }
            }
        };
        fontDialog.setSingleChoiceItems(adapter, index, listener);
        fontDialog.show();
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getResString(this, R.string.action_font_tests));
        refreshActionBar();
    }

    /**
     * An update index of 0 or more shows the update row, anything lower hides it; runs on start,
     * on resume and from handleMessage.
     */
    public void updateUpdateLayoutVisibility()
    {
        boolean hasUpdates = (UpdateManager.getUpdateIndex() >= 0);
        if (updateLayout != null)
            updateLayout.setVisibility(hasUpdates ? View.VISIBLE : View.GONE);
    }

    /**
     * The base class may consume the message first. Otherwise a message with what 3 and arg1 7
     * refreshes the update row, and false is returned even then, so the message still counts as
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean done = super.handleMessage(msg);
        if (done)
            return true;
        else
        {
            if (msg.what == 3)
            {
                if (msg.arg1 == 7)
                    updateUpdateLayoutVisibility();
            }

            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without an Intent are dropped before the request code is checked.
        if (data == null)
            return;

        if (requestCode == MainMenuActivity.REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                String fragTag = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
                if (fragTag.startsWith("base_activity_"))
                {
                    fragTag = fragTag.replace("base_activity_", "");
                    if (fragTag.equals("font_test"))
                    {

                    } else
                    {

                    }
                }
            }
        }
    }

    /**
     * Dispatches by view id. The size and spacing buttons only change field text without setting
     * the skip flags, so the watchers parse that text and restyle the sample.
     */
    @Override
    public void onClick(View view)
    {
        Intent startActivityIntent;
        switch (view.getId())
        {
            case R.id.activityFontTestSetFontBtn:
                showFontDialog(this);
                break;

            case R.id.activityFontTestSetDefFontBtn:
                // applyDefaultFont restyles the sample first. Unless a system font is named
                // "unknown", updateFontViews then takes the name matched from the caption view's
                // typeface, and applyFontToSample applies that name to the sample.
                ViewUtils.applyDefaultFont(sampleText, this);
                fontName = "unknown";
                updateFontViews(false);
                applyFontToSample();
                break;

            case R.id.activityFontTestIncSizeBtn:
                if (fontSizeEdit != null)
                {
                    // For example 14.0 becomes 15.0 and is written as "15.0", which the size
                    // watcher parses back to 15 and applies.
                    fontSize += 1.0f;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                break;

            case R.id.activityFontTestDecSizeBtn:
                // Stops once the size is 1 or less: from 2.0 one press gives 1.0 and further
                // presses do nothing.
                if ((fontSizeEdit != null) && (fontSize > 1.0f))
                {
                    fontSize -= 1.0f;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                break;

            case R.id.activityFontTestIncLineSpacingBtn:
                if (lineSpacingEdit != null)
                {
                    // Steps of 0.1f accumulate in float, so after several presses the shown text
                    // can carry rounding digits.
                    lineSpacing += 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                break;

            case R.id.activityFontTestDecLineSpacingBtn:
                if (lineSpacingEdit != null)
                {
                    lineSpacing -= 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                break;

            case R.id.activityFontTestUpdate:
                UpdateChecker.showUpdateDialog(this);
                break;

            case R.id.activityFontTestVMG:
                startActivityIntent = new Intent(this, VMGDemoActivity.class);
                startChildActivity(FontTestActivity.this, startActivityIntent, "fta:vmg");
                break;

            case R.id.activityFontTestINI:
                startActivityIntent = new Intent(this, IniContentsActivity.class);
                startChildActivity(FontTestActivity.this, startActivityIntent, "fta:ini");
                break;

            case R.id.activityFontTestShowDB:
                startActivityIntent = new Intent(this, AndroidDatabaseManager.class);
                startChildActivity(FontTestActivity.this, startActivityIntent, "fta:db");
                break;

            case R.id.activityFontTestClearDB:
                // Asks for confirmation; only a result of 2 wipes LocalDatabase and then ends the
                // whole process with System.exit(0).
                DialogActivity.showDialog(this, new ConfirmDialog("База данных", "Удалить все данные из базы данных?", 2, -3), new ConfirmDialog.ConfirmListener()
                {
                    @Override
                    public void onResult(ConfirmDialog dialog, int confirmASK)
                    {
                        if (confirmASK == 2)
                        {
                            LocalDatabase.clearAllData();
                            System.exit(0);
                        }
                    }
                }, false);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateDeviceInfo();
    }

    /**
     * Binds and styles the views, then registers listeners and both watchers before loading
     * settings. The setText calls made by loadSettings therefore reach the watchers and are
     * skipped through the flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_tests);

        currentFontNameView = (TextView) findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);

        ViewUtils.applyTextStyle(currentFontNameView);
        ViewUtils.applyTextStyle(dpiWidthView);
        ViewUtils.applyTextStyle(findViewById(R.id.activityFontTestFontNameCaption));

        ViewUtils.applyTextStyle(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeEdit = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
        ViewUtils.applyTextStyle(fontSizeEdit);

        setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
        ViewUtils.applyWidgetStyle(setFontButton);
        setDefFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        ViewUtils.applyWidgetStyle(setDefFontButton);
        incSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
        ViewUtils.applyWidgetStyle(incSizeButton);
        decSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
        ViewUtils.applyWidgetStyle(decSizeButton);

        lineSpacingCaptionView = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        ViewUtils.applyTextStyle(lineSpacingCaptionView);
        lineSpacingEdit = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        ViewUtils.applyWidgetStyle(lineSpacingEdit);
        incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        ViewUtils.applyWidgetStyle(incLineSpacingButton);
        decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        ViewUtils.applyWidgetStyle(decLineSpacingButton);

        Button but = (Button) findViewById(R.id.activityFontTestVMG);
        ViewUtils.applyWidgetStyle(but);
        but.setOnClickListener(this);

        but = (Button) findViewById(R.id.activityFontTestINI);
        ViewUtils.applyWidgetStyle(but);
        but.setOnClickListener(this);

        but = (Button) findViewById(R.id.activityFontTestShowDB);
        ViewUtils.applyWidgetStyle(but);
        but.setOnClickListener(this);

        // The clear-database button is shown only in debug mode but is wired to onClick either
        // way.
        boolean canClearDb = AppLog.isDebugMode();
        but = (Button) findViewById(R.id.activityFontTestClearDB);
        ViewUtils.applyWidgetStyle(but);
        but.setOnClickListener(this);
        but.setVisibility(canClearDb ? View.VISIBLE : View.GONE);

        updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
        ViewUtils.applyWidgetStyle(updateButton);
        // Stays hidden until updateUpdateLayoutVisibility runs in onStart or onResume.
        updateLayout.setVisibility(View.GONE);

        setFontButton.setOnClickListener(this);
        setDefFontButton.setOnClickListener(this);
        incSizeButton.setOnClickListener(this);
        decSizeButton.setOnClickListener(this);
        incLineSpacingButton.setOnClickListener(this);
        decLineSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        sampleText = (EditText) findViewById(R.id.activityFontTestText);
        ViewUtils.applyWidgetStyle(sampleText);

        // The cast requires msg_bg_in to resolve to a nine-patch drawable.
        NinePatchDrawable bgDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        BackgroundUtils.setBackground(sampleText, bgDrawable);
        sampleText.setMovementMethod(new ScrollingMovementMethod());

        fontSizeEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Consumes the flag set by loadSettings or updateFontViews, so a value the code
                // echoed into the field is not reapplied.
                if (skipSizeWatch)
                {
                    skipSizeWatch = false;
                    return;
                }
                // Empty or unparsable text gives -1. Any value of 0 or less becomes 1 and is
                // written back, so clearing the field shows "1.0" at once; valid input keeps the
                // text as typed because updateEditTexts is false.
                fontSize = StringUtils.parseFloat(s.toString(), -1);
                boolean setDefaultValue = (fontSize <= 0);
                if (setDefaultValue)
                    fontSize = 1;
                updateFontViews(setDefaultValue);
                applyFontToSample();
            }
        });

        lineSpacingEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (skipSpacingWatch)
                {
                    skipSpacingWatch = false;
                    return;
                }

                lineSpacing = StringUtils.parseFloat(s.toString(), 0);
                // The field keeps the text as typed and only the parsed value is applied. For
                // example, invalid text typed by the user is applied as 0.
                updateFontViews(false);
                applyFontToSample();
            }
        });

        // Settings must be in the fields before the sample is styled from them; the device line is
        // independent of both.
        loadSettings();
        applyFontToSample();
        updateDeviceInfo();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on both pause and stop, and loading on both start and resume, means a return to
        // the screen restores what the last pause wrote.
        saveSettings();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        saveSettings();
    }

    @Override
    public String getScreenName()
    {
        return "FontTestActivity";
    }
}
