/*
 * Each round reads the shared task map and current task id from AppState. It stops at the first of
 * these: a timeout id, which posts MSG_TIMEOUT; an empty task map; or a finished download.
 * Otherwise it may ask the server for the task's finish status, with the reply sent to the same
 * handler. Any exception ends the thread after printing it.
 */
package app.listeners;

import android.util.Log;

import com.example.magictools.ListViewActivity;

import java.util.HashMap;

import app.stat.ApiClient;
import state.AppState;

/**
 * Polls every 5 seconds while tasks exist and the download is unfinished, posting MSG_PROGRESS each
 * round.
 */
public final class ListTaskPollThread extends Thread {
    public final ListViewActivity listActivity;

    @Override
    public final void run() {
        Throwable error;
        while (true) {
            HashMap tasks;
            String status;
            boolean isTimeout;
            try {
                tasks = AppState.tasks;
                Log.d("@@@list_task_cnt", Integer.toString(tasks.size()));
                status = AppState.currentTaskId();
                // The id string doubles as a timeout marker, and it is checked before the task
                // count, so a timeout is reported even when the map is empty.
                isTimeout = "timeout".equals(status);
            } catch (Exception exception) {
                error = exception;
                break;
            }
            ListViewActivity activity = this.listActivity;
            try {
                if (isTimeout) {
                    activity.resultHandler.sendEmptyMessage(AppState.MSG_TIMEOUT);
                    return;
                }
                if (tasks.size() == 0) {
                    return;
                }
                if (!AppState.downloadDone) {
                    if (AppState.checkStatusRemotely) {
                        // With task id 42 this yields BASE_URL followed by /finishstatus/42.
                        String statusUrl = String.format("%s/finishstatus/%s", AppState.BASE_URL, status);
                        ApiClient.fetch(activity.resultHandler, statusUrl);
                    }
                    activity.resultHandler.sendEmptyMessage(AppState.MSG_PROGRESS);
                    Thread.sleep(5000L);
                    continue;
                }
                return;
            } catch (Exception exception) {
                error = exception;
            }
            break;
        }
        error.printStackTrace();
    }

    public ListTaskPollThread(ListViewActivity activity) {
        this.listActivity = activity;
    }
}
