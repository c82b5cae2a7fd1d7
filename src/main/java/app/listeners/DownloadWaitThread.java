/*
 * Runs off the UI thread and reaches the activity only through its resultHandler, so the activity
 * handles each progress message on the handler's thread. The flag is checked before the first
 * message, so nothing is posted if the download has already finished.
 */
package app.listeners;

import android.util.Log;

import com.example.magictools.IdCardActivity;

import state.AppState;

/**
 * Posts MSG_PROGRESS to the activity every 10 seconds until AppState.downloadDone is true;
 * interruption ends the loop.
 */
public final class DownloadWaitThread extends Thread {
    public final IdCardActivity activity;

    @Override
    public final void run() {
        try {
            while (!AppState.downloadDone) {
                Log.d("download_waiting", Boolean.toString(false));
                activity.resultHandler.sendEmptyMessage(AppState.MSG_PROGRESS);
                Thread.sleep(10000L);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public DownloadWaitThread(IdCardActivity activity) {
        this.activity = activity;
    }
}
