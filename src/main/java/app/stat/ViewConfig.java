/*
 * Shared threshold settings, read when deciding whether a list item counts as seen.
 */
package app.stat;

public final class ViewConfig {
    public static final ViewConfig INSTANCE = new ViewConfig();

    /** Percent of a list item that must show for it to count as seen. */
    public float visibleRate = 50;
}
