package stream;

import java.io.IOException;
import java.io.Reader;

import json.core.JsonIOException;

/**
 * Unchecked facade over Gson's JsonReader: every IOException becomes a JsonIOException. peek
 * answers the token as a number, Gson's JsonToken ordinal + 1 (9 is NULL).
 */
public final class JsonReader {
	private final com.google.gson.stream.JsonReader reader;

	public JsonReader(Reader in) {
		reader = new com.google.gson.stream.JsonReader(in);
	}

	private interface Call<T> {
		T run(com.google.gson.stream.JsonReader reader) throws IOException;
	}

	private <T> T call(Call<T> call) {
		try {
			return call.run(reader);
		} catch (IOException e) {
			throw new JsonIOException(e);
		}
	}

	public int peek() {
		return call(r -> r.peek().ordinal() + 1);
	}

	public void beginArray() {
		call(r -> { r.beginArray(); return null; });
	}

	public boolean hasNext() {
		return call(r -> r.hasNext());
	}

	public void endArray() {
		call(r -> { r.endArray(); return null; });
	}

	public void nextNull() {
		call(r -> { r.nextNull(); return null; });
	}

	public double nextDouble() {
		return call(r -> r.nextDouble());
	}
}
