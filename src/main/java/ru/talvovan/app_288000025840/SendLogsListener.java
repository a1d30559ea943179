/*
 * Handles a click on the send-report link: builds a report line from the screen name and the
 * dialog's logged text. It passes that line to ReportSender with two runnables that toggle the
 * link and its progress layout.
 */
package ru.talvovan.app_288000025840;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.StringUtils;

import tools.ReportSender;

class SendLogsListener implements View.OnClickListener {
  final AppCompatActivity activity;
  final String msg;
  final TextView sendLogsMsg;
  final RelativeLayout sendLogsProgressLay;

  SendLogsListener(AppCompatActivity activity, String msg,
                   TextView sendLogsMsg, RelativeLayout sendLogsProgressLay) {
    this.activity = activity;
    this.msg = msg;
    this.sendLogsMsg = sendLogsMsg;
    this.sendLogsProgressLay = sendLogsProgressLay;
  }

  @Override
  public void onClick(View v) {
    String name = "no_info";
    // "no_info" remains if getScreenName throws, for example when the activity is not a
    // BaseActivity.
    try {
      name = (activity != null) ? ((BaseActivity)activity).getScreenName() : activity.toString();
    } catch (Exception e) { }

    String msg = String.format("%s>error_dlg:%s", name, StringUtils.orDefault(this.msg, "(null)"));
    String header = "\u043e\u0442\u0447\u0435\u0442\u0430";

    ReportSender.send(activity, msg, header, false,
        new ShowProgressRunnable(this),
        new ShowSendLogsRunnable(this));
  }
}
