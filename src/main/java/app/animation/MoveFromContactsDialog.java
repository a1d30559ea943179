/*
 * Builds a dialog that lets the user either remove an element from its group or move it to another
 * group, chosen in a spinner or typed as a new name, and reports the result through MoveCallback.
 * loadGroups fills the static groups list that the spinner adapter, the index lookups and the OK
 * handler all read, with a null placeholder at index 0 whenever any group exists. show calls
 * loadGroups before building the adapter so spinner positions match positions in groups. A
 * one-element handled array links the OK, cancel and dismiss paths so a dismiss after OK or cancel
 * sends no second result.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import model.ChatFactory;
import model.Element;
import model.ElementList;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import element.AppSettings;
import util.StringUtils;

public class MoveFromContactsDialog {
    private static Dialog dialog;
    /**
     * Groups offered in the spinner, name-sorted after index 0; rebuilt by loadGroups and read by
     * position in the OK handler, so spinner position i maps to groups.get(i).
     */
    private static ArrayList<Element.ElementTarget> groups = new ArrayList<>();

    /**
     * In show, code 1 comes with the chosen group and a null name when picked from the list, or a
     * null group and the typed name otherwise; -1 is also sent when the target matches the current
     * parent.
     */
    public interface MoveCallback {
        /**
         * @param code 0 - исключить из группы, -1 - отмена, 1 - выбрана/создана группа
         */
        void onGroupChosen(int code, Element.ElementTarget group, String newGroupName);
    }

    /**
     * Keeps only non-null, visible, unlocked elements and casts each to ElementTarget. The type-1
     * element is renamed on the element object itself before sorting, so it sorts under its new
     * name. The null added at index 0 after sorting is the placeholder: three groups A, B, C give
     * [null, A, B, C], while no groups leave the list empty with no placeholder.
     */
    public static void loadGroups() {
        groups.clear();
        ElementList groupList = ChatFactory.getElements(-1);
        ArrayList<Element> elements = new ArrayList<>();
        groupList.fillList(elements);
        int groupsAmount = 0;
        for (Element item : elements) {
            if (item != null && !item.isHidden() && !item.isLocked()) {
                if (item.getType() == 1) item.setName("Прочие контакты");
                groups.add((Element.ElementTarget) item);
                groupsAmount++;
            }
        }
        Collections.sort(groups, Element.nameComparator());
        if (groupsAmount > 0) {
            groups.add(0, null);
        }
    }
    /**
     * Returns the index of the first group whose target equals el or whose name equals el's name,
     * else -1. A null el or an empty list yields 0, the placeholder slot, not -1; the null
     * placeholder itself is skipped.
     */
    public static int indexOfGroup(Element el) {
        if (el == null) return 0;
        if (groups.size() == 0) return 0;
        int ret = -1;
        for (int i = 0; i < groups.size(); i++) {
            Element el0 = groups.get(i);
            if (el0 == null) continue;
            if (!(el0 instanceof Element.ElementTarget)) continue;
            Element.ElementTarget target0 = (Element.ElementTarget) el0;
            if ((target0.target != null) && (target0.target.equals(el)))
                return i;
            if (target0.getName().equals(el.getName()))
                return i;
        }
        return ret;
    }
    /**
     * Same scan as indexOfGroup but by name only; a null name or an empty list gives 0 and no
     * match gives -1.
     */
    public static int indexOfGroupByName(String groupName) {
        if (groupName == null) return 0;
        if (groups.size() == 0) return 0;
        int ret = -1;
        for (int i = 0; i < groups.size(); i++) {
            Element el0 = groups.get(i);
            if (el0 == null) continue;
            if (!(el0 instanceof Element.ElementTarget)) continue;
            Element.ElementTarget target0 = (Element.ElementTarget) el0;
            if (target0.getName().equals(groupName)) {
                return i;
            }
        }
        return ret;
    }

    private static float textSize;

    /**
     * Measures the spinner row with UNSPECIFIED specs to get its natural height, then gives both
     * radio buttons and the name field that height so the two choice rows line up.
     */
    public static void matchViewHeights(LinearLayout spinnerLayout, EditText editText, RadioButton rbExisting, RadioButton rbNew) {
        if (spinnerLayout == null || editText == null || rbExisting == null || rbNew == null) return;
        spinnerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = spinnerLayout.getMeasuredHeight();
        rbNew.setHeight(height);
        rbExisting.setHeight(height);
        editText.setHeight(height);
    }
    /**
     * All four flags change together so a disabled field takes no focus and shows no cursor; the
     * view stays enabled, so its touch listener in show still runs and can turn editing back on.
     */
    public static void setEditEnabled(EditText editText, boolean enabled) {
        if (editText == null) return;
        editText.setCursorVisible(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
        editText.setClickable(enabled);
    }

    /**
     * These flags are static and shared, so show resets them before each new dialog.
     */
    private static boolean spinnerOpened = false;
    /**
     * Lets the selection listener ignore the first onItemSelected event of each dialog.
     */
    private static boolean firstSelectionSkipped = false;

    /**
     * Builds and shows the move dialog, closing any dialog still open first. The callback gets -1
     * on cancel, including a dismiss without OK or Cancel, and is called once per dialog.
     */
    public static void show(BaseActivity activity, int actionIcon, Element element, Element parent, MoveCallback callback) {
        // State from any previous dialog is cleared before the new one is built; the old dialog's
        // dismiss listener only clears the field if it still points to that old dialog.
        BaseActivity.dismissSafely(dialog);
        dialog = null;
        spinnerOpened = false;
        firstSelectionSkipped = false;
        RelativeLayout root = (RelativeLayout) BaseActivity.inflaterFor(activity).inflate(R.layout.move_from_contacts_dialog_layout, null);
        dialog = DialogFactory.create(activity, root);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout topPart = (LinearLayout) root.findViewById(R.id.moveFromContactsDialogTopPart);
        // The raw scale sizes the caption, while textSizeScaled, derived through scaleInt from its
        // int part, sizes spinner rows and the name field.
        textSize = AppSettings.getTextScale();
        final int textSizeScaled = ViewUtils.scaleInt((int) textSize);
        BackgroundUtils.setBackground(topPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        int temPadding = DisplayUtils.dpToPx(15.0F, activity);

        View vTitlePart = root.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        BackgroundUtils.setBackground(vTitlePart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        vTitlePart.setPadding(0, 0, 0, temPadding);

        int padding = DisplayUtils.dpToPx(10.0F, activity);
        View middlePart = root.findViewById(R.id.moveFromContactsDialogMiddlePart);
        BackgroundUtils.setBackground(middlePart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePart.setPadding(padding, 0, padding, 0);

        LinearLayout bottomPart = (LinearLayout) root.findViewById(R.id.moveFromContactsDialogBottomPart);
        BackgroundUtils.setBackground(bottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView captionText = (TextView) root.findViewById(R.id.moveFromContactsDialogCaptionText);
        ViewUtils.applyFont(captionText, activity);
        ViewUtils.setTextSizeScaled(captionText, textSize);

        // groupNames is filled in the same order as groups, with the null placeholder shown as an
        // empty string, so both lists share indexes.
        loadGroups();
        final ArrayList<String> groupNames = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            Element el = groups.get(i);
            String gName = (el != null) ? el.getName() : "";
            groupNames.add(gName);
        }

        boolean isEmptyList = false;
        // With no groups the adapter still gets one hint entry, so the spinner is never empty;
        // isEmptyList later keeps the code from selecting a real index.
        if (groups.size() == 0) {
            isEmptyList = true;
            groupNames.add("Выберите группу");
        }

        final int paddingForDialog = DisplayUtils.dpToPx(5.0F, activity);
        // Position 0 is always treated as the placeholder: hidden in the open drop-down list and
        // shown as a grey hint in the closed spinner.
        final ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                boolean isVisible = (position != 0);
                View view;

                // Passing null instead of convertView makes the adapter inflate a fresh row, so
                // the zero-height placeholder view is never reused for a real entry.
                if (isVisible) {
                    view = super.getDropDownView(position, null, parent);
                    TextView tv = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    ViewUtils.applyFont(tv, activity);
                    tv.setPadding(paddingForDialog, paddingForDialog, tv.getPaddingRight(), paddingForDialog);
                    ViewUtils.setTextSizeScaled(tv, textSizeScaled);
                } else {
                    // A GONE, zero-height view keeps the placeholder out of the open list while
                    // adapter positions stay aligned with groups.
                    TextView hiddenView = new TextView(getContext());
                    view = hiddenView;
                    view.setVisibility(View.GONE);
                    hiddenView.setHeight(0);
                    view.setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                if (view == null) {
                    return convertView;
                }

                TextView tv = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(tv, activity);
                tv.setPadding(paddingForDialog, paddingForDialog, tv.getPaddingRight(), paddingForDialog);
                ViewUtils.setTextSizeScaled(tv, textSizeScaled);

                // Position 0 replaces its empty name with the hint text in translucent black, so
                // it reads as a prompt rather than a group; every other row is opaque black.
                boolean isInvisible = (position == 0);

                String color = (isInvisible) ? "#60000000" : "#000000";

                if (isInvisible) {
                    tv.setText("Выберите группу");
                }
                tv.setTextColor(Color.parseColor(color));

                return tv;
            }
        };

        final LinearLayout layChoose = (LinearLayout) root.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // The group chooser starts hidden because the remove-from-group action is checked by
        // default.
        layChoose.setVisibility(View.GONE);

        final RadioButton rbFromList = (RadioButton) root.findViewById(R.id.moveFromContactsDialogRbFromList);
        final RadioButton rbOther = (RadioButton) root.findViewById(R.id.moveFromContactsDialogRbOther);

        final RadioButton rbDeleteFromGroup = (RadioButton) root.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        rbDeleteFromGroup.setChecked(true);
        final RadioButton rbMoveInOtherGroup = (RadioButton) root.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        rbOther.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

        View.OnClickListener rbsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility follows only the remove action: whenever it is not checked, the
                // chooser is shown.
                final boolean checked = rbDeleteFromGroup != null && rbDeleteFromGroup.isChecked();
                layChoose.setVisibility((checked) ? View.GONE : View.VISIBLE);
            }
        };

        rbDeleteFromGroup.setOnClickListener(rbsClickListener);
        rbMoveInOtherGroup.setOnClickListener(rbsClickListener);

        final EditText groupNameEdit = (EditText) root.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        ViewUtils.applyFont(groupNameEdit, activity);
        ViewUtils.setTextSizeScaled(groupNameEdit, textSizeScaled);
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the name field switches to the typed-name choice and re-enables
                // editing; returning false lets the field handle the touch normally so it gains
                // focus and cursor.
                if (rbOther != null && !rbOther.isChecked()) rbOther.setChecked(true);
                setEditEnabled(groupNameEdit, true);
                return false;
            }
        });
        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditEnabled(groupNameEdit, true);
            }
        });

        // A one-element array lets the listeners below set a flag that the dismiss listener reads,
        // so OK or cancel suppress the extra -1 on dismiss.
        final boolean[] handled = new boolean[1];
        final View.OnClickListener cancelDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismissing so the dismiss listener does not report a second cancel.
                handled[0] = true;
                if (callback != null)
                    callback.onGroupChosen(-1, null, null);
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                BaseActivity.dismissSafely(dialog);
                dialog = null;
            }
        };

        ImageButton btnCancel = (ImageButton) root.findViewById(R.id.moveFromContactsDialogBtnCancel);
        btnCancel.setOnClickListener(cancelDialogListener);

        ImageButton imbCaptionClose = (ImageButton) root.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        imbCaptionClose.setOnClickListener(cancelDialogListener);

        LinearLayout spinnerLayout = (LinearLayout) root.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
        final Spinner groupSpinner = (Spinner) root.findViewById(R.id.moveFromContactsDialogGroupSpinner);

        groupSpinner.setAdapter(adapter);

        View.OnClickListener spinnerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupSpinner != null) {
                    // The wrapper layout and arrow image forward clicks to the spinner so it opens
                    // its drop-down; spinnerOpened only records that this happened.
                    groupSpinner.performClick();
                    spinnerOpened = true;
                }
            }
        };
        ImageView imgDropdown = (ImageView) root.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if (imgDropdown != null) imgDropdown.setOnClickListener(spinnerClickListener);
        if (spinnerLayout != null) spinnerLayout.setOnClickListener(spinnerClickListener);

        int selectedItemIndex = -1;
        // Preselection order: the parent's group if found; otherwise, when actionIcon is
        // non-negative and element is given, the element's own group, with its name remembered for
        // the text field; otherwise the 'Мои контакты' group. With no parent and actionIcon -1, a
        // 'Мои контакты' group at index 3 gives selectedItemIndex 3. An empty list makes
        // indexOfGroup return 0, which counts as found.
        boolean foundParent = (parent != null && (selectedItemIndex = indexOfGroup(parent)) >= 0);
        String groupNameAuto = null;
        if (!foundParent && actionIcon >= 0 && element != null) {
            groupNameAuto = element.getName();
            selectedItemIndex = indexOfGroup(element);
        }
        if (selectedItemIndex < 0 && groupNameAuto == null) {
            selectedItemIndex = indexOfGroupByName("Мои контакты");
            groupNameAuto = "Мои контакты";
        }
        // These selections happen before the listener is attached; the final selection is applied
        // again after the view heights are matched.
        int initialSelection = 0;
        if (!isEmptyList) {
            groupSpinner.setSelection(selectedItemIndex);
            initialSelection = 1;
        }
        groupSpinner.setSelection(initialSelection);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // the first event comes from setting up the spinner, not from the user
                if (!firstSelectionSkipped) {
                    firstSelectionSkipped = true;
                    return;
                }

                // A real selection by the user switches to the list choice, hides the keyboard and
                // disables the name field.
                if (i >= 0) {
                    if (rbFromList != null && !rbFromList.isChecked()) {
                        rbFromList.setChecked(true);
                    }

                    if (groupNameEdit != null) {
                        BaseActivity.hideKeyboard(activity, groupNameEdit);
                        setEditEnabled(groupNameEdit, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Index 0 is the placeholder, so only a positive index means a real group was preselected;
        // the radio change is posted so it runs after the current setup rather than during it.
        if (selectedItemIndex > 0) {
            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList != null)
                        rbFromList.setChecked(true);
                    if (groupSpinner != null)
                        groupSpinner.requestFocus();
                }
            });
        } else {
            // The remembered name is prefilled only if no shown group already has it, since OK
            // rejects names already in groupNames; otherwise the default name is used, so an
            // element named 'Работа' with no such group prefills 'Работа'.
            if (groupNameAuto != null && !groupNames.contains(groupNameAuto)) {
                groupNameEdit.setText(groupNameAuto);
            } else {
                groupNameEdit.setText("Мои контакты");
            }
            // Puts the cursor at the end of the prefilled text.
            groupNameEdit.setSelection(groupNameEdit.getText().length());
            rbOther.post(new Runnable() {
                @Override
                public void run() {
                    rbOther.setChecked(true);
                }
            });
        }

        ImageButton btnOk = (ImageButton) root.findViewById(R.id.moveFromContactsDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove takes precedence over move: code 0 is sent without looking at the
                // chooser.
                if (rbDeleteFromGroup.isChecked()) {
                    if (callback != null) {
                        callback.onGroupChosen(0, null, null);
                    }
                } else if (rbMoveInOtherGroup.isChecked()) {
                    Element.ElementTarget group = null;
                    String name = null;

                    if (rbFromList != null && rbFromList.isChecked()) {
                        int position = groupSpinner.getSelectedItemPosition();

                        // Position 0, the placeholder, yields no group, so a toast is shown and
                        // the handler returns, leaving the dialog open and handled unset.
                        Object gItem = (position > 0) ? groups.get(position) : null;
                        Element.ElementTarget targetGroup = (gItem instanceof Element.ElementTarget) ? (Element.ElementTarget) gItem : null;
                        group = (targetGroup != null) ? targetGroup : null;
                        if (group == null) {
                            Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (rbOther != null && rbOther.isChecked()) {
                        if (groupNameEdit != null) {
                            name = groupNameEdit.getText().toString();
                        }
                        // An empty typed name also returns early with the dialog still open.
                        if (StringUtils.isEmpty(name)) {
                            Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Only the typed-name path sets name, so only it can hit this check; a name
                    // equal to any shown group is rejected with the dialog left open.
                    if (name != null && groupNames.contains(name)) {
                        Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the list path sets group; a group that isMemberOf(actionIcon) reports
                    // as already containing the element is rejected.
                    if (group != null && group.isMemberOf(actionIcon)) {
                        Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Choosing the current parent again, by equality or by a typed name equal to
                    // its name, is reported as -1, the same code as cancel.
                    int code = 1;
                    if (parent != null) {
                        if (parent.equals(group) || parent.getName().equals(name)) {
                            code = -1;
                        }
                    }

                    if (callback != null) {
                        callback.onGroupChosen(code, group, name);
                    }
                }
                // Marked after the callback so the dismiss listener below sends nothing more.
                handled[0] = true;

                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                BaseActivity.dismissSafely(dialog);
                dialog = null;
            }
        });

        // Runs for every dismissal, including those started by OK and cancel; handled decides
        // whether a -1 is still owed to the callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null && !handled[0])
                    callback.onGroupChosen(-1, null, null);
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                // The static field may already hold a newer dialog from a later show call, because
                // Android delivers dismiss callbacks asynchronously, so only this dialog's own
                // reference is cleared.
                if (dialog == dialogInterface) dialog = null;
            }
        });

        // Heights are matched before show so the first layout already uses them.
        matchViewHeights(spinnerLayout, groupNameEdit, rbFromList, rbOther);

        if (!isEmptyList) {
            // Reapplied now that the listener is attached; with an empty list the hint entry at 0
            // stays selected.
            groupSpinner.setSelection(selectedItemIndex);
        }

        dialog.show();
    }
}
