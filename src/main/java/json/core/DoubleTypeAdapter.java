/*
 * Reads and writes a Number as a JSON double, and passes JSON null through in both directions.
 */
package json.core;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public final class DoubleTypeAdapter extends TypeAdapter<Number> {

	@Override
	public void write(JsonWriter out, Number value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			// JSON has no literal for NaN or infinity, so such values are rejected before anything
			// is written.
			if (Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue())) {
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
		// The number read is always returned as a Double.
		return in.nextDouble();
	}
}
