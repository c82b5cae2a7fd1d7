/*
 * Background poller tied to one AppState job: the job number and key are read from AppState when
 * the object is built, and each loop reads AppState again to decide whether to go on.
 */
package ui;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import com.example.magictools.ui.picture.PictureFragment;

import app.stat.ApiClient;
import state.AppState;

/**
 * Polls the status of the job registered when it was built, every 5 seconds, until that job is
 * done, dropped or replaced, or the time limit is passed (MSG_TIMEOUT). Each round waits until the
 * handler has taken the status reply, so none is asked once the job's status is "success"; each
 * round also sends MSG_PROGRESS.
 */
public final class UploadWorker extends Thread {
    public static long POLL_INTERVAL_MS = 5000L;

    public final Handler handler;
    /**
     * Field initializers run at construction, so setFileName must come before new UploadWorker.
     */
    private final int job = AppState.currentJob();
    private final String key = AppState.currentTaskId();

    public UploadWorker(Handler handler) {
        this.handler = handler;
    }

    public UploadWorker(PictureFragment fragment) {
        this(fragment.handler);
    }

    @Override
    public void run() {
        try {
            while (AppState.isUnderWay(job)) {
                if ("timeout".equals(AppState.currentTaskId())) {
                    handler.sendEmptyMessage(AppState.MSG_TIMEOUT);
                    return;
                }
                if (AppState.checkStatusRemotely) {
                    // get() blocks until the request completes; a failure inside it surfaces as
                    // ExecutionException and ends the loop.
                    ApiClient.fetch(handler, String.format("%s/finishstatus/%s", AppState.BASE_URL, key)).get();
                    CountDownLatch handled = new CountDownLatch(1);
                    // The posted countDown sits behind the messages already queued on the handler,
                    // so await returns only after they are handled, including any saveCode that
                    // clears checkStatusRemotely.
                    handler.post(handled::countDown);
                    handled.await();
                }
                handler.sendEmptyMessage(AppState.MSG_PROGRESS);
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException | ExecutionException e) {
            // the screen went away
        }
    }
}
