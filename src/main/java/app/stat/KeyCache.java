package app.stat;

/**
 * The payload key block, computed once from KeyParams.
 */
public class KeyCache {
    public static byte[] key;
}
