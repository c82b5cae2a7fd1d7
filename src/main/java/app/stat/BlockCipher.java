package app.stat;

/**
 * The key of a block cipher state.
 */
public interface BlockCipher {
}
