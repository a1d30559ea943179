/*
 * Shows a dialog asking for a login and password and reports through CredentialsCallback. The
 * result is 0 with both texts when OK is pressed and neither is empty, and 1 with nulls for
 * Cancel, Back or a tap outside. The static currentDialog holds the dialog on screen, and each new
 * call dismisses the previous one first. OK and Cancel share one click listener, told apart by the
 * view tag. The answered flag lets the dismiss listeners reply only when no button did.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;
import util.StringUtils;

public class WebDavCredentialsDialog {

  /**
   * Shared by all calls; the dialog now shown, or null.
   */
  private static Dialog currentDialog = null;

  public interface CredentialsCallback {
    public void onResult(int result, String login, String password);
  }

  public static void dismissDialog() {
    BaseActivity.dismissDialog(currentDialog);
    currentDialog = null;
  }

  public static void showCredentialsDialog(final BaseActivity activity, final CredentialsCallback callback) {
    dismissDialog();
    // With a null activity the previous prompt is still closed, but nothing new is shown and the
    // callback is not called.
    if (activity == null) return;

    final LayoutInflater inflater = BaseActivity.inflaterFor(activity);

    final View view = inflater.inflate(R.layout.webdav_enter_credentials_dialog_layout, null);
    Dialog dialog = DialogFactory.createDialog(activity, view);
    currentDialog = dialog;
    // A tap outside cancels the dialog, which ends in the dismiss listeners and a result of 1.
    dialog.setCanceledOnTouchOutside(true);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout topLay = (LinearLayout)view.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
    BackgroundUtils.setBackground(topLay, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));
    int offs = ViewUtils.dpToPx(15, activity);
    LinearLayout t = (LinearLayout) view.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
    BackgroundUtils.setBackground(t, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
    t.setPadding(0, 0, 0, offs);
    TextView tt = (TextView)view.findViewById(R.id.webdavEnterCredentialsDialogCaptionText);
    ViewUtils.applyStyle(tt);
    EditText loginText = (EditText)view.findViewById(R.id.webdavEnterCredentialsLoginText);
    loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);
    ViewUtils.applyStyle(loginText);
    EditText passwordText = (EditText)view.findViewById(R.id.webdavEnterCredentialsPasswordText);
    passwordText.setBackgroundResource(android.R.drawable.editbox_background_normal);
    ViewUtils.applyStyle(passwordText);

    int padding = ViewUtils.dpToPx(10, activity);
    LinearLayout m = (LinearLayout) view.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
    BackgroundUtils.setBackground(m, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
    m.setPadding(padding, 0, padding, 0);
    LinearLayout bottomLay = (LinearLayout)view.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
    BackgroundUtils.setBackground(bottomLay, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

    ImageView okBtn = (ImageView)view.findViewById(R.id.webdavEnterCredentialsBtnOk);
    // Only the OK button carries this tag; the shared click listener reads it to tell OK from
    // Cancel.
    okBtn.setTag("ok");
    ImageView cancelBtn = (ImageView)view.findViewById(R.id.webdavEnterCredentialsBtnCancel);

    final EditText loginText_ = loginText;
    final EditText passwordText_ = passwordText;
    final BaseActivity activity_ = activity;
    final CredentialsCallback callback_ = callback;
    // Set once a button answered, so that closing the dialog afterwards answers no second time.
    final boolean[] answered = {false};

    View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View arg) {
        if (arg == null) return;
        // Defaults to Cancel; only the OK branch sets 0.
        int res = 1;
        String login = null;
        String password = null;
        String tag = (String)arg.getTag();
        if (tag != null && tag.equals("ok")) {
          login = loginText_.getText().toString();
          // An empty login or password shows a short toast and returns early, so the dialog stays
          // open and no result is sent.
          if(StringUtils.isEmpty(login)){
            Toast.makeText(activity_, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();
            return;
          }
          password = passwordText_.getText().toString();
          if(StringUtils.isEmpty(password)){
            Toast.makeText(activity_, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
            return;
          }
          res = 0;
        }
        // Set before the callback and the dismissal, so the dismiss listener sees that a button
        // already answered and sends no second result.
        answered[0] = true;
        if(callback_ != null){
          callback_.onResult(res, login, password);
        }

        BaseActivity.hideKeyboard(activity_, loginText_);
        BaseActivity.hideKeyboard(activity_, passwordText_);

        // Dismisses this dialog itself rather than currentDialog, which a new prompt shown from
        // the callback may already have replaced.
        BaseActivity.dismissDialog(dialog);
        if (currentDialog == dialog)
          currentDialog = null;
      }
    };

    okBtn.setOnClickListener(clickListener);
    cancelBtn.setOnClickListener(clickListener);

    DialogInterface.OnShowListener ot = new CredentialsShowListener(loginText_, activity_);
    dialog.setOnShowListener(ot);
    // This listener runs through the one set below (a dialog holds a single dismiss listener);
    // it answers Cancel when no button answered (Back, a tap outside).
    DialogInterface.OnDismissListener dm = new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether or not a button answered.
        activity_.onDialogDismissed();
        if(callback_ != null && !answered[0]) callback_.onResult(1, null, null);
      }
    };
    dialog.setOnDismissListener(dm);

    // This is the dismiss listener that takes effect; it clears currentDialog while that is still
    // this dialog (a retry may have shown a new prompt meanwhile), then hands on to the one above.
    DialogInterface.OnDismissListener edm = new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (currentDialog == dialog)
          currentDialog = null;
        dm.onDismiss(dialog);
      }
    };
    dialog.setOnDismissListener(edm);

    // Transparent window background (ARGB 0), so only the nine-patch parts are visible.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    dialog.show();
  }

}
