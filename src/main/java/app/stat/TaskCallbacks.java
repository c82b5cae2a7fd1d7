/*
 * Holds the callback interface that TaskWorker.perform calls after running a task.
 */
package app.stat;

import app.work.TaskWorker;

public final class TaskCallbacks {

    /** Told when a worker's task has run. */
    public interface Callback {
        void onTaskRun(TaskWorker worker);
    }
}
