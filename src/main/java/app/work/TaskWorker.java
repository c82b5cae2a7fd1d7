/*
 * Holds one task and a one-permit semaphore; perform runs the task on the caller's thread and then
 * reports that it ran.
 */
package app.work;

import app.stat.TaskCallbacks;

import java.util.concurrent.Semaphore;

/**
 * Runs the task its caller gives it, one at a time: a WorkRunnable releases the lock after each run.
 */
public final class TaskWorker {
    public final Semaphore lock = new Semaphore(1);
    public Runnable task;

    /** Runs the worker's task, if it has one, and tells the callback that it ran. */
    public static void perform(TaskWorker worker, TaskCallbacks.Callback callback) {
        // A null task runs nothing, and the callback is not told.
        if (worker.task != null) {
            worker.task.run();
            callback.onTaskRun(worker);
        }
    }
}
