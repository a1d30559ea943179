/*
 * Edits the font sizes or line spacings of one screen kind, chosen by adjustment. bindViews builds
 * one Setting per value of that kind, starting from FontSettings and wiring its minus and plus
 * buttons and its text field. It then shows and applies every value so the previews match. A
 * change by button or by typing updates the value, sets the shared changed flag and resizes the
 * previews at once; nothing reaches FontSettings until save. Save writes all values and asks the
 * listener to finish, Cancel finishes without writing, and handleBackPress asks first when changed
 * is set.
 */
package controllers;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import app.element.FontSettings;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;
import util.StringUtils;

/**
 * The font-size screens (FontAdjustmentActivity): for contacts (0) the user, organisation and
 * group name sizes, for messages (1) the text and date sizes and the line spacing, for marks (2)
 * the text size and the line spacing. "-" / "+" or a typed value change the preview at once; Save
 * keeps the values (FontSettings) and closes the screen; Back with unsaved changes asks first.
 */
public class FontAdjustmentRepresentationController {
    public interface FinishListener {
        void onFinishRequested();
    }

    /** One setting: its key, its field, its buttons and the preview views it sizes. */
    private class Setting {
        final String key;
        /**
         * True for keys ending in _line_spacing: the value is then a line-spacing multiplier from
         * 0.5 to 3 in steps of 0.1; otherwise it is a size in sp from 6 to 48 in steps of 1.
         */
        final boolean spacing;
        final EditText edit;
        /**
         * Views resized by this value; null entries are skipped in apply.
         */
        final TextView[] previews;
        float value;
        /**
         * Set just before showValue writes the field, so the watcher skips that one programmatic
         * change and does not count it as a user edit.
         */
        boolean skipWatch = false;

