/*
 * Shows a single confirmation dialog for joining or leaving a named entity and reports the user's
 * subscription choice through a callback. The dialog lives in one static field, so each show call
 * first closes the previous one, and dismissDialog both closes and forgets it.
 * showJoinActionDialog inflates the layout, skins its four sections with nine-patch backgrounds,
 * sets the title from isEntry and decides whether the subscription checkbox is visible. Only the
 * OK button reaches the callback; cancel and the caption close button just dismiss.
 */
package app.animation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import element.AppSettings;
import util.StringUtils;

public class EntityJoinDialog {
    /**
     * Shared by every call, so at most one join dialog is tracked at a time; it is set while
     * building and cleared by dismissDialog.
     */
    private static Dialog dialog;
    /**
     * Scale factor recomputed on each show from the app text-scale setting and applied to the name
     * caption and the checkbox text.
     */
    private static float textSize;

    /**
     * Receives the checkbox state when the user confirms with OK; it is not called on cancel or
     * close.
     */
    public interface JoinActionCallback {
        void onResult(boolean isSubscribed);
    }

    /**
     * Clearing the field after dismissing keeps the next show call from dismissing an already
     * closed dialog again.
     */
    public static void dismissDialog() {
        BaseActivity.dismissSafely(dialog);
        dialog = null;
    }

    public static void showJoinActionDialog(final androidx.appcompat.app.AppCompatActivity activity, final String name, boolean isEntry, boolean canChangeSubscription, final JoinActionCallback callback) {
        try {
            // Closing the old dialog first keeps the static field pointing only at the one about
            // to be built.
            dismissDialog();
            // A missing activity or empty name stops before anything is inflated, after logging a
            // warning, and the callback is not called.
            if (activity == null || StringUtils.isEmpty(name)) {
                Logger.warn("BEJOINACTION", "showAcmeEntityJoinActionDialog no context or bad user");
                return;
            }

            RelativeLayout root = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);
            dialog = DialogFactory.create(activity, root);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The setting is truncated to an int before conversion, so a fractional scale such as
            // 1.5 is passed as 1.
            textSize = ViewUtils.getScaleFactor((int) AppSettings.getTextScale());

            LinearLayout topPart = (LinearLayout) root.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            BackgroundUtils.setBackground(topPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
            int temPadding = ViewUtils.dpToPx(15.0F, activity);

            View vTitlePart = root.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            BackgroundUtils.setBackground(vTitlePart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
            vTitlePart.setPadding(0, 0, 0, temPadding);

            int padding = ViewUtils.dpToPx(10.0F, activity);
            View middlePart = root.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            BackgroundUtils.setBackground(middlePart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
            middlePart.setPadding(padding, 0, padding, 0);

            LinearLayout bottomPart = (LinearLayout) root.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            BackgroundUtils.setBackground(bottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

            final TextView captionText = (TextView) root.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.applyFont(captionText, activity);
            captionText.setSingleLine(true);
            captionText.setEllipsize(TextUtils.TruncateAt.END);
            String title = (isEntry) ? "Вступить" : "Покинуть";
            captionText.setText(title);

            final TextView typeCaptionText = (TextView) root.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            ViewUtils.applyTextScale(typeCaptionText, textSize);
            typeCaptionText.setText(name);

            LinearLayout layoutSubscription = (LinearLayout) root.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            // The row is visible only when isEntry and canChangeSubscription differ: joining with
            // canChangeSubscription false or leaving with it true shows it, while the other two
            // combinations hide it.
            boolean showSubscription = (isEntry && !canChangeSubscription) || (!isEntry && canChangeSubscription);
            layoutSubscription.setVisibility(showSubscription ? View.VISIBLE : View.GONE);
            final CheckBox checkBox = (CheckBox) root.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            ViewUtils.applyFont(checkBox, activity);
            ViewUtils.applyTextScale(checkBox, textSize);
            String checkTitle = (isEntry) ? "Подписаться на канал" : "Оставить подписку на канал";
            checkBox.setText(checkTitle);
            // The initial state is canChangeSubscription even when the row is hidden, so a hidden
            // checkbox still reports that value on OK; joining with canChangeSubscription true
            // hides the row and OK yields true.
            checkBox.setChecked(canChangeSubscription);

            ImageButton btnOk = (ImageButton) root.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        // canChangeSubscription is used only as a fallback when the checkbox view
                        // was not found in the layout.
                        boolean isSubscribed = canChangeSubscription;
                        if (checkBox != null) {
                            isSubscribed = checkBox.isChecked();
                        }
                        callback.onResult(isSubscribed);
                    }
                    // Dismissal happens after the callback has run, and also when no callback was
                    // supplied.
                    dismissDialog();
                }
            });

            // Shared by the Cancel button and the caption close button; neither reports anything
            // to the callback.
            View.OnClickListener cancelDialogListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            };

            ImageButton btnCancel = (ImageButton) root.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            btnCancel.setOnClickListener(cancelDialogListener);

            ImageButton imbCaptionClose = (ImageButton) root.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            imbCaptionClose.setOnClickListener(cancelDialogListener);

            Window window = dialog.getWindow();
            // A transparent window background leaves the nine-patch section backgrounds to define
            // the visible shape, and MATCH_PARENT width stretches the dialog across the screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            dialog.show();
        } catch (Exception e) {
            Logger.logException(e);
            Logger.warn("BEJOINACTION", "showAcmeEntityJoinActionDialog exception");
        }
    }
}
