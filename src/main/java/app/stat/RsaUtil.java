/*
 * Performs raw RSA public-key math with no padding handling. The input is raised to the exponent
 * modulo the modulus, and the result is returned at the modulus byte length.
 */
package app.stat;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

public final class RsaUtil {
    public static final SecureRandom secureRandom = new SecureRandom();

    public static byte[] decryptRaw(byte[] input, RsaPublicKeyParams params) throws BadPaddingException {
        BigInteger modulus = params.modulus;
        BigInteger exponent = params.exponent;
        byte[] result = null;
        BigInteger value = new BigInteger(1, input);
        if (value.compareTo(modulus) >= 0) {
            throw new BadPaddingException("Message is larger than modulus");
        }
        BigInteger decrypted = value.modPow(exponent, modulus);
        // For a 2048-bit modulus, byteLen is (2048+7)>>3 = 256. toByteArray may give 257 bytes
        // with a leading sign zero, which is stripped, or fewer bytes, which are zero-padded at
        // the front.
        int byteLen = (modulus.bitLength() + 7) >> 3;
        byte[] raw = decrypted.toByteArray();
        int rawLen = raw.length;
        if (rawLen == byteLen) {
            result = raw;
        } else if (rawLen == byteLen + 1 && raw[0] == 0) {
            byte[] trimmed = new byte[byteLen];
            System.arraycopy(raw, 1, trimmed, 0, byteLen);
            result = trimmed;
        } else if (rawLen < byteLen) {
            byte[] padded = new byte[byteLen];
            System.arraycopy(raw, 0, padded, byteLen - rawLen, rawLen);
            result = padded;
        }
        return result;
    }
}
