/*
 * Decides whether a newer app build is available and drives the update flow. requestVersionInfo
 * clears the shared static version fields and starts a VersionInfoTask, which fetches JSON from
 * the version URL and fills them. checkForUpdate and hasPendingUpdate read those fields and
 * compare the server version with the built-in one; for non-normal types, checkForUpdate asks the
 * user before showUpdateDialog builds the full-screen update screen. Download and install then run
 * through DownloadClickListener and ApkDownloadTask. Preferences under ver_options hold a
 * half-hour check stamp that triggers new requests and a day stamp that silences the prompt after
 * the user declines.
 */
package ru.talvovan.app_288000025840.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import app.animation.AsyncTaskBase;
import app.animation.DelayedRunner;
import app.animation.DialogFactory;
import app.animation.DisplayUtils;
import app.animation.JsonUtils;
import app.animation.Logger;
import app.animation.Prefs;
import app.animation.ResourceUtils;
import app.animation.StorageUtils;
import app.animation.ServerUrls;
import app.animation.UserAgentHelper;
import app.animation.ViewUtils;

import account.AccountType;
import core.AppLog;
import util.StringUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.R;

public class UpdateChecker
{
  /**
   * Fetches the version description with an HTTP GET in the background and writes its fields
   * straight into UpdateChecker's statics; errorMessage is set on any HTTP, read or parse problem,
   * and whether it is empty decides infoReceived.
   */
  public static class VersionInfoTask extends AsyncTaskBase
  {
    private String url = null;
    private String errorMessage = "";

    public VersionInfoTask(final String url)
    {
      this.url = url;
    }

    private void parseResponse(final String c)
    {
      if (c == null || c.length() == 0)
        return;
      try
      {
        final JSONObject jo = new JSONObject(c);
        // Only a true status copies the fields; absent keys fall back to null or 0, and
        // getUpdateDelta treats a null version, type or file URL as missing info.
        if (JsonUtils.getBoolean(jo, "status", false))
        {
          type = JsonUtils.getString(jo, "type", null);
          version = JsonUtils.getString(jo, "version", null);
          fileUrl = JsonUtils.getString(jo, "file_url", null);
          fileName = JsonUtils.getString(jo, "file_name", null);
          fileSize = JsonUtils.getLong(jo, "file_size", 0);
          versionTime = JsonUtils.getLong(jo, "version_time", 0);
        }
        else
        {
          // A false status leaves the fields cleared, as requestVersionInfo left them, and stores
          // the server's error text or (empty), so infoReceived becomes false.
          errorMessage = JsonUtils.getString(jo, "error", "(empty)");
          Logger.warn("VP", String.format("status not true reason=\"%s\"",errorMessage));
        }
      }
      catch (Exception e)
      {
        errorMessage = "Ошибка разбора ответа";
        Logger.warn("VP", String.format("parse error c=\"%s\" msg=%s", StringUtils.orDefault(c, "(empty)"), e.getMessage()));
      }
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
      if (this.url == null || this.url.length() == 0)
        return null;
      try
      {
        final HttpURLConnection client = (HttpURLConnection)(new URL(this.url).openConnection());
        UserAgentHelper.applyUserAgent(client);
        client.setRequestMethod("GET");
        client.setRequestProperty("charset", "utf-8");
        client.setUseCaches(false);

        // Any code other than 200 counts as a failure, and the body is not read.
        final int rc = client.getResponseCode();
        if (rc != HttpURLConnection.HTTP_OK)
        {
          this.errorMessage = "Неправильный ответ от сервера";
          Logger.warn("VP", String.format(
              "GetAppInfoVersionFromServerAsyncTask>responseCode not ok=%d url=%s", rc,
              this.url));
        }
        else
        {
          final String c = StringUtils.readStream(client.getInputStream());
          if (c == null || c.length() == 0)
          {
            Logger.warn("VP", String.format(
                "GetAppInfoVersionFromServerAsyncTask>no response, url=%s", this.url));
            errorMessage = "Нет ответа от сервера";
          }
          else
          {
            parseResponse(c);
            return null;
          }
        }
        Logger.closeConnection(client);
      }
      catch (Exception e)
      {
        Logger.logException(e);
        Logger.warn("VP", String.format(
            "GetAppInfoVersionFromServerAsyncTask doInBg except %s > %s", this.url,
            e.getMessage()));
        this.errorMessage = "Ошибка выполнения запроса версии";
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
      // An empty errorMessage marks the info as received and stores the half-hour check stamp, so
      // isCheckDue stays false until the next half-hour slot.
      infoReceived = errorMessage == null || errorMessage.length() == 0;
      if (infoReceived)
        saveCheckTime();
      DelayedRunner.record(189);
    }
  }

