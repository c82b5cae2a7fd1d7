/*
 * An unchecked exception for JSON input and output failures. The message-only constructor forwards
 * to JsonException with variant 0.
 */
package json.core;

public final class JsonIOException extends JsonException {

	public JsonIOException(String msg) {
		super(msg, 0);
	}

	public JsonIOException(Exception cause) {
		super(cause);
	}

	public JsonIOException(String message, SecurityException e) {
		super(message, e);
	}
}
