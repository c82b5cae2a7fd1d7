/*
 * Runs a worker's task with its callback as a Runnable, then releases the worker's lock whether
 * the task returns or throws.
 */
package app.work;

import app.stat.TaskCallbacks;

public final class WorkRunnable implements Runnable {
    public final TaskWorker worker;
    public final TaskCallbacks.Callback callback;

    public WorkRunnable(TaskWorker worker, TaskCallbacks.Callback callback) {
        this.worker = worker;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            TaskWorker.perform(worker, callback);
        } finally {
            // Sits in finally so an exception from perform still releases the lock.
            worker.lock.release();
        }
    }
}
