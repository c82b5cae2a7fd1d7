package stream;

import java.io.IOException;
import java.io.Writer;

import json.core.JsonIOException;

/**
 * Unchecked facade over Gson's JsonWriter: every IOException becomes a JsonIOException, and
 * lenient is applied before each call.
 */
public final class JsonWriter {
	public boolean lenient;

	private final com.google.gson.stream.JsonWriter writer;

	public JsonWriter(Writer out) {
		writer = new com.google.gson.stream.JsonWriter(out);
	}

	private interface Call {
		void run(com.google.gson.stream.JsonWriter writer) throws IOException;
	}

	private void call(Call call) {
		try {
			writer.setLenient(lenient);
			call.run(writer);
		} catch (IOException e) {
			throw new JsonIOException(e);
		}
	}

	public void beginArray() {
		call(w -> w.beginArray());
	}

	public void endArray() {
		call(w -> w.endArray());
	}

	public void beginObject() {
		call(w -> w.beginObject());
	}

	public void endObject() {
		call(w -> w.endObject());
	}

	public void name(String name) {
		call(w -> w.name(name));
	}

	public void nullValue() {
		call(w -> w.nullValue());
	}

	public void value(Number value) {
		call(w -> w.value(value));
	}

	public void value(String value) {
		call(w -> w.value(value));
	}

	public void value(boolean value) {
		call(w -> w.value(value));
	}
}
