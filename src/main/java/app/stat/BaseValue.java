package app.stat;

/**
 * A value with a kind.
 */
public class BaseValue {
    public final int kind;

    public BaseValue(int kind) {
        this.kind = kind;
    }
}
