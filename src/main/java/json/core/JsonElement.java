/*
 * The base type of the JSON tree. toString renders any element as JSON text through the shared
 * JSON_ELEMENT adapter.
 */
package json.core;

import bind.TypeAdapters;

import java.io.IOException;
import java.io.StringWriter;

import com.google.gson.stream.JsonWriter;

public abstract class JsonElement {

	@Override
	public final String toString() {
		try {
			StringWriter stringWriter = new StringWriter();
			JsonWriter jsonWriter = new JsonWriter(stringWriter);
			// Lenient mode lets the writer emit values that strict mode refuses, such as NaN.
			jsonWriter.setLenient(true);
			TypeAdapters.JSON_ELEMENT.write(jsonWriter, this);
			return stringWriter.toString();
		} catch (IOException e) {
			// A StringWriter does no real I/O, so an IOException is not expected here.
			throw new AssertionError(e);
		}
	}
}
