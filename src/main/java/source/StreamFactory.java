/*
 * Opens the resource named by url as a ParsedStream for parsing.
 */
package source;

import parse.ParsedStream;

public interface StreamFactory {

	ParsedStream openStream(String url);
}
