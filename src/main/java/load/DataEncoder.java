/*
 * Glide encoder adapter: implementers write to a BufferedOutputStream, while the default method
 * wraps Glide's stream and flushes it.
 */
package load;

import com.bumptech.glide.load.Encoder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An encoder that writes through a buffered stream.
 */
public interface DataEncoder<T> extends Encoder<T> {

	boolean encode(T data, BufferedOutputStream stream);

	@Override
	default boolean encode(T data, OutputStream os) {
		BufferedOutputStream stream = new BufferedOutputStream(os);
		boolean written = encode(data, stream);
		try {
			// The flush pushes buffered bytes into os without closing it, so os stays with its
			// caller; a failed flush reports false.
			stream.flush();
		} catch (IOException e) {
			return false;
		}
		return written;
	}
}
