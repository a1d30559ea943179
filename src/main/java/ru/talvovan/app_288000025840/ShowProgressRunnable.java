/*
 * Runnable that shows a SendLogsListener's progress layout and hides its link via
 * DialogActivity.toggleSendLogsProgress.
 */
package ru.talvovan.app_288000025840;

class ShowProgressRunnable implements Runnable {
    final SendLogsListener listener;

    ShowProgressRunnable(SendLogsListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      DialogActivity.toggleSendLogsProgress(true, listener.sendLogsMsg, listener.sendLogsProgressLay);
    }
  }
