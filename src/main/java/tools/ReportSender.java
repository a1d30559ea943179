/*
 * Posts a report off the main thread and shows the result back on it. send runs onStart on the
 * calling thread, starts a thread named "report" that calls post, and then queues onEnd and a
 * toast onto the main looper. post sends the message and the log's tail as a URL-encoded form to
 * the report address, and counts only HTTP 200 as sent.
 */
package tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.animation.Logger;
import app.animation.UserAgentHelper;
import core.AppLog;

/**
 * Sends a report (a message and the log's tail) to the server's report address in the
 * background; onStart and onEnd run on the main thread around the send.
 */
public class ReportSender {
    public static void send(final Activity activity, final String msg, final String header,
                            final boolean withScreenshot, final Runnable onStart, final Runnable onEnd) {
        // Made before the thread starts, so the result callback always runs on the UI thread,
        // whichever thread called send.
        final Handler main = new Handler(Looper.getMainLooper());
        if (onStart != null)
            onStart.run();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs on the background thread, because Android rejects network
                // access on the main thread.
                final boolean sent = post(msg);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onEnd != null)
                            onEnd.run();
                        // onEnd still runs when the activity is null or finishing; only the toast
                        // is skipped.
                        if (activity != null && !activity.isFinishing())
                            Toast.makeText(activity, (sent ? "Отправка " : "Ошибка отправки ") + header,
                                    Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "report").start();
    }

    private static boolean post(String msg) {
        HttpURLConnection connection = null;
        try {
            // String.valueOf sends a null msg as the text "null".
            String body = "message=" + URLEncoder.encode(String.valueOf(msg), "UTF-8")
                    + "&log=" + URLEncoder.encode(Logger.getTail(), "UTF-8");
            connection = (HttpURLConnection) new URL(AppLog.buildUrl("report")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            UserAgentHelper.applyUserAgent(connection);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any other status, such as 302 or 500, returns false; every exception is logged and
            // also returns false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
