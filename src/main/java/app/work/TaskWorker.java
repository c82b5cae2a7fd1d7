package app.work;

import app.stat.TaskCallbacks;

import java.util.concurrent.Semaphore;

/**
 * A worker whose lock a WorkRunnable releases after each run. Nothing in the app gives it work,
 * so perform has nothing to do.
 */
public final class TaskWorker {
    public final Semaphore lock = new Semaphore(1);

    public static void perform(TaskWorker worker, TaskCallbacks.Callback callback) {
    }
}
