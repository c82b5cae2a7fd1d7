package json.core;

import stream.JsonReader;
import stream.JsonWriter;

/**
 * Converts one value of type T to and from a JSON stream.
 */
public abstract class TypeAdapter<T> {

	public abstract void write(JsonWriter out, T value);

	public abstract T read(JsonReader in);
}
