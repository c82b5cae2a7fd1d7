/*
 * Holds one shared cache field that serves two separate roles depending on which constructor
 * filled it. One role is a 1000-entry Glide LruCache that maps Glide keys to hex SHA-256 strings.
 * The other is a byte array that openStream wraps into a parsed stream.
 */
package app.stat;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestCache implements source.StreamFactory {
    public Object cache;

    /**
     * Only type 1 creates the LRU cache; any other value leaves cache null, so computeDigestKey
     * needs an instance built with type 1.
     */
    public DigestCache(int type) {
        if (type != 1) {
            return;
        }
        this.cache = new LruCache(1000);
    }

    public DigestCache(byte[] data) {
        this.cache = data;
    }

    @Override
    public final parse.ParsedStream openStream(String url) {
        // The cast needs the byte-array constructor; on an instance holding the LRU map it throws
        // ClassCastException.
        byte[] input = (byte[]) cache;
        parse.ByteArrayInput in = new parse.ByteArrayInput(input);
        parse.ReaderAdapter reader = new parse.ReaderAdapter(in);
        return new parse.ParsedStream(reader);
    }

    public final String computeDigestKey(Key cacheKey) {
        String key = null;
        synchronized (cache) {
            key = (String) ((LruCache) cache).get(cacheKey);
        }
        // The lock is not held while hashing, so two threads missing on the same key may both
        // compute it and both store the same digest.
        if (key == null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                cacheKey.updateDiskCacheKey(md);
                byte[] digest = md.digest();
                key = Util.sha256BytesToHex(digest);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            synchronized (cache) {
                ((LruCache) cache).put(cacheKey, key);
            }
        }
        return key;
    }
}
