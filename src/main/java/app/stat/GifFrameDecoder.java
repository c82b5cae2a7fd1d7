/*
 * Plays the role picked by its constructor. As a Glide ResourceDecoder it pulls the next frame
 * from a GifDecoder and wraps it in a pooled BitmapResource. With an AeadCipher it encrypts data
 * and prepends a random 12-byte nonce. Other constructors hold a LinkedHashSet or a null-filled
 * list. The encryption key is computed once by modular exponentiation of KeyParams values and
 * cached in KeyCache.
 */
package app.stat;

import android.graphics.Bitmap;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class GifFrameDecoder implements ResourceDecoder {

    /**
     * Its type depends on the constructor. encrypt needs the (type, size) constructor with type
     * not 2, and decode needs the BitmapPool one. Any other pairing throws ClassCastException.
     */
    public final Object wrapped;

    public GifFrameDecoder(BitmapPool bitmapPool) {
        wrapped = bitmapPool;
    }

    public GifFrameDecoder(int type, int size) {
        switch (type){
            case 2:
                wrapped = new LinkedHashSet();
                break;

            default:
                wrapped = new AeadCipher();
                break;
        }

    }

    public GifFrameDecoder(int size) {
        // Prefills size null slots so that indexed set calls from 0 to size-1 work; a negative
        // size makes ArrayList throw.
        wrapped = new ArrayList(size);

        for(int i=0 ; i<size ; i++ ) {

            ((List)wrapped).add(null);
        }
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        ((AeadCipher) wrapped).getClass();
        // 2147483635 + 12 equals Integer.MAX_VALUE, so the nonce-prefixed buffer size cannot
        // overflow int.
        if (data.length > 2147483635) {
            throw new GeneralSecurityException("data too long");
        }
        ByteBuffer output = ByteBuffer.allocate(data.length + 12);
        if (output.remaining() - 12 < data.length) {
            throw new IllegalArgumentException("data output is too small");
        }
        byte[] nonce = new byte[12];
        // A fresh random nonce per call means equal inputs give different outputs.
        new SecureRandom().nextBytes(nonce);
        output.put(nonce);
        byte[] key = KeyCache.key;
        // Only the first call pays for modPow; later calls reuse KeyCache.key.
        if (key == null) {
            // 首次使用时计算密钥并缓存
            key = new BigInteger(KeyParams.encryptedKey).modPow(new BigInteger(KeyParams.exponent), new BigInteger(KeyParams.modulus)).toByteArray();
            KeyCache.key = key;
        }
        // output is positioned just after the nonce when handed over, and the whole backing array
        // is returned.
        AeadCipher.encrypt(nonce, key, output, ByteBuffer.wrap(data));
        return output.array();
    }

    @Override
    public String getId() {
        return "GifFrameResourceDecoder.com.bumptech.glide.load.resource.gif";
    }

    @Override
    public Resource decode(Object o, int width, int height) {
        // A null next frame yields a null Resource rather than an exception.
        Bitmap frameBitmap = ((GifDecoder) o).getNextFrame();
        BitmapPool pool = (BitmapPool) wrapped;
        return frameBitmap == null ? null : new BitmapResource(frameBitmap, pool);
    }

}
