package app.stat;

/**
 * A click on a tracked view.
 */
public final class ViewRecord {
}
