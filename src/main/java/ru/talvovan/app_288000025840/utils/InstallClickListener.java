/*
 * Starts installing the downloaded APK when the install text is tapped, reaching the file and the
 * activity through the DownloadFinishedRunnable and its click listener; any exception is logged
 * and shown as a short toast.
 */
package ru.talvovan.app_288000025840.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import core.AppLog;

import app.animation.Logger;

import ru.talvovan.app_288000025840.BaseActivity;

class InstallClickListener implements View.OnClickListener
{
  final DownloadFinishedRunnable finishedRunnable;
  InstallClickListener(DownloadFinishedRunnable finishedRunnable)
  {
    this.finishedRunnable = finishedRunnable;
  }

  @Override
  public void onClick(View v)
  {
    try
    {
      // Makes the file readable by every user so the installer process can open it from the app's
      // storage.
      this.finishedRunnable.apkFile.setReadable(true, false);
      
      Uri fileUri = AppLog.getFileUri(this.finishedRunnable.apkFile, this.finishedRunnable.clickListener.activity);               
      final Intent intent = new Intent();

      // From API 24 the intent uses the install action with the bare Uri; older releases use a
      // view intent that also carries the MIME type, looked up through the content resolver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(fileUri);
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      else
      {
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri,CameraUtils.getMimeType(fileUri, this.finishedRunnable.clickListener.activity.getContentResolver(),null));
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if(this.finishedRunnable.clickListener.activity != null)
        BaseActivity.startActivityLogged(this.finishedRunnable.clickListener.activity, intent, "updater:install>"+fileUri);
    }
    catch(Exception e)
    {
      Logger.logException(e);
      Logger.error("VP", "! exception while installing apk",e);
      final String s = "Не удалось установить обновление";
      Toast.makeText(this.finishedRunnable.clickListener.activity,s,Toast.LENGTH_SHORT).show();
    }
  }
}