        Setting(String key, Button dec, Button inc, EditText edit, TextView... previews) {
            this.key = key;
            this.spacing = key.endsWith("_line_spacing");
            this.edit = edit;
            this.previews = previews;
            // Starts from the stored value; no range check is made here.
            this.value = FontSettings.get(key);
            if (dec != null)
                dec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        change(-step());
                    }
                });
            if (inc != null)
                inc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        change(step());
                    }
                });
            if (edit != null)
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A write made by showValue arrives here once, and the flag is cleared so
                        // that later typing is handled again.
                        if (skipWatch) {
                            skipWatch = false;
                            return;
                        }
                        // Unparsable text gives -1, which is below both minimums, so the value
                        // stays as it was. An in-range typed value is applied without rewriting
                        // the field.
                        float typed = StringUtils.parseFloat(s.toString(), -1);
                        if (typed >= min() && typed <= max()) {
                            value = typed;
                            changed = true;
                            apply();
                        }
                    }
                });
        }

        float step() {
            return spacing ? 0.1f : 1f;
        }

        float min() {
            return spacing ? 0.5f : 6f;
        }

        float max() {
            return spacing ? 3f : 48f;
        }

        void change(float delta) {
            // Rounds to one decimal so float error from repeated 0.1 steps does not build up: a
            // value of 1.2 plus a step of 0.1 is stored as 1.3.
            float next = Math.round((value + delta) * 10f) / 10f;
            // A step that would leave the range is dropped entirely: at 48 sp "+" does nothing,
            // and a spacing of 0.5 cannot go down to 0.4.
            if (next < min() || next > max())
                return;
            value = next;
            changed = true;
            showValue();
            apply();
        }

        void showValue() {
            if (edit != null) {
                skipWatch = true;
                // Spacing shows one decimal with a dot whatever the device locale; a size shows as
                // a whole number, so a typed 15.6 is shown as 16.
                edit.setText(spacing ? String.format(Locale.US, "%.1f", value) : String.valueOf(Math.round(value)));
            }
        }

        void apply() {
            for (TextView preview : previews) {
                if (preview == null)
                    continue;
                // setLineSpacing(0, value) adds no extra spacing and uses value as the multiplier;
                // sizes are set in sp to match the stored unit.
                if (spacing)
                    preview.setLineSpacing(0f, value);
                else
                    preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
            }
        }
    }

    private final BaseActivity activity;
    private final int adjustment;
    private final FinishListener finishListener;
    /**
     * Cleared in bindViews, so binding again does not keep the previous settings and their values.
     */
    private final ArrayList<Setting> settings = new ArrayList<Setting>();
    /**
     * Shared by all settings: set by any button step or accepted typed value, and cleared only by
     * save.
     */
    private boolean changed = false;

    public FontAdjustmentRepresentationController(BaseActivity activity, int adjustment, FinishListener finishListener) {
        this.activity = activity;
        this.adjustment = adjustment;
        this.finishListener = finishListener;
    }

    public void bindViews(LinearLayout mainContactsLayout, TextView contactsUserName, TextView contactsOrgName,
                          TextView contactsGroupName, ImageView contactsGroupImage,
                          Button contactsUserSizeDecBtn, Button contactsUserSizeIncBtn,
                          Button contactsOrgSizeDecBtn, Button contactsOrgSizeIncBtn,
                          Button contactsGroupSizeDecBtn, Button contactsGroupSizeIncBtn,
                          LinearLayout mainMessagesLayout, LinearLayout msgLayout, TextView messagesMsgText,
                          TextView messagesMsgDate, Button messagesMsgTextSizeDecBtn, Button messagesMsgTextSizeIncBtn,
                          Button messagesMsgDateSizeDecBtn, Button messagesMsgDateSizeIncBtn,
                          Button msgLineSpacingSizeDecBtn, Button msgLineSpacingSizeIncBtn,
                          LinearLayout mainMarksLayout, TextView marksText, Button saveBtn, Button cancelBtn,
                          EditText contactsUserSizeValue, EditText contactsOrgSizeValue, EditText contactsGroupSizeValue,
                          EditText messagesMsgTextSizeValue, EditText messagesMsgDateSizeValue,
                          EditText msgLineSpacingSizeValue, EditText marksTextSizeValue,
                          EditText marksLineSpacingSizeValue) {
        settings.clear();
        // Adjustment 0 gives three size settings, 1 gives two sizes and a spacing, and 2 gives a
        // size and a spacing; any other value gives none, and Save then writes nothing.
        switch (adjustment) {
            case 0:
                settings.add(new Setting(FontSettings.CONTACTS_USER_SIZE, contactsUserSizeDecBtn, contactsUserSizeIncBtn, contactsUserSizeValue, contactsUserName));
                settings.add(new Setting(FontSettings.CONTACTS_ORG_SIZE, contactsOrgSizeDecBtn, contactsOrgSizeIncBtn, contactsOrgSizeValue, contactsOrgName));
                settings.add(new Setting(FontSettings.CONTACTS_GROUP_SIZE, contactsGroupSizeDecBtn, contactsGroupSizeIncBtn, contactsGroupSizeValue, contactsGroupName));
                break;
            case 1:
                settings.add(new Setting(FontSettings.MESSAGES_TEXT_SIZE, messagesMsgTextSizeDecBtn, messagesMsgTextSizeIncBtn, messagesMsgTextSizeValue, messagesMsgText));
                settings.add(new Setting(FontSettings.MESSAGES_DATE_SIZE, messagesMsgDateSizeDecBtn, messagesMsgDateSizeIncBtn, messagesMsgDateSizeValue, messagesMsgDate));
                // The spacing setting previews on the message text, the same view the text size
                // changes.
                settings.add(new Setting(FontSettings.MESSAGES_LINE_SPACING, msgLineSpacingSizeDecBtn, msgLineSpacingSizeIncBtn, msgLineSpacingSizeValue, messagesMsgText));
                break;
            case 2:
                // The marks screen's buttons come in the messages' slots.
                settings.add(new Setting(FontSettings.MARKS_TEXT_SIZE, messagesMsgTextSizeDecBtn, messagesMsgTextSizeIncBtn, marksTextSizeValue, marksText));
                // Both marks settings preview on marksText: one sets its size, the other its line
                // spacing.
                settings.add(new Setting(FontSettings.MARKS_LINE_SPACING, msgLineSpacingSizeDecBtn, msgLineSpacingSizeIncBtn, marksLineSpacingSizeValue, marksText));
                break;
        }
        if (saveBtn != null)
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The values are written before the finish request goes out.
                    save();
                    finishListener.onFinishRequested();
                }
            });
        if (cancelBtn != null)
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel finishes without writing and without asking, even when there are
                    // unsaved changes.
                    finishListener.onFinishRequested();
                }
            });
        // Writes each value into its field, past the watcher, and sizes the previews, so the
        // screen opens matching FontSettings.
        for (Setting setting : settings) {
            setting.showValue();
            setting.apply();
        }
    }

    public String getTitleText() {
        switch (adjustment) {
            case 1:
                return "Шрифт сообщений";
            case 2:
                return "Шрифт пометок";
            default:
                return "Шрифт контактов";
        }
    }

    private void save() {
        // Every setting of the screen is written, whether it was changed or not.
        for (Setting setting : settings)
            FontSettings.put(setting.key, setting.value);
        changed = false;
        Toast.makeText(activity, "Размеры шрифта сохранены", Toast.LENGTH_SHORT).show();
    }

    /** Back with unsaved changes asks whether to keep them; true when the question is shown. */
    public boolean handleBackPress() {
        if (!changed)
            return false;
        // In the answer, button -1 keeps the screen open and changes nothing, 2 saves and then
        // finishes, and any other value finishes without saving.
        DialogActivity.showDialog(activity, new ConfirmDialog(getTitleText(), "Сохранить изменения?", 2, -3),
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int button) {
                        if (button == -1)
                            return;
                        if (button == 2)
                            save();
                        finishListener.onFinishRequested();
                    }
                }, false);
        // Returning true leaves closing the screen to the dialog's answer.
        return true;
    }

    /** Each start shows the values in force and sizes the previews by them. */
    public void onActivityStart() {
        // Only re-applies the in-memory values, which may be unsaved edits; the fields are not
        // rewritten.
        for (Setting setting : settings)
            setting.apply();
    }
}
