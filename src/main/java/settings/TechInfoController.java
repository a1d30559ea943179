/*
 * Sets up the tech info screen's optional buttons; any view passed as null is skipped. Log sending
 * is handed to ReportSender. The screenshot is drawn on the calling thread, turned into a Base64
 * PNG and POSTed form-encoded in the background with the account token and screen name. Clearing
 * the ini asks first and then empties that preferences file. The font-test button only calls the
 * listener back.
 */
package settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.animation.AsyncTaskBase;
import app.animation.Logger;
import app.animation.UserAgentHelper;
import app.core.Accounts;
import core.AppLog;
import ru.talvovan.app_288000025840.BaseActivity;
import ru.talvovan.app_288000025840.DialogActivity;
import ru.talvovan.app_288000025840.utils.ConfirmDialog;
import ru.talvovan.app_288000025840.utils.UpdateChecker;
import tools.ReportSender;

/**
 * The tech info screen: the server's address and the app's version; sending the log (a report
 * with the log's tail) and a screenshot of the screen to the server; clearing the ini (the app's
 * settings file); the font-test action, which the screen puts behind its code check.
 */
public class TechInfoController {
    public interface OnActionListener {
        void onAction();
    }

    /** The ini: the app's settings file. */
    public static final String INI_FILE = "App_Settings_Prefs_File";

    private final BaseActivity activity;
    private final OnActionListener listener;

    public TechInfoController(BaseActivity activity, OnActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Every view may be null; only the ones given get text or a click handler.
     */
    public void bindViews(TextView serverText, TextView sendLogButton, TextView sendScreenshotButton,
                          TextView clearIniButton, TextView fontTestButton) {
        if (serverText != null)
            serverText.setText("Сервер: " + AppLog.getBaseUrl() + "\nВерсия: " + UpdateChecker.getAppVersion());
        if (sendLogButton != null)
            sendLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report is tagged with the current screen's name followed by the tech
                    // info action.
                    ReportSender.send(activity, activity.getScreenName() + ">tech_info:send_log", "лога", false, null, null);
                }
            });
        if (sendScreenshotButton != null)
            sendScreenshotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendScreenshot();
                }
            });
        if (clearIniButton != null)
            clearIniButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActivity.showDialog(activity, new ConfirmDialog("Настройки", "Очистить настройки приложения?", 2, -3),
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onResult(ConfirmDialog dialog, int button) {
                                    // Only button 2 clears the settings; any other result just
                                    // closes the dialog.
                                    if (button == 2)
                                        clearIni();
                                }
                            }, false);
                }
            });
        if (fontTestButton != null)
            fontTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction();
                }
            });
    }

    private void clearIni() {
        // Removes every key from this one preferences file only. commit() writes the change
        // synchronously before the toast.
        activity.getSharedPreferences(INI_FILE, android.content.Context.MODE_PRIVATE).edit().clear().commit();
        Toast.makeText(activity, "Настройки очищены", Toast.LENGTH_SHORT).show();
    }

    /** The screen as a PNG, sent in the background to the server's screenshot address. */
    private void sendScreenshot() {
        // The capture happens here on the calling thread, before the background task, because
        // views are drawn on the UI thread.
        View root = activity.getWindow().getDecorView().getRootView();
        // Each size is at least 1, so a view not yet laid out gives a blank 1×1 image instead of a
        // failed createBitmap.
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Base64 without line breaks. It is URL-encoded again below, because '+', '/' and '='
        // would otherwise be misread in the form body.
        final String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        final String screen = activity.getScreenName();
        new AsyncTaskBase() {
            // Stays false unless the server answers HTTP 200; an exception or any other code leads
            // to the failure toast.
            private boolean sent = false;

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    String body = "token=" + URLEncoder.encode(Accounts.getToken(), "UTF-8")
                            + "&screen=" + URLEncoder.encode(screen, "UTF-8")
                            + "&image=" + URLEncoder.encode(image, "UTF-8");
                    connection = (HttpURLConnection) new URL(AppLog.buildUrl("screenshot")).openConnection();
                    UserAgentHelper.applyUserAgent(connection);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // Reading the response code completes the request; only 200 counts as sent.
                    sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    // Runs on success and failure alike, so the connection is handed back either
                    // way.
                    Logger.closeConnection(connection);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The task may finish after the screen is gone, so the toast is shown only while
                // the activity is still valid.
                if (BaseActivity.isActivityValid(activity))
                    Toast.makeText(activity, sent ? "Снимок экрана отправлен" : "Ошибка отправки снимка экрана",
                            Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
