package json.core;

import bind.TypeAdapters;

import java.io.IOException;
import java.io.StringWriter;

import stream.JsonWriter;

public abstract class JsonElement {

	@Override
	public final String toString() {
		try {
			// lets the catch clause below name the checked exception
			if (false) {
				throw (IOException) null;
			}
			StringWriter stringWriter = new StringWriter();
			JsonWriter jsonWriter = new JsonWriter(stringWriter);
			jsonWriter.lenient = true;
			TypeAdapters.JSON_ELEMENT.write(jsonWriter, this);
			return stringWriter.toString();
		} catch (IOException e) {
			// Writing to a StringWriter cannot fail, so an IOException here is treated as
			// impossible.
			throw new AssertionError(e);
		}
	}
}
