/*
 * Builds three variants of one popup from create_folder_popup_dialog_layout: a name prompt checked
 * against taken names, folder creation under a parent element through FavoriteStore.createFolder,
 * and a rename prompt judged by a caller's validator. Each show method first dismisses whatever
 * the static currentDialog holds, then inflates the layout and skins its four strips with
 * nine-patch backgrounds. OK and Cancel go through one click listener that tells them apart by an
 * "ok" tag. A show listener asks for the keyboard after 300 ms, and a dismiss listener notifies
 * the activity.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import model.Element;
import app.favorites.FavoriteStore;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import util.StringUtils;

public class FolderDialogs {

    /**
     * The one dialog tracked across all three show methods and their listeners. Button paths null
     * it right after dismissing, so a later dismissDialog passes null rather than a closed dialog.
     */
    private static Dialog currentDialog = null;

    /**
     * Closes the tracked dialog and forgets it. Every show method calls this first, so opening any
     * folder dialog replaces one that is already open.
     */
    public static void dismissDialog() {
        BaseActivity.dismissSafely(currentDialog);
        currentDialog = null;
    }

    /**
     * Receives the entered name exactly as typed, not lower-cased.
     */
    public interface NameCallback {
        void accept(String name);
    }

    /**
     * Prompts for a name and hands it to callback only if it is non-empty and, once lower-cased,
     * absent from existingNames; a null set skips the duplicate check. The set needs lower-case
     * entries to match: typing "Docs" looks up "docs", so a set holding only "Docs" lets it
     * through. onDismiss runs on every dismissal, including Cancel, an outside tap, or replacement
     * by a later dialog.
     */
    public static void showFolderNameDialog(final BaseActivity activity,
                                            final Set<String> existingNames,
                                            final NameCallback callback,
                                            final Runnable onDismiss) {
        // Runs before the null check, so even a call with no activity closes the previous dialog.
        dismissDialog();

        // Returns with no dialog; neither callback nor onDismiss runs.
        if (activity == null) return;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View content = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);

        currentDialog = DialogFactory.create(activity, content);
        // Touching outside closes the dialog like Cancel does, firing the dismiss listener but not
        // the callback.
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout1 = (LinearLayout) content.findViewById(R.id.folderPopupDialogTopLay);
        BackgroundUtils.setBackground(layout1, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        // Converted from dp so the caption strip's bottom gap scales with screen density; only the
        // bottom side is padded.
        int captionPadding = ViewUtils.dpToPx(15f, activity);
        LinearLayout layout2 = (LinearLayout) content.findViewById(R.id.folderPopupDialogCaptionLay);
        BackgroundUtils.setBackground(layout2, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        layout2.setPadding(0, 0, 0, captionPadding);

        View captionText = content.findViewById(R.id.folderPopupDialogCaptionText);
        ViewUtils.applyStyle(captionText);

        int middlePadding = ViewUtils.dpToPx(10f, activity);
        LinearLayout layout3 = (LinearLayout) content.findViewById(R.id.folderPopupDialogMiddleLay);
        BackgroundUtils.setBackground(layout3, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        // The middle strip is padded 10 dp on the left and right only.
        layout3.setPadding(middlePadding, 0, middlePadding, 0);

        LinearLayout layout4 = (LinearLayout) content.findViewById(R.id.folderPopupDialogBottomLay);
        BackgroundUtils.setBackground(layout4, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        // Поле ввода имени папки
        final EditText editText = (EditText) content.findViewById(R.id.createFolderNameText);
        editText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyStyle(editText);

        // Кнопки
        final ImageView btnOk = (ImageView) content.findViewById(R.id.createFolderBtnOk);
        // The tag is the only thing that tells OK from Cancel in the shared listener. Cancel has
        // no tag, so getTag returns null and it takes the close path.
        btnOk.setTag("ok");
        final ImageView btnCancel = (ImageView) content.findViewById(R.id.createFolderBtnCancel);

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null) return;
                // The cast assumes any tag set on these buttons is a String.
                String tag = (String) v.getTag();
                boolean isOk = tag != null && tag.equals("ok");

                if (isOk) {
                    String name = editText.getText().toString();
                    // Returning here skips hide and dismiss, so an empty or taken name leaves the
                    // dialog open with the text still in place.
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (existingNames != null) {
                        // toLowerCase uses the default locale, so the lookup key for the same
                        // input can differ between device locales.
                        String lowerName = name.toLowerCase();
                        if (existingNames.contains(lowerName)) {
                            Toast.makeText(activity, "Это имя уже занято", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Here the callback runs while the dialog is still open and currentDialog
                    // still points at it; the dialog is closed just below.
                    if (callback != null) {
                        callback.accept(name);
                    }
                }

                BaseActivity.hideKeyboard(activity, editText);
                BaseActivity.dismissSafely(currentDialog);
                currentDialog = null;
            }
        };

        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // The keyboard is requested only after the dialog is shown; see NameDialogShowListener.
        currentDialog.setOnShowListener(new NameDialogShowListener(editText, activity));

        // Fires on every dismissal, whether from the buttons, an outside tap or dismissDialog in a
        // later show call, so onDismiss also runs when a newer dialog replaces this one.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                if (onDismiss != null) {
                    onDismiss.run();
                }
            }
        });

        // A fully transparent window background, so only the layout's nine-patch strips are
        // visible around the content.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Shown only after every listener is attached, so the show listener fires for this
        // display.
        currentDialog.show();
    }

    /**
     * Prompts for a folder name and, on OK with a non-empty name, calls
     * FavoriteStore.createFolder(name, parentElement); there is no duplicate check here.
     * onComplete runs on any dismissal, so it also fires after Cancel or the close button, not
     * only after creation.
     */
    public static void showCreateFolderDialog(final BaseActivity activity,
                                              final Element parentElement,
                                              final Runnable onComplete) {
        dismissDialog();

        // dismissDialog has already run, so a null argument still closes the earlier dialog before
        // returning.
        if (activity == null || parentElement == null) return;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View content = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);

        currentDialog = DialogFactory.create(activity, content);
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout1 = (LinearLayout) content.findViewById(R.id.folderPopupDialogTopLay);
        BackgroundUtils.setBackground(layout1, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        int captionPadding = ViewUtils.dpToPx(15f, activity);
        LinearLayout layout2 = (LinearLayout) content.findViewById(R.id.folderPopupDialogCaptionLay);
        BackgroundUtils.setBackground(layout2, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        layout2.setPadding(0, 0, 0, captionPadding);

        View captionText = content.findViewById(R.id.folderPopupDialogCaptionText);
        ViewUtils.applyStyle(captionText);

        int middlePadding = ViewUtils.dpToPx(10f, activity);
        LinearLayout layout3 = (LinearLayout) content.findViewById(R.id.folderPopupDialogMiddleLay);
        BackgroundUtils.setBackground(layout3, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        layout3.setPadding(middlePadding, 0, middlePadding, 0);

        LinearLayout layout4 = (LinearLayout) content.findViewById(R.id.folderPopupDialogBottomLay);
        BackgroundUtils.setBackground(layout4, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        // Поле ввода имени папки
        final EditText editText = (EditText) content.findViewById(R.id.createFolderNameText);
        editText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyStyle(editText);

        // Кнопки
        final ImageView btnOk = (ImageView) content.findViewById(R.id.createFolderBtnOk);
        btnOk.setTag("ok");
        final ImageView btnCancel = (ImageView) content.findViewById(R.id.createFolderBtnCancel);
        // The caption's close button has no tag either, so it acts like Cancel.
        final ImageButton btnClose = (ImageButton) content.findViewById(R.id.folderPopupDialogCaptionBtnClose);

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null) return;
                String tag = (String) v.getTag();
                boolean isOk = tag != null && tag.equals("ok");

                if (isOk) {
                    String name = editText.getText().toString();
                    if (StringUtils.isEmpty(name)) {
                        Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The name goes to FavoriteStore exactly as typed, and the dialog then closes
                    // below.
                    FavoriteStore.createFolder(name, parentElement);
                }

                BaseActivity.hideKeyboard(activity, editText);
                BaseActivity.dismissSafely(currentDialog);
                currentDialog = null;
            }
        };

        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        btnClose.setOnClickListener(clickListener);

        currentDialog.setOnShowListener(new CreateFolderShowListener(editText, activity));

        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });

        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        currentDialog.show();
    }

    public interface NameValidator {
        boolean validate(String name);
    }

    /**
     * Prompts with a caller-given title and the field pre-filled with currentName. A null
     * validator leaves OK inert, a rejection shows no message here, and callback gets the name
     * only after the dialog is closed. There is no completion hook; the dismiss listener only
     * notifies the activity and clears the reference.
     */
    public static void showEditFolderDialog(final BaseActivity activity,
                                            final String title,
                                            final String currentName,
                                            final NameValidator validator,
                                            final NameCallback callback) {
        dismissDialog();

        if (activity == null) return;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View content = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);

        currentDialog = DialogFactory.create(activity, content);
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout1 = (LinearLayout) content.findViewById(R.id.folderPopupDialogTopLay);
        BackgroundUtils.setBackground(layout1, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        int captionPadding = ViewUtils.dpToPx(15f, activity);
        LinearLayout layout2 = (LinearLayout) content.findViewById(R.id.folderPopupDialogCaptionLay);
        BackgroundUtils.setBackground(layout2, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        layout2.setPadding(0, 0, 0, captionPadding);

        TextView captionText = (TextView) content.findViewById(R.id.folderPopupDialogCaptionText);
        ViewUtils.applyStyle(captionText);
        // This variant alone sets the caption text; the other two keep the layout's caption.
        captionText.setText(title);

        int middlePadding = ViewUtils.dpToPx(10f, activity);
        LinearLayout layout3 = (LinearLayout) content.findViewById(R.id.folderPopupDialogMiddleLay);
        BackgroundUtils.setBackground(layout3, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        layout3.setPadding(middlePadding, 0, middlePadding, 0);

        LinearLayout layout4 = (LinearLayout) content.findViewById(R.id.folderPopupDialogBottomLay);
        BackgroundUtils.setBackground(layout4, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        // Поле ввода имени папки
        final EditText editText = (EditText) content.findViewById(R.id.createFolderNameText);
        editText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyStyle(editText);
        editText.setText(currentName);

        // Кнопки
        final ImageView btnOk = (ImageView) content.findViewById(R.id.createFolderBtnOk);
        btnOk.setTag("ok");
        final ImageView btnCancel = (ImageView) content.findViewById(R.id.createFolderBtnCancel);

        // OK closes the dialog only with a name the validator accepts; Cancel just closes it.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null) return;
                String tag = (String) v.getTag();
                boolean isOk = tag != null && tag.equals("ok");

                if (isOk) {
                    String name = editText.getText().toString();
                    // When the name is rejected nothing happens, so the dialog stays open with the
                    // typed text.
                    if (validator != null && validator.validate(name)) {
                        BaseActivity.hideKeyboard(activity, editText);
                        BaseActivity.dismissSafely(currentDialog);
                        currentDialog = null;

                        // The callback runs after currentDialog is cleared, so a dialog it opens
                        // is not closed by the lines above.
                        if (callback != null) {
                            callback.accept(name);
                        }
                    }
                } else {
                    BaseActivity.hideKeyboard(activity, editText);
                    BaseActivity.dismissSafely(currentDialog);
                    currentDialog = null;
                }
            }
        };

        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        currentDialog.setOnShowListener(new EditFolderShowListener(editText, activity));

        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.onDialogDismissed();
                // The dismiss listener can run after a newer dialog has taken currentDialog;
                // comparing identity keeps it from clearing that newer reference.
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
            }
        });

        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        currentDialog.show();
    }
}