  /**
   * Version data from the last successful response, shared by every caller; requestVersionInfo
   * resets it and VersionInfoTask fills it. fileSize is compared with byte counts, and versionTime
   * is in seconds, as isUpdateOutdated multiplies it by 1000.
   */
  public static String version = null;
  public static String fileUrl = null;
  public static String fileName = null;
  public static long fileSize = 0;
  public static String type = null;
  public static long versionTime = 0;

  /**
   * Once updateDisabled is set, no method here resets it; infoReceived says whether the statics
   * hold a parsed answer.
   */
  public static boolean updateDisabled = false;
  public static boolean infoReceived = false;

  private static VersionInfoTask infoTask = null;

  static void saveCheckTime()
  {
    saveCheckDate();
  }

  public static long getBuildTime()
  {
    try
    {
      // isUpdateOutdated reads this as epoch milliseconds; a result of zero or less turns that
      // check off.
      return Long.parseLong("1748536831614");
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  
  public static String getTodayDate()
  {
    return formatDate(false);
  }

  /**
   * Builds day.month.year from the current calendar, using Calendar's zero-based month. With
   * includeTime it appends the hour and a half-hour slot: 0 for minutes up to 30 and 1 after. At
   * 14:20 the tail is .14.0, and at 14:45 it is .14.1.
   */
  public static String formatDate(boolean includeTime)
  {
    final Calendar cal = Calendar.getInstance();
    final int y = cal.get(Calendar.YEAR);
    final int m = cal.get(Calendar.MONTH);
    final int d = cal.get(Calendar.DATE);

    if (includeTime)
    {
      final int hh = cal.get(Calendar.HOUR_OF_DAY);
      final int hours = cal.get(Calendar.MINUTE) <= 30 ? 0 : 1;
      return String.format("%d.%d.%d.%d.%d", d, m, y, hh, hours);
    }
    return String.format("%d.%d.%d", d, m, y);
  }

  public static String getAppVersion()
  {
    String appVer = "1.11.77.1";
    
    final ArrayList<Integer> ai = UpdateChecker.parseVersion(appVer);
    
    // Only a three-part version gets its third number replaced by 304 before being joined back
    // with dots; any other shape is returned as written.
    if(ai != null && ai.size() > 0 && ai.size() == 3)
    {
      ai.set(2, 304);
      StringBuilder sb = new StringBuilder("");
      
      for(int i = 0;i < ai.size(); i++)
      {
        if(sb.length() > 0)
          sb.append(".");
        
        sb.append(ai.get(i));
      }
      
      appVer = sb.toString();
    }
    
    return StringUtils.orDefault(appVer, "");
  }
  
  /**
   * Splits on dots and parses each trimmed part; any part that isn't an integer makes the whole
   * result null, so 1.2.x gives null and 1.2.3 gives [1, 2, 3].
   */
  private static ArrayList<Integer> parseVersion(final String ver)
  {
    if (ver == null || ver.length() == 0)
      return null;

    final String[] parts = ver.split("\\.");
    if (parts == null)
      return null;
    
    if(parts.length == 0)
    {
      try
      {
        final int val = Integer.parseInt(ver);
        final ArrayList<Integer> a = new ArrayList<Integer>();
        a.add(val);
        return a;
      }
      catch(Exception e)
      {
        return null;
      }
    }

    final ArrayList<Integer> a = new ArrayList<Integer>();
    for (int i = 0; i < parts.length; i++)
    {
      try
      {
        final String s = StringUtils.safeTrim(parts[i]);
        final int val = Integer.parseInt(s);
        a.add(val);
      }
      catch (Exception e)
      {
        return null;
      }
    }

    return a;
  }
  
  /**
   * Requires a non-empty token after trimming; the check and request paths test this first.
   */
  public static boolean hasAppInfoToken()
  {
    final String appInfoToken = AccountType.getAppInfoToken();
    final String sAppInfoToken = StringUtils.safeTrim(appInfoToken);
    return sAppInfoToken != null && sAppInfoToken.length() > 0;
  }
  
  /**
   * Returns a positive number when inVer is newer than the built-in version, 0 when they match
   * over their shared prefix, and a negative number when it is older; -3, -2 and -1 are also
   * returned for an empty input, an unparseable input or an unparseable built-in version.
   */
  public static int compareVersion(final String inVer)
  {
    if (inVer == null || inVer.length() == 0)
      return -3;
    final ArrayList<Integer> inList = parseVersion(inVer);
    if (inList == null || inList.size() == 0)
      return -2;

    final String curVer = "1.11.77.1";
    
    final ArrayList<Integer> curList = parseVersion(curVer);
    if (curList == null || curList.size() == 0)
      return -1;

    // если одна цыфирка, то сравниваем последний номер билда
    if(inList.size() == 1)
    {
      int curBuild = 0;
      for (int i = curList.size() - 1; i >= 0; i--)
      {
        final Integer k = curList.get(i);
        curBuild = k != null ? k : curBuild;
        if(curBuild != 0)
          break;
      }
      
      final Integer l = inList.get(0);
      final int inBuild = l != null ? l : 0;
      return inBuild - curBuild;
    }

    if(curList.size() == 3)
      curList.set(2, 304);
    
    final int minSize = Math.min(inList.size(), curList.size()); 
    for (int i = 0; i < minSize; i++)
    {
      final Integer in = inList.get(i);
      final Integer cur = curList.get(i);
      if (in == null || cur == null)
        continue;

      if (in.intValue() != cur.intValue())
        return in - cur;
    }
    return 0;
  }

  public interface ProgressListener
  {
    void onProgress(long downloaded, long total);
  }

  /**
   * Downloads the APK from url into destFile in the background and reports progress per chunk.
   * When it completes, a non-null errorMessage selects a toast followed by onFailure; otherwise
   * onSuccess runs.
   */
  public static class ApkDownloadTask extends AsyncTaskBase
  {
    private String url = null;
    private File destFile = null;
    private Runnable onSuccess = null;
    private Runnable onFailure = null;
    private BaseActivity activity = null;
    private ProgressListener progressListener = null;
    private String errorMessage = null;
    private boolean sizeUnknown = true;

    private long totalSize = 0;
    private long downloadedBytes = 0;

    public ApkDownloadTask(
        final String url,
        final File destFile,
        Runnable onSuccess,
        Runnable onFailure,
        final BaseActivity activity,
        final ProgressListener progressListener)
    {
      this.url = url;
      this.destFile = destFile;
      this.onSuccess = onSuccess;
      this.onFailure = onFailure;
      this.activity = activity;
      this.progressListener = progressListener;
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
      try
      {
        final URL u = new URL(this.url);
        final URLConnection connection = u.openConnection();
        connection.connect();
        // The size from the version response wins, and the content-length header is only a
        // fallback; a total of zero stops the task before anything is written.
        totalSize = fileSize;
        if(totalSize == 0)
        {
          try
          {
            this.totalSize = StringUtils.parseLong(connection.getHeaderField("content-length"),0);
          }
          catch(Exception ex)
          {
            Logger.logException(ex);
            Logger.error("VP_TASK","no content length!!!",ex);
            errorMessage = "Ошибка определения размера обновления";
          }
        }
                
        if(totalSize == 0)
        {
          errorMessage = "Ошибка определения размера обновления";
          return null;
        }

        final long sdSize = AppLog.getFreeSpace(StorageUtils.getDownloadDir());
        // Requires free space of twice the APK size plus 5 MiB: a 20 MiB APK needs at least 45 MiB
        // free in the download folder.
        if(sdSize < (2 * totalSize) + (5 * 1024 * 1024))
        {
          errorMessage = "Недостаточно места для загрузки обновления";
          Logger.warn("VP_TASK",String.format("fileSize = %d bytes - space for apk = %d bytes",totalSize,sdSize));
          return null;
        }
        
        final InputStream input = connection.getInputStream();
        // Nested finally blocks close both streams even when a read or a write throws.
        try
        {
          final OutputStream output = new FileOutputStream(destFile);
          try
          {
            // Each 512-byte read publishes progress, so onProgressUpdate passes the running byte
            // count and totalSize to the listener.
            final byte[] buff = new byte[512];

            downloadedBytes = 0;
            sizeUnknown = true;

            int r = 0;
            while ((r = input.read(buff)) > -1)
            {
              output.write(buff, 0, r);
              downloadedBytes += r;
              this.publishProgress();
              sizeUnknown = false;
            }
          }
          finally
          {
            output.close();
          }
        }
        finally
        {
          input.close();
        }

        return null;
      }
      catch (Exception e)
      {
        this.errorMessage = "Ошибка во время загрузки обновления";
        Logger.logException(e);
        Logger.warn("VP_TASK",String.format("dload error = %s",e.getMessage()));
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
      // The toast appears only while the activity is valid, but onFailure runs either way, so the
      // dialog views are restored.
      if (this.errorMessage != null)
      {
        if(BaseActivity.isActivityValid(activity))
        {
          Toast.makeText(activity, this.errorMessage, Toast.LENGTH_LONG).show();
        }
        if (this.onFailure != null)
          this.onFailure.run();
      }
      else
      {
        if (onSuccess != null)
          onSuccess.run();
      }
    }
    
    @Override
    protected void onProgressUpdate(Void... values)
    {
      if(progressListener != null)
      {
        try
        {
          progressListener.onProgress(downloadedBytes, totalSize);
        }
        catch(Exception ex)
        {
        }
      }
    }
  }

  /**
   * Applies the same gating as checkForUpdate, without the decline and type checks. With no info
   * yet, or a due check, it starts a request and answers false, so a true result needs an earlier
   * successful response in the current half-hour slot.
   */
  public static boolean hasPendingUpdate()
  {
    if (!UpdateChecker.hasAppInfoToken() || UpdateChecker.updateDisabled)
      return false;

    // если информация уже получена и проверка не должна быть прямо сейчас, то
    // ничего не делаем, иначе запрашиваем
    if (!infoReceived || isCheckDue())
    {
      requestVersionInfo();
      return false;
    }

    // если версия свежая, обновление недоступно
    if (UpdateChecker.getUpdateDelta() <= 0)
      return false;

    return true;
  }

  /**
   * Returns -2 when updates are off and -1 when version, type or file URL is missing; otherwise it
   * returns compareVersion clamped at 0, so only a strictly newer server version gives a positive
   * delta.
   */
  public static int getUpdateDelta()
  {
    if (!hasAppInfoToken() || updateDisabled)
      return -2;

    if (version == null || type == null || fileUrl == null)
      return -1;

    int cmp = UpdateChecker.compareVersion(UpdateChecker.version);
    if (cmp < 0)
      cmp = 0;

    return cmp;
  }
  

  
  /**
   * Any non-null type other than normal, ignoring case, counts as special and switches the dialog
   * to the urgent wording.
   */
  public static boolean isSpecialType()
  {
    if (type != null && !type.toLowerCase().equals("normal"))
      return true;

    return false;
  }
  
  /**
   * True for a normal update whose release day, taken from versionTime, falls at least one
   * calendar month after the build day; both times are cut to midnight first. A build from the 3rd
   * is outdated by a version from the 3rd of the next month, but not by one from the 2nd.
   */
  public static boolean isUpdateOutdated()
  {       
    final long buildTime = getBuildTime();
           
    if(buildTime <= 0 || type == null || !type.toLowerCase().equals("normal") || versionTime <= 0)
      return false;
    
    try
    {
      final Calendar c1 = Calendar.getInstance();
      c1.setTimeInMillis(buildTime);
      c1.set(Calendar.HOUR_OF_DAY, 0);
      c1.set(Calendar.MINUTE, 0);
      c1.set(Calendar.SECOND, 0);
      c1.set(Calendar.MILLISECOND, 0);
      // сборка на один месяц старше
      c1.add(Calendar.MONTH, 1);

      final Calendar c2 = Calendar.getInstance();
      c2.setTimeInMillis(versionTime * 1000L);
      c2.set(Calendar.HOUR_OF_DAY, 0);
      c2.set(Calendar.MINUTE, 0);
      c2.set(Calendar.SECOND, 0);
      c2.set(Calendar.MILLISECOND, 0);
 
      final long delta = c2.getTimeInMillis() - c1.getTimeInMillis(); 
      return delta >= 0;
    }
    catch(Exception e)
    {
      return false;
    }
  }
  
  /**
   * Clearing the statics and infoReceived first makes getUpdateDelta answer -1 until the new
   * response arrives.
   */
  public static void requestVersionInfo()
  {
    if (updateDisabled)
      return;

    version = null;
    type = null;
    fileUrl = null;
    fileName = null;
    fileSize = 0;
    versionTime = 0;
    infoReceived = false;

    // Without a token or a version URL, updates are disabled, the same marker as a finished
    // request is recorded, and no task starts.
    if (!hasAppInfoToken())
    {
      updateDisabled = true;
      DelayedRunner.record(189);
      return;
    }
    
    String url = ServerUrls.getVersionUrl();
    if(url == null || url.length() == 0)
    {
      updateDisabled = true;
      DelayedRunner.record(189);
      return;
    }
    
    // The URL template's placeholders receive the platform name and the trimmed token.
    url = url.replace("__PLATFORM__", "android");
    url = url.replace("__APP_INFO_TOKEN__", StringUtils.safeTrim(AccountType.getAppInfoToken()));  
    infoTask = new VersionInfoTask(url);
    infoTask.execute();
  }

  /**
   * Prompts only when the info is current, the user hasn't declined today and the server version
   * is newer; a stale or missing answer triggers a request instead, and the prompt waits for a
   * later call.
   */
  public static void checkForUpdate(final BaseActivity activity)
  {
    if (!BaseActivity.isActivityValid(activity))
      return;

    if (!UpdateChecker.hasAppInfoToken() || UpdateChecker.updateDisabled)
      return;

    // если информация уже получена и проверка не должна быть прямо сейчас, то
    // ничего не делаем, иначе запрашиваем
    if (!UpdateChecker.infoReceived || UpdateChecker.isCheckDue())
    {
      UpdateChecker.requestVersionInfo();
      return;
    }

    // если сегодня нажали отмена, то не спрашиваем
    if (UpdateChecker.wasCancelledToday())
      return;

    // если версия свежая, обновление недоступно
    if (UpdateChecker.getUpdateDelta() <= 0)
      return;

    // Only non-normal types get the confirm dialog here. Button 2, the value the dialog was built
    // with, opens the update screen; any other answer stores today's date as the decline.
    if (!UpdateChecker.type.equals("normal"))
    {
      DialogActivity.showDialog(activity, new ConfirmDialog("Новая версия",
          "Доступна новая версия приложения - установить?",
          2, -6),
          new ConfirmDialog.ConfirmListener()
          {
            @Override
            public void onResult(ConfirmDialog d, int btn)
            {
              if (btn == 2)
                showUpdateDialog(activity);
              else
                saveCancelDate(false);
            }
          }, false);
    }
  }

  /**
   * Builds the full-screen update dialog; opening it clears the decline date, and cancelling it
   * sets the date again.
   */
  public static void showUpdateDialog(final BaseActivity activity)
  {
    if (!BaseActivity.isActivityValid(activity))
      return;

    saveCancelDate(true);

    BaseActivity.setScreen(activity, "vd");

    
    final LayoutInflater inflater = BaseActivity.getLayoutInflater(activity);
    final View checkView = inflater.inflate(R.layout.layout_check, null);
    
    // установка картинки
    Point displaySize = DisplayUtils.getWindowSize(activity);
    final int displayH = displaySize.y;
    // The header image takes a third of the window height, for example 640 px on a 1920 px tall
    // window.
    final int windowHeight = displayH/3;

    // Mutating a fresh copy keeps changes to this drawable from reaching other users of the same
    // resource.
    final Drawable talvovanDrawable = ResourceUtils.getDrawable(R.drawable.talvovan_about).getConstantState().newDrawable().mutate();
     
    final ImageView checkTopImg = (ImageView) checkView.findViewById(R.id.checkTopImg);
    checkTopImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
    final LinearLayout.LayoutParams topImgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, windowHeight);
    checkTopImg.setLayoutParams(topImgParams);   
    checkTopImg.setImageDrawable(talvovanDrawable);
    
    
    final TextView checkTopTitleText = (TextView) checkView.findViewById(R.id.checkTopTitleText);
    final TextView checkDescText = (TextView) checkView.findViewById(R.id.checkDescText);
    final TextView checkDloadText = (TextView) checkView.findViewById(R.id.checkDloadText);
    
    ViewUtils.applyFont(checkTopTitleText, activity);
    ViewUtils.applyTitleStyle(checkTopTitleText);
    checkTopTitleText.setTypeface(checkTopTitleText.getTypeface(), Typeface.BOLD);  
    checkTopTitleText.setTextColor(Color.parseColor("#000000"));
    
    ViewUtils.applyFont(checkDescText, activity);
    ViewUtils.applyDescStyle(checkDescText);
    checkDescText.setTextColor(Color.parseColor("#000000"));
    
    ViewUtils.applyFont(checkDloadText, activity);
    ViewUtils.applyDescStyle(checkDloadText);
       
    ScrollView checkFinalSV = null;
    CircularProgressBar checkDloadIndicator = null;

    final boolean specialType = isSpecialType();
    final String descTxt = specialType ? "В нем исправлены существенные ошибки." : "В нем исправлены ошибки и улучшена работа.";
    final String topTitle = specialType ? "Установите важное обновление!" : "Обновите приложение";
    checkTopTitleText.setText(topTitle);   
    checkDescText.setText(descTxt);
    
        
    checkFinalSV = (ScrollView) checkView.findViewById(R.id.checkFinalSV);
    // The final install panel starts hidden, and DownloadFinishedRunnable shows it once the APK is
    // saved.
    checkFinalSV.setVisibility(View.GONE);
    
    final TextView checkFinalTitleText = (TextView) checkView.findViewById(R.id.checkFinalTitleText);
    final TextView checkFinalDesText = (TextView) checkView.findViewById(R.id.checkFinalDesText);
    final TextView checkFinalText = (TextView) checkView.findViewById(R.id.checkFinalText);
    
    ViewUtils.applyFont(checkFinalTitleText, activity);
    ViewUtils.applyTitleStyle(checkFinalTitleText);
    checkFinalTitleText.setTypeface(checkFinalTitleText.getTypeface(), Typeface.BOLD);
    checkFinalTitleText.setTextColor(Color.parseColor("#000000"));
    
    ViewUtils.applyFont(checkFinalDesText, activity);
    ViewUtils.applyDescStyle(checkFinalDesText);
    checkFinalDesText.setTextColor(Color.parseColor("#aaaaaa"));
    
    ViewUtils.applyFont(checkFinalText, activity);
    ViewUtils.applyDescStyle(checkFinalText);
    checkFinalText.setTextColor(Color.parseColor("#ffffff"));
    
    
    checkDloadIndicator = (CircularProgressBar) checkView.findViewById(R.id.checkDloadIndicator);
    checkDloadIndicator.setVisibility(View.INVISIBLE);
    
    checkDloadIndicator.setCircleThicknessRatio(0.2f);         

    // The download text doubles as the status text that the listener hides during the download,
    // and checkFinalText becomes the install button after success.
    checkDloadText.setOnClickListener(new DownloadClickListener(activity, checkDloadText, checkDloadIndicator, checkFinalSV, checkFinalText));

    checkView.invalidate();

    final Dialog dlg = DialogFactory.createDialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen, checkView);
    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
    dlg.setCanceledOnTouchOutside(false);
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
    
    dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {  
        saveCancelDate(false);
        BaseActivity.currentDialog = null;       
      }
    });
    
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    {

      @Override
      public void onDismiss(DialogInterface dialog)
      {
        BaseActivity.currentDialog = null;
      }
    });
    
