/*
 * Holds a ReaderAdapter, exposed to callers only as a plain Reader.
 */
package parse;

import java.io.Reader;

/**
 * A stream opened for parsing: the reader over its text.
 */
public final class ParsedStream {
	public final Reader reader;

	public ParsedStream(ReaderAdapter reader) {
		this.reader = reader;
	}
}
