/*
 * Builds a rename dialog for a contact group in code, prefills it with the group's shown name, and
 * shows it. The OK click trims and checks the name and the activity's group-edit right, then
 * passes the name and a main-looper Handler to ElementOps.renameGroup and closes the dialog at
 * once. The Handler gets the server's ResultMessage later: a nonzero status becomes a toast, zero
 * runs done.
 */
package helpers;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.animation.DialogFactory;
import app.animation.ViewUtils;
import core.ResultMessage;
import model.Element;
import model.ElementOps;
import ru.talvovan.app_288000025840.BaseActivity;

/** The contact groups' dialogs: renaming a group. */
public class ContactGroupDialogs {
    /**
     * Asks for the group's new name and sends it (model.ElementOps.renameGroup); a refused rename
     * is shown as a toast; done runs after the server accepted it.
     */
    public static Dialog showRenameDialog(final BaseActivity activity, final Element group, final Runnable done) {
        // Returns null without building anything when there is no group or the activity is not
        // alive, so callers must allow for a null dialog.
        if (group == null || !BaseActivity.isAlive(activity))
            return null;
        int pad = ViewUtils.dpToPx(16, activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(0xFFFFFFFF);
        TextView caption = new TextView(activity);
        caption.setText("Название группы контактов");
        caption.setTextColor(0xFF1A1A1A);
        content.addView(caption);
        final EditText edit = new EditText(activity);
        edit.setId(ru.talvovan.app_288000025840.R.id.contactGroupRenameEdit);
        edit.setSingleLine(true);
        edit.setText(group.getName());
        content.addView(edit);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button ok = new Button(activity);
        ok.setId(ru.talvovan.app_288000025840.R.id.contactGroupRenameOk);
        ok.setText("Переименовать");
        Button cancel = new Button(activity);
        cancel.setText("Отмена");
        buttons.addView(ok);
        buttons.addView(cancel);
        content.addView(buttons);
        final Dialog dialog = DialogFactory.create(activity, content);
        // The Handler is bound to the main looper, so the toast and done run on the UI thread; it
        // outlives the dialog, which is already dismissed when the answer comes.
        final Handler answer = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A message whose obj is not a ResultMessage is left unhandled (false is
                // returned).
                ResultMessage rm = msg.obj instanceof ResultMessage ? (ResultMessage) msg.obj : null;
                if (rm == null)
                    return false;
                if (rm.status != 0) {
                    // Checked again because the activity may have finished while the rename was
                    // under way.
                    if (BaseActivity.isAlive(activity))
                        Toast.makeText(activity, "Группа не переименована: " + rm.getErrorText(), Toast.LENGTH_SHORT).show();
                } else if (done != null) {
                    done.run();
                }
                return true;
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty; the hint toast shows and the
                // dialog stays open.
                String name = edit.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(activity, "Введите название группы", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without the right to edit groups the click does nothing and the dialog stays
                // open.
                if (!BaseActivity.canEditGroups(activity))
                    return;
                ElementOps.renameGroup(group, name, answer);
                // Closed right after sending; success or failure shows only through the Handler.
                BaseActivity.dismissSafely(dialog);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.dismissSafely(dialog);
            }
        });
        dialog.show();
        return dialog;
    }
}
