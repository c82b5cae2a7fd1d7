package app.stat;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the statistics payload: AES-256 in counter mode, keyed by the SHA-256 of the key block,
 * with the 12-byte nonce and a zero 4-byte counter as IV. The ciphertext is as long as the input.
 */
public final class AeadCipher {

    public static void encrypt(byte[] nonce, byte[] keyBlock, ByteBuffer out, ByteBuffer in) throws GeneralSecurityException {
        // the block as RsaUtil.decryptRaw gives it: exactly the modulus byte length
        int byteLen = (new BigInteger(KeyParams.modulus).bitLength() + 7) >> 3;
        byte[] block = new byte[byteLen];
        int copied = Math.min(keyBlock.length, byteLen);
        System.arraycopy(keyBlock, keyBlock.length - copied, block, byteLen - copied, copied);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(block);
        byte[] iv = new byte[16];
        System.arraycopy(nonce, 0, iv, 0, 12);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        cipher.doFinal(in, out);
    }
}
