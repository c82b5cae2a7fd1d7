/*
 * Maps watermark spinner kinds to option codes 1..n, and maps a code back to its zero-based
 * position.
 */
package app.stat;

public final class SpinnerOptions {
    /** Kind 4: watermark positions (array watermark_position_options). */
    public static final int WATERMARK_POSITION = 4;
    /** Kind 5: watermark fonts (array watermark_font_options). */
    public static final int WATERMARK_FONT = 5;

    /** The codes of a kind's options, 1..n in the order of its string-array. */
    public static int[] values(int kind) {
        // values(4) gives {1,2,3,4,5}, values(5) gives {1,2,3,4}, and any other kind gives an
        // empty array.
        int count = kind == WATERMARK_POSITION ? 5 : kind == WATERMARK_FONT ? 4 : 0;
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /** The ordinal of a code (codes start at 1). */
    public static int getMode(int code) {
        // getMode(3) is 2; there is no range check, so 0 gives -1.
        return code - 1;
    }

    private SpinnerOptions() {
    }
}
