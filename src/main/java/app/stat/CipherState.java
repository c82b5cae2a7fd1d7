/*
 * Mutable cipher working state: a block cipher, 16-byte nonce and block scratch arrays, last
 * block, and a tag.
 */
package app.stat;

public final class CipherState {
    public final byte[] nonceBuffer = new byte[16];
    public final byte[] block = new byte[16];
    public final BlockCipher key;
    public byte[] lastBlock;
    public byte[] tag;

    public CipherState(BlockCipher k) {
        key = k;
        tag = null;
    }
}
