package app.work;

import app.stat.TaskCallbacks;

import java.util.concurrent.Semaphore;

/**
 * Runs one task at a time: a WorkRunnable holds the lock while the task runs.
 */
public final class TaskWorker {
    public final Semaphore lock = new Semaphore(1);
    public Runnable task;

    public static void perform(TaskWorker worker, TaskCallbacks.Callback callback) {
        if (worker.task != null) {
            worker.task.run();
        }
    }
}
