/*
 * Shows a modal code-entry dialog and hands the typed text to a PasswordVerifier on OK. It reports
 * the outcome to a PasswordResultListener: 0 when the verifier returns 2, and 1 on Cancel or any
 * other closing. The static currentDialog tracks the one dialog on screen; each call first
 * dismisses the previous one, and the OK, Cancel and dismiss handlers clear it. Success and Cancel
 * remove the dismiss listener before dismissing, so each path reports only its own result.
 * Verifier results 0 and 1 keep the dialog open, and 1 also shows an error line.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.element.AppStrings;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.R;

public class CheckPasswordDialog {

  /**
   * Shared by all calls; it points to the dialog now shown, or is null.
   */
  private static Dialog currentDialog = null;
  /**
   * Set from AppStrings on each show and used for the caption; a scaled value of it sizes the
   * error and edit text.
   */
  private static float textSize;
	
	public interface PasswordVerifier{
		public int verify(String pass);
	}
	
	public interface PasswordResultListener{
		public void onResult(int res);
	}
	
	public static void showCheckPasswordDialog(final BaseActivity activity, final PasswordVerifier verifier, final PasswordResultListener listener){
    BaseActivity.dismissDialog(currentDialog);
    currentDialog = null;

    final LayoutInflater inflater = BaseActivity.inflaterFor(activity);
    final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.check_pwd_dialog_layout, null);
    final Dialog dialog = DialogFactory.createDialog(activity, view);
    currentDialog = dialog;
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A transparent window background (ARGB 0), so only the nine-patch parts of the layout are
    // drawn.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

    textSize = AppStrings.getTextSize();
    LinearLayout ll = (LinearLayout)view.findViewById(R.id.checkPwdDialogTopPart);
    BackgroundUtils.setBackground(ll, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
    int offs = ViewUtils.dpToPx(15, activity);

    LinearLayout llt = (LinearLayout)view.findViewById(R.id.checkPwdDialogCaptionLayout);
    BackgroundUtils.setBackground(llt, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
    llt.setPadding(0, 0, 0, offs);

    int padding = ViewUtils.dpToPx(10, activity);
    LinearLayout llm = (LinearLayout) view.findViewById(R.id.checkPwdDialogMiddlePart);
    BackgroundUtils.setBackground(llm, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
    llm.setPadding(padding, 0, padding, 0);

    ll = (LinearLayout)view.findViewById(R.id.checkPwdDialogBottomPart);
    BackgroundUtils.setBackground(ll, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

    TextView caption = (TextView)view.findViewById(R.id.checkPwdDialogCaptionText);
    ViewUtils.applyTypeface(caption, activity);
    ViewUtils.setTextSize(caption, textSize);
    caption.setText("Проверка");

    TextView msg = (TextView)view.findViewById(R.id.checkPwdDialogActionText);
    ViewUtils.applyStyle(msg);

	  // The cast truncates, so a textSize of 16.7 is passed as 16.
	  int fontSize = ViewUtils.getScaledSize((int)textSize);
	  
	  final LinearLayout error = (LinearLayout)view.findViewById(R.id.checkPwdDialogErrorLayout);
	  final TextView errorText = (TextView)view.findViewById(R.id.checkPwdDialogErrorCaption);
    ViewUtils.applyTypeface(errorText, activity);
    ViewUtils.setTextSize(errorText, fontSize);
	  errorText.setText("Введите код");
	  // The error line starts hidden and is shown only when the verifier returns 1.
	  error.setVisibility(View.GONE);
	  
    final EditText pwdEdit = (EditText)view.findViewById(R.id.checkPwdDialogPwdEdit);
    ViewUtils.applyTypeface(pwdEdit, activity);
    ViewUtils.setTextSize(pwdEdit, fontSize);
	  pwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable s) {				
				// Any edit hides the error line again; the empty string is passed rather than null
				// because showErrorMessage ignores a null message.
				showErrorMessage(false, error, errorText, "");
			}
		});
	  
	  ((ImageButton)view.findViewById(R.id.checkPwdDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  // Without a verifier the OK button does nothing and the dialog stays open.
			  if(verifier == null) return;
				int res = 0;
				
				String pwd = null;
				// If reading the text throws, the verifier receives null.
				try{ pwd = pwdEdit.getText().toString(); }	catch(Exception ex) {}
				// Any return value other than 0, 1 or 2 leaves res at 0 and the error line
				// unchanged, so the dialog stays open.
				switch(verifier.verify(pwd)){
				case 0:
					showErrorMessage(false, error, errorText, "");
					break;
				case 1:  //incorrect password
					showErrorMessage(true, error, errorText, "Неправильный код");
					break;
				case 2:  //closes the dialog
					showErrorMessage(false, error, errorText, "");
					res = 1;
					break;
				}
				
				if(res == 1) {
				  // Success reports 0 before dismissing; the dismiss listener is removed first so it
				  // does not also report 1.
				  if(listener != null) listener.onResult(0);
				  dialog.setOnDismissListener(null);

          BaseActivity.hideKeyboard(activity, pwdEdit);
					BaseActivity.dismissDialog(currentDialog);
					currentDialog = null;
				}
			}
		});
	  
	  ((ImageButton)view.findViewById(R.id.checkPwdDialogBtnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showErrorMessage(false, error, errorText, "");
				// Cancel reports 1 here; the dismiss listener is removed so it does not report it again.
				if(listener != null) listener.onResult(1);
				dialog.setOnDismissListener(null);

        BaseActivity.hideKeyboard(activity, pwdEdit);
				BaseActivity.dismissDialog(currentDialog);
				currentDialog = null;
			}
		});

    final PasswordResultListener listener_ = listener;
    final BaseActivity activity_ = activity;
    // Runs for every way the dialog closes except success and Cancel, including back press, and
    // reports 1.
    currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if(listener_ != null) listener_.onResult(1);

        BaseActivity.hideKeyboard(activity_, pwdEdit);

        // Clears the shared field only when it still holds this dialog, so a dialog shown by a
        // later call stays tracked.
        if(currentDialog == dialog) currentDialog = null;
      }
    });

    currentDialog.show();

    final EditText pwdEdit_ = pwdEdit;
	  // Posted so the keyboard request runs on the view's thread after show() has returned.
	  pwdEdit.post(new Runnable() {
      @Override
      public void run() {
        BaseActivity.showKeyboard(activity_, pwdEdit_);
      }
    });
	}
	
	/**
	 * Sets the error text and shows or hides the error row; it returns without any change when
	 * either view or the message is null.
	 */
	public static void showErrorMessage(boolean show, LinearLayout error, TextView errorText, String message){
		if(error == null || errorText == null || message == null) return;
		errorText.setText(message);
		error.setVisibility((show) ? View.VISIBLE : View.GONE);
	}

}
