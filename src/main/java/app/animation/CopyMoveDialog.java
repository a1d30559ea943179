/*
 * Shows one confirmation dialog with three choices and reports the user's pick through
 * OptionListener. show inflates the layout, gives its panels nine-patch backgrounds and tints a
 * mutated copy of each button background. It then wires the buttons so each one reports a code (0,
 * 1 or -1) and then closes the dialog. The static dialog field is the shared state: show first
 * dismisses whatever it holds, the click handlers and the dismiss listener clear it, and dismiss
 * lets callers close it from outside. Calling show again simply replaces the dialog on screen.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class CopyMoveDialog {

    /**
     * The dialog currently shown, or null. show, dismiss and every listener built by show share
     * it, and the listeners read it when they run, not when they were created.
     */
    private static Dialog dialog = null;

    /**
     * Builds and shows the dialog for the given activity, with modeCaption in the caption and
     * infoText in the body. The previous dialog is closed before the null check, so a null
     * activity leaves no dialog on screen.
     */
    public static void show(final BaseActivity activity, String modeCaption, String infoText, final OptionListener optionListener) {
        CopyMoveDialog.dismiss();
        if (activity == null)
            return;
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View content = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, content);
        // A touch outside closes the dialog through the dismiss listener below, so the option
        // listener is not called in that case.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout contentTopLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        BackgroundUtils.setBackground(contentTopLay, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        //Caption layout
        int captionLayPadding = ViewUtils.dpToPx(15, activity);
        LinearLayout captionLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        BackgroundUtils.setBackground(captionLay,(NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLay.setPadding(0, 0, 0, captionLayPadding);

        TextView captionText = (TextView) content.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        captionText.setText(modeCaption);
        ViewUtils.applyTypeface(captionText, activity);

        TextView infoTextView = (TextView) content.findViewById(R.id.copyMoveConfirmationInfoText);
        infoTextView.setText(infoText);
        ViewUtils.applyTypeface(infoTextView, activity);

        int middlePadding = ViewUtils.dpToPx(10, activity);
        LinearLayout contentMiddleLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationMiddleLay);
        BackgroundUtils.setBackground(contentMiddleLay, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        contentMiddleLay.setPadding(middlePadding, 0, middlePadding, 0);

        LinearLayout contentBottomLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        BackgroundUtils.setBackground(contentBottomLay, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        //Buttons
        int doAnywayImgHVertPadding =  ViewUtils.dpToPx(11.5f,activity);
        LinearLayout doAnywayLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // The background is copied from its constant state and mutated, so the color set next
        // changes only this view and not other drawables loaded from the same resource. The cast
        // requires a GradientDrawable (shape) background in the layout; any other type throws
        // ClassCastException.
        Drawable background = doAnywayLay.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) background).setColor(Color.parseColor("#FC0000"));
        BackgroundUtils.setBackground(doAnywayLay, background);
        doAnywayLay.setPadding(0, doAnywayImgHVertPadding, 0, doAnywayImgHVertPadding);

        TextView doAnywayText = (TextView) content.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.applyTypeface(doAnywayText, activity);

        // Both the row layout and its text get this listener, so a tap on either reports option 0.
        // The callback runs before the dialog is closed and the field is cleared.
        View.OnClickListener doAnywayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null)
                    optionListener.onOptionSelected(0);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        doAnywayLay.setOnClickListener(doAnywayClickListener);
        doAnywayText.setOnClickListener(doAnywayClickListener);

        LinearLayout changeNameLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        background = changeNameLay.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) background).setColor(Color.parseColor("#00B955"));
        BackgroundUtils.setBackground(changeNameLay, background);
        changeNameLay.setPadding(0, doAnywayImgHVertPadding, 0, doAnywayImgHVertPadding);

        TextView changeNameText = (TextView) content.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.applyTypeface(changeNameText, activity);

        // Option 1 is reported the same way as option 0 above.
        View.OnClickListener changeNameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null)
                    optionListener.onOptionSelected(1);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        changeNameLay.setOnClickListener(changeNameClickListener);
        changeNameText.setOnClickListener(changeNameClickListener);

        LinearLayout cancellImgLay = (LinearLayout) content.findViewById(R.id.copyMoveConfirmationCancelLayout);
        background = cancellImgLay.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) background).setColor(Color.parseColor("#A9A9A9"));
        BackgroundUtils.setBackground(cancellImgLay, background);
        cancellImgLay.setPadding(0, doAnywayImgHVertPadding, 0, doAnywayImgHVertPadding);

        TextView cancelText = (TextView) content.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.applyTypeface(cancelText, activity);

        // Cancel reports -1. The caption close button below shares this listener, so both give the
        // same result.
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionListener != null)
                    optionListener.onOptionSelected(-1);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        cancellImgLay.setOnClickListener(cancelClickListener);
        cancelText.setOnClickListener(cancelClickListener);

        ImageButton captionBtnClose = (ImageButton) content.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        captionBtnClose.setOnClickListener(cancelClickListener);

        // Handles closes that bypass the buttons, such as a touch outside. The identity check
        // ignores the dismissal of a dialog that show has already replaced, so a late callback
        // from an old dialog cannot clear the field that holds the new one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (CopyMoveDialog.dialog != dialog)
                    return;
                BaseActivity.dismissDialog(CopyMoveDialog.dialog);
                CopyMoveDialog.dialog = null;
            }
        });

        // A transparent window background lets the nine-patch panels set the visible shape instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Closes the dialog held in the field through BaseActivity.dismissDialog without notifying the
     * option listener, and clears the field so a later show starts fresh.
     */
    public static void dismiss() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    /**
     * Receives 0 or 1 for the two action rows and -1 for cancel or the close button.
     */
    public interface OptionListener {
        void onOptionSelected(int option);
    }
}
