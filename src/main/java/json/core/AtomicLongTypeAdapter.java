package json.core;

import java.util.concurrent.atomic.AtomicLong;

import stream.JsonReader;
import stream.JsonWriter;

public final class AtomicLongTypeAdapter extends TypeAdapter<AtomicLong> {
	public final TypeAdapter<Number> valueAdapter;

	public AtomicLongTypeAdapter(TypeAdapter<Number> valueAdapter) {
		this.valueAdapter = valueAdapter;
	}

	@Override
	public void write(JsonWriter out, AtomicLong value) {
		valueAdapter.write(out, value.get());
	}

	@Override
	public AtomicLong read(JsonReader in) {
		// A null from valueAdapter makes longValue throw. A fractional value is truncated, e.g.
		// 2.9 becomes 2.
		Number value = valueAdapter.read(in);
		return new AtomicLong(value.longValue());
	}
}
