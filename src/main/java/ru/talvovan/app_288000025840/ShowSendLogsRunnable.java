/*
 * Runnable that shows a SendLogsListener's send-report link again and hides its progress layout
 * via DialogActivity.toggleSendLogsProgress.
 */
package ru.talvovan.app_288000025840;

class ShowSendLogsRunnable implements Runnable {
    final SendLogsListener listener;

    ShowSendLogsRunnable(SendLogsListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      DialogActivity.toggleSendLogsProgress(false, listener.sendLogsMsg, listener.sendLogsProgressLay);
    }
  }