    final ScrollView fFinalSV = checkFinalSV;
    
    // Back while the install panel is visible only hides the panel and consumes the key; otherwise
    // the key is left to the dialog.
    dlg.setOnKeyListener(new DialogInterface.OnKeyListener()
    {      
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
      {    
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
          if(fFinalSV != null && fFinalSV.getVisibility() == View.VISIBLE)
          {
            fFinalSV.setVisibility(View.GONE);
            return true;
          }
        }
        return false;
      }
    });
    
    // currentDialog is set before show and cleared on cancel or dismiss, so it points at this
    // dialog only while the dialog is up.
    BaseActivity.currentDialog = dlg;

    dlg.show();
  }

  /**
   * With clear, null is stored, which wasCancelledToday reads as no decline.
   */
  private static void saveCancelDate(boolean clear)
  {
    final String dateStr = clear ? null : UpdateChecker.getTodayDate();

    Prefs.get().putString("ver_options", "cancel_date", dateStr, false);
  }
  
  private static void saveCheckDate()
  {
    final String dateStr = UpdateChecker.formatDate(true);
    
    Prefs.get().putString("ver_options", "last_check_date", dateStr, false);
  }
  
  /**
   * The stored day string must match today's exactly, so a decline lasts until the date changes.
   */
  private static boolean wasCancelledToday()
  {
    final String s = Prefs.get().getString("ver_options", "cancel_date", null, false);
    if(s == null)
      return false;
    
    final String curDate = UpdateChecker.getTodayDate();
    return s.equals(curDate);
  }

  /**
   * Due when no stamp exists or the stored half-hour stamp differs from the current one.
   */
  private static boolean isCheckDue()
  {
    final String s = Prefs.get().getString("ver_options", "last_check_date", null, false);
    if(s == null)
      return true;
    final String curDate = UpdateChecker.formatDate(true);
    
    return s.equals(curDate) == false;
  }
}
