/*
 * An unchecked exception for malformed JSON. The message-only constructor passes variant 0, and
 * the two-argument form keeps the ParseException as its cause.
 */
package json.core;

import java.text.ParseException;

public final class JsonSyntaxException extends JsonException {
	public JsonSyntaxException(String msg) {
		super(msg, 0);
	}

	public JsonSyntaxException(Exception e) {
		super(e);
	}

	public JsonSyntaxException(String message, ParseException e) {
		super(message, e);
	}
}
