/*
 * Show listener for the credentials dialog: once the dialog appears, it posts a FocusLoginRunnable
 * on the login field 300 ms later to bring up the keyboard.
 */
package app.animation;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000025840.BaseActivity;

/**
 * Когда диалог отобразился
 */
class CredentialsShowListener implements DialogInterface.OnShowListener{
  final EditText loginText;
  final BaseActivity activity;

  CredentialsShowListener(EditText loginText_, BaseActivity a_) {
    loginText = loginText_;
    activity = a_;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    loginText.postDelayed(new FocusLoginRunnable(this), 300);
  }
}
