package app.stat;

public final class SpinnerOptions {

    /** The ordinal of a code (codes start at 1). */
    public static int getMode(int code) {
        return code - 1;
    }

    private SpinnerOptions() {
    }
}
