/*
 * A ByteArrayInputStream over the given bytes, which a ReaderAdapter reads.
 */
package parse;

import java.io.ByteArrayInputStream;

public final class ByteArrayInput extends ByteArrayInputStream {

	public ByteArrayInput(byte[] data) {
		super(data);
	}
}
