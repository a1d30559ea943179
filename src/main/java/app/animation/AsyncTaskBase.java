package app.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work with steps on the main thread: onPreExecute, then doInBackground on a worker
 * thread, then onPostExecute. A task whose owner is gone (isActive false) still runs its steps;
 * the tasks check isActive themselves.
 */
public abstract class AsyncTaskBase {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public boolean isActive() {
        return true;
    }

    protected void onPreExecute() {
    }

    protected abstract Void doInBackground(Void... params);

    protected void onPostExecute(Void result) {
    }

    public void execute() {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Void result = null;
                try {
                    result = doInBackground();
                } catch (RuntimeException e) {
                    Logger.logException(e);
                }
                final Void done = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(done);
                    }
                });
            }
        });
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** From doInBackground: onProgressUpdate runs on the main thread. */
    protected void publishProgress(final Void... values) {
        main.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    protected void onProgressUpdate(Void... values) {
    }
}
