/*
 * Runs an HttpFetchTask for the server's version path synchronously on this task's thread; the
 * reply comes through the handler, and a failure sends nothing.
 */
package task;

import android.os.Handler;

import network.HttpFetchTask;
import state.AppState;

/**
 * Asks the server for the latest version ({"version","url"}); the reply arrives as MSG_VERSION.
 */
public final class PollingTask implements Runnable {
    public final Handler handler;

    public PollingTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        new HttpFetchTask(AppState.BASE_URL + "/version", handler, AppState.MSG_VERSION).run();
    }
}
