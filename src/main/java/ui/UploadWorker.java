package ui;

import android.os.Handler;

import com.example.magictools.ui.picture.PictureFragment;

import app.stat.ApiClient;
import state.AppState;

/**
 * Polls the registered task's status every 5 seconds until the result is downloaded, the task is
 * dropped, or the time limit is passed (MSG_TIMEOUT). Each round also sends MSG_PROGRESS.
 */
public final class UploadWorker extends Thread {
    public static long POLL_INTERVAL_MS = 5000L;

    public final Handler handler;

    public UploadWorker(Handler handler) {
        this.handler = handler;
    }

    public UploadWorker(PictureFragment fragment) {
        this(fragment.handler);
    }

    @Override
    public void run() {
        try {
            while (true) {
                String key = AppState.currentTaskId();
                if ("timeout".equals(key)) {
                    handler.sendEmptyMessage(AppState.MSG_TIMEOUT);
                    return;
                }
                if (AppState.tasks.isEmpty() || AppState.downloadDone) {
                    return;
                }
                if (AppState.checkStatusRemotely) {
                    ApiClient.fetch(handler, String.format("%s/finishstatus/%s", AppState.BASE_URL, key));
                }
                handler.sendEmptyMessage(AppState.MSG_PROGRESS);
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // the screen went away
        }
    }
}
