/*
 * Runs beside a DownloadTask, reading its static counters once a second and posting the progress
 * text to the fragment's handler until the download stops running.
 */
package helper;

import com.example.magictools.ui.home.HomeFragment;

import java.util.Locale;

import state.AppState;
import task.DownloadTask;

/**
 * Reports the update download's progress to the home screen (MSG_UPDATING) every second until it
 * ends.
 */
public final class StatusPollTask extends Thread {
    public final HomeFragment fragment;

    public StatusPollTask(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // running is read before done, so once it reads false the final count is seen and
                // sent. If started before a DownloadTask is built, it sends once and stops.
                boolean running = DownloadTask.running;
                long total = DownloadTask.total;
                // A known length gives a percentage, so 512000 of 1024000 bytes shows as "50%"; an
                // unknown length (-1) shows the kilobytes done.
                String progress = total > 0 ? String.format(Locale.ROOT, "%d%%", DownloadTask.done * 100 / total)
                        : String.format(Locale.ROOT, "%d KB", DownloadTask.done / 1024);
                fragment.messageHandler.sendMessage(fragment.messageHandler.obtainMessage(AppState.MSG_UPDATING, progress));
                if (!running) {
                    return;
                }
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            // the screen went away
        }
    }
}
