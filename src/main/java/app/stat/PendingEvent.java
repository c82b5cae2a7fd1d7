/*
 * An immutable visit that endSession builds for the uploader; user is the inverse of the stored
 * page flag.
 */
package app.stat;

/**
 * A page visit of a closed session: page name, start, end, and whether the app named it itself.
 */
public final class PendingEvent {
    public final String name;
    public final long start;
    public final long end;
    public final boolean user;

    public PendingEvent(String name, long start, long end, boolean user) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.user = user;
    }
}
