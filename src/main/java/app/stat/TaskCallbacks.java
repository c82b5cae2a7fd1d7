package app.stat;

public final class TaskCallbacks {

    /** Told when a worker's task has run. */
    public interface Callback {
    }
}
