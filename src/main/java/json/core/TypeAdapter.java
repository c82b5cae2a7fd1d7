/*
 * The base contract for writing a value of type T to a Gson JsonWriter and reading one back from a
 * JsonReader.
 */
package json.core;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public abstract class TypeAdapter<T> {

	public abstract void write(JsonWriter out, T value) throws IOException;

	public abstract T read(JsonReader in) throws IOException;
}
