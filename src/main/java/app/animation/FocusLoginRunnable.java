/*
 * Shows the keyboard for the login field and activity held by the given CredentialsShowListener,
 * which posts this runnable after the dialog appears.
 */
package app.animation;

import ru.talvovan.app_288000025840.BaseActivity;

class FocusLoginRunnable implements Runnable {
    final CredentialsShowListener showListener;

    FocusLoginRunnable(CredentialsShowListener wShowListener) {
      this.showListener = wShowListener;
    }

    public void run() {
      CredentialsShowListener listener = this.showListener;
      BaseActivity.showKeyboard(listener.activity, listener.loginText);
    }

  }
