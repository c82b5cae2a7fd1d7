/*
 * Holds an RSA public key's modulus and exponent, each read by BigInteger as big-endian
 * two's-complement bytes.
 */
package app.stat;

import java.math.BigInteger;

public final class RsaPublicKeyParams {
    public final BigInteger exponent;
    public final BigInteger modulus;

    public RsaPublicKeyParams(byte[] modulusBytes, byte[] exponentBytes) {
        super();
        this.modulus = new BigInteger(modulusBytes);
        this.exponent = new BigInteger(exponentBytes);
    }
}
