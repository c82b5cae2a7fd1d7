/*
 * Streams an HTTP body to a file and publishes its totals through volatile static fields, which
 * StatusPollTask reads from another thread. Because the fields are shared, only one download can
 * be tracked at a time.
 */
package task;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import files.FileUtils;
import state.AppState;

/**
 * Downloads the update to FileUtils.createDownloadFile(url), keeping its progress in the static
 * fields, and sends MSG_INSTALL once it is complete.
 */
public final class DownloadTask implements Runnable {
    /** Bytes expected (-1 until known) and bytes written. */
    public static volatile long total = -1;
    public static volatile long done;
    /** Until the download ends, well or not. */
    public static volatile boolean running;

    public final String url;
    public final Handler handler;

    public DownloadTask(String url, Handler handler) {
        this.url = url;
        this.handler = handler;
        // Resetting here rather than in run lets a poller started right after construction see
        // running before the thread starts.
        total = -1;
        done = 0;
        running = true;
    }

    @Override
    public void run() {
        File file = FileUtils.createDownloadFile(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getContentLength gives -1 when the length is unknown, which the poller shows as
            // kilobytes.
            total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                }
            }
            connection.disconnect();
            // Sent after try-with-resources has closed the file, so the receiver sees it complete;
            // a failure sends nothing.
            handler.sendEmptyMessage(AppState.MSG_INSTALL);
        } catch (IOException e) {
            Log.e("DownloadTask", url, e);
        } finally {
            // Cleared on success and failure alike, which ends StatusPollTask's loop.
            running = false;
        }
    }
}
