/*
 * Writes an AtomicLong as a single JSON number through a Number adapter, and reads one back into a
 * new AtomicLong.
 */
package json.core;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public final class AtomicLongTypeAdapter extends TypeAdapter<AtomicLong> {
	public final TypeAdapter<Number> valueAdapter;

	public AtomicLongTypeAdapter(TypeAdapter<Number> valueAdapter) {
		this.valueAdapter = valueAdapter;
	}

	@Override
	public void write(JsonWriter out, AtomicLong value) throws IOException {
		valueAdapter.write(out, value.get());
	}

	@Override
	public AtomicLong read(JsonReader in) throws IOException {
		Number value = valueAdapter.read(in);
		// longValue drops any fractional part, so a read 7.8 gives 7.
		return new AtomicLong(value.longValue());
	}
}
