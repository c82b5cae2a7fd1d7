package json.core;

import stream.JsonReader;
import stream.JsonWriter;

/**
 * On write the delegate never receives null. On read, a peek of 9 is consumed here and the
 * delegate is not called.
 */
public final class NullSafeTypeAdapter extends TypeAdapter<Object> {

	public final TypeAdapter delegate;

	public NullSafeTypeAdapter(TypeAdapter delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object read(JsonReader in) {
		if (in.peek() == 9) {
			in.nextNull();
			return null;
		} else {
			Object value = delegate.read(in);
			return value;
		}
	}

	@Override
	public void write(JsonWriter out, Object value) {
		if (value == null) {
			out.nullValue();
		} else {
			delegate.write(out, value);
		}
	}
}
