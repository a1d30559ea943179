/*
 * Handles the tap on the update dialog's download text. It checks the server-supplied link and
 * file name held in UpdateChecker, creates an empty target file in the download folder, swaps the
 * status text for the circular progress bar and starts an ApkDownloadTask. The task reports byte
 * counts to a progress listener and restores the status text on failure. On success it runs a
 * DownloadFinishedRunnable, which reads this listener's package-private view fields. Each failure
 * found here ends as a single long toast.
 */
package ru.talvovan.app_288000025840.utils;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.animation.Logger;
import app.animation.StorageUtils;

import ru.talvovan.app_288000025840.BaseActivity;

class DownloadClickListener implements View.OnClickListener
{
  /**
   * These fields stay package-private because DownloadFinishedRunnable reads them after the
   * download; the later callbacks check each view for null before using it.
   */
  final BaseActivity activity;
  final TextView statusText;
  final CircularProgressBar progressBar;
  final ScrollView scrollView;
  final TextView installText;
 
  DownloadClickListener(final BaseActivity activity, final TextView statusText, final CircularProgressBar progressBar,ScrollView scrollView,TextView installText)
  {
    this.activity = activity;
    this.statusText = statusText; 
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.installText = installText;
    
  }

  @Override
  public void onClick(View v)
  {   
    // Holds the first error found; it stays null on the success path and is shown as a toast at
    // the end.
    String err = null;
    
    if(UpdateChecker.fileUrl == null || UpdateChecker.fileUrl.length() == 0)
      err = "Нет ссылки на обновление";
    else
    {
      final File downloadDir = StorageUtils.getDownloadDir();
      if(downloadDir == null)
        err = "Нет доступа к папке";
      else
      {
        try
        {
          // если нет имени файла из сервера, то берем имя по умолчанию
          final String fileName = (UpdateChecker.fileName == null || UpdateChecker.fileName.length() == 0) ? "dload.apk" : UpdateChecker.fileName; 
          final File destFile = new File(downloadDir, fileName);
          // Comparing canonical paths keeps the file directly inside the download folder: a server
          // name such as ../x.apk or sub/x.apk resolves to another parent and is rejected.
          if(!downloadDir.getCanonicalFile().equals(destFile.getCanonicalFile().getParentFile()))
          {
            err = "Неверное имя файла обновления";
          }
          else if(destFile.exists())
          {
            if(destFile.delete() == false)
              err = "Не удалось удалить предыдущий файл";
          }
          
          if(err == null)
          {
            // A fresh empty file is made up front, so a creation failure is reported here before
            // any network work starts.
            if(destFile.createNewFile() == false)
            {
              err = "Не удалось создать файл";
            }
            else
            {
             
              this.statusText.setVisibility(View.INVISIBLE);
            
              this.progressBar.setVisibility(View.VISIBLE);
              // The failure runnable hides and resets the progress bar and brings the status text
              // back, so the user can tap again.
              final UpdateChecker.ApkDownloadTask task = new UpdateChecker.ApkDownloadTask(UpdateChecker.fileUrl, destFile, 
                  new DownloadFinishedRunnable(this,destFile), 
                  new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      try
                      {
                        if(progressBar != null)
                        {
                          progressBar.setVisibility(View.INVISIBLE);
                          progressBar.setPercentRatio(0.f);
                        }
                          
                        if(statusText != null)
                          statusText.setVisibility(View.VISIBLE);
                      }
                      catch(Exception e)
                      {
                        Logger.logException(e);
                      }
                    }
                  }, activity, new UpdateChecker.ProgressListener()
                  {                    
                    @Override
                    public void onProgress(long downloaded, long total)
                    {
                      try
                      {
                        if(progressBar != null)
                          progressBar.setPercentRatio(downloaded * 1.f / total);
                      }
                      catch(Exception e)
                      {
                      }
                    }
                  });
              
              task.execute();
            }
          }
        }
        catch(Exception e)
        {
          Logger.logException(e);
          err = "Не удалось создать файл";
        }
      }
    }   
          
    if(err != null)
      Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
  } 
}
