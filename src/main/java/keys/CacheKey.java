package keys;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A cache key that feeds its bytes into a digest.
 */
public interface CacheKey extends Key {

	default void update(MessageDigest md) throws UnsupportedEncodingException {
		updateDiskCacheKey(md);
	}
}
