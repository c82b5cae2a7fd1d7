package json.core;

/**
 * Unchecked base for JSON failures, so callers need not declare it.
 */
public class JsonException extends RuntimeException {

	// both variants build the same exception
	public JsonException(String msg, int variant) {
		super(msg);
	}

	public JsonException(Exception e) {
		super(e);
	}

	public JsonException(String message, Exception e) {
		super(message, e);
	}
}
