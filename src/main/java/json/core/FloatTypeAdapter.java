/*
 * Reads and writes a Number as a JSON float, and passes JSON null through in both directions.
 */
package json.core;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class FloatTypeAdapter extends TypeAdapter<Number> {

	@Override
	public void write(JsonWriter out, Number value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			// The check uses the float value, so a Double such as 1e300 overflows to float
			// infinity and is rejected even though it is finite as a double.
			if (Float.isNaN(value.floatValue()) || Float.isInfinite(value.floatValue())) {
				throw new IllegalArgumentException(value + " is not a valid double value as per JSON specification.");
			}
			out.value(value);
		}
	}

	@Override
	public Number read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// The value is parsed as a double and then narrowed, so precision beyond float is lost.
		return (float) in.nextDouble();
	}
}
