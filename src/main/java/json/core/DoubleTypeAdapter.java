package json.core;

import stream.JsonReader;
import stream.JsonWriter;

/**
 * Writes and reads numbers as doubles, and null maps to a JSON null in both directions.
 */
public final class DoubleTypeAdapter extends TypeAdapter<Number> {

	@Override
	public void write(JsonWriter out, Number value) {
		if (value == null) {
			out.nullValue();
		} else {
			if (Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue())) {
				throw new IllegalArgumentException(value + " is not a valid double value as per JSON specification.");
			}
			out.value(value);
		}
	}

	@Override
	public Number read(JsonReader in) {
		if (in.peek() == 9) {
			in.nextNull();
			return null;
		}
		return in.nextDouble();
	}
}
