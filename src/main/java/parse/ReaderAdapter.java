/*
 * Reads a ByteArrayInput as characters, always decoding them as UTF-8.
 */
package parse;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ReaderAdapter extends InputStreamReader {

	public ReaderAdapter(ByteArrayInput in) {
		super(in, StandardCharsets.UTF_8);
	}
}
