/*
 * Converts an AtomicLongArray to and from a JSON array, passing each element through a Number
 * adapter. Writing emits the elements in index order. Reading collects every element into a list
 * first, because the array's length must be known before it can be created, and then copies them
 * in.
 */
package json.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public final class AtomicLongArrayTypeAdapter extends TypeAdapter<AtomicLongArray> {

	public final TypeAdapter<Number> elementAdapter;

	public AtomicLongArrayTypeAdapter(TypeAdapter<Number> elementAdapter) {
		this.elementAdapter = elementAdapter;
	}

	@Override
	public void write(JsonWriter out, AtomicLongArray value) throws IOException {
		out.beginArray();
		int length = value.length();
		for (int i = 0; i < length; i++) {
			elementAdapter.write(out, value.get(i));
		}
		out.endArray();
	}

	@Override
	public AtomicLongArray read(JsonReader in) throws IOException {
		List<Long> list = new ArrayList<Long>();
		in.beginArray();
		while (in.hasNext()) {
			// The element adapter may return any Number, and longValue drops any fraction, so a
			// read 2.9 is stored as 2.
			long value = ((Number) elementAdapter.read(in)).longValue();
			list.add(Long.valueOf(value));
		}
		in.endArray();
		int length = list.size();
		AtomicLongArray array = new AtomicLongArray(length);
		for (int i = 0; i < length; ++i) {
			array.set(i, list.get(i).longValue());
		}
		return array;
	}
}
