/*
 * Runs after the APK download succeeds. If the target file exists, it hides the progress bar,
 * shows the status text and the final panel, and makes the install text start installation through
 * an InstallClickListener; otherwise it shows a download-failed toast.
 */
package ru.talvovan.app_288000025840.utils;

import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.animation.Logger;

class DownloadFinishedRunnable implements Runnable
{
  
  final DownloadClickListener clickListener;
  final File apkFile;
  DownloadFinishedRunnable(DownloadClickListener clickListener,final File file)
  {
    this.clickListener = clickListener;
    this.apkFile = file;
  }

  @Override
  public void run()
  {
    try
    {
      if(this.apkFile.exists() == false)
      {
        Toast.makeText(this.clickListener.activity, "Не удалось скачать обновление", Toast.LENGTH_LONG).show();
      }
      else
      {
        if(this.clickListener.progressBar != null)
          this.clickListener.progressBar.setVisibility(View.INVISIBLE);
        
        if(this.clickListener.statusText != null)
          this.clickListener.statusText.setVisibility(View.VISIBLE);
       
        if(this.clickListener.scrollView != null)
          this.clickListener.scrollView.setVisibility(View.VISIBLE);
        
        if(this.clickListener.installText != null)
          this.clickListener.installText.setOnClickListener(new InstallClickListener(this));
      }
    }
    catch(Exception e)
    {
      Logger.logException(e);
    }
  }
}
