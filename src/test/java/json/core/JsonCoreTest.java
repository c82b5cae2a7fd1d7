/*
 * Checks the json.core adapters and element classes without Android. write and read wrap a
 * JsonWriter over a StringWriter and a JsonReader over a StringReader, so each case is one string
 * in and one value out. The atomic adapters delegate to DoubleTypeAdapter, and the element classes
 * compare by value.
 */
package json.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import org.junit.Test;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class JsonCoreTest {

	private static <T> String write(TypeAdapter<T> adapter, T value) throws IOException {
		StringWriter out = new StringWriter();
		adapter.write(new JsonWriter(out), value);
		return out.toString();
	}

	private static <T> T read(TypeAdapter<T> adapter, String json) throws IOException {
		return adapter.read(new JsonReader(new StringReader(json)));
	}

	@Test
	public void atomicLongArrayRoundTrip() throws IOException {
		// Reads go through the double delegate, so 2.9 becomes 2 and the array prints as [1, 2,
		// 3]; an empty JSON array gives length 0.
		AtomicLongArrayTypeAdapter adapter = new AtomicLongArrayTypeAdapter(new DoubleTypeAdapter());
		assertEquals("[1,2,3]", write(adapter, new AtomicLongArray(new long[] {1, 2, 3})));
		assertEquals("[1, 2, 3]", read(adapter, "[1,2.9,3]").toString());
		assertEquals(0, read(adapter, "[]").length());
	}

	@Test
	public void atomicLongRoundTripAndNull() throws IOException {
		AtomicLongTypeAdapter adapter = new AtomicLongTypeAdapter(new DoubleTypeAdapter());
		assertEquals("5", write(adapter, new AtomicLong(5)));
		assertEquals(2, read(adapter, "2.9").get());
		// A JSON null gives the atomic no value and throws NullPointerException rather than
		// yielding null.
		assertThrows(NullPointerException.class, () -> read(adapter, "null"));
	}

	@Test
	public void doubleAndFloatNumbers() throws IOException {
		DoubleTypeAdapter doubles = new DoubleTypeAdapter();
		assertEquals("1.5", write(doubles, 1.5));
		// A Long written through the double adapter prints as 3, not 3.0. NaN is refused because
		// JSON has no NaN literal.
		assertEquals("3", write(doubles, 3L));
		assertEquals("null", write(doubles, null));
		assertEquals(3.0, read(doubles, "3"));
		assertNull(read(doubles, "null"));
		assertThrows(IllegalArgumentException.class, () -> write(doubles, Double.NaN));

		FloatTypeAdapter floats = new FloatTypeAdapter();
		assertEquals(0.1f, read(floats, "0.1"));
		assertEquals("1.5", write(floats, 1.5f));
		// 1e39 lies beyond float's largest finite value, about 3.4e38, so the write is refused.
		assertThrows(IllegalArgumentException.class, () -> write(floats, 1e39));
	}

	@Test
	public void nullSafeKeepsNullFromDelegate() throws IOException {
		// A delegate that fails if touched shows NullSafeTypeAdapter handles null on both sides by
		// itself.
		TypeAdapter<Object> failing = new TypeAdapter<Object>() {
			@Override
			public void write(JsonWriter out, Object value) {
				throw new AssertionError();
			}

			@Override
			public Object read(JsonReader in) {
				throw new AssertionError();
			}
		};
		NullSafeTypeAdapter adapter = new NullSafeTypeAdapter(failing);
		assertEquals("null", write(adapter, null));
		assertNull(read(adapter, "null"));
	}

	@Test
	public void elementsToString() {
		JsonArray array = new JsonArray();
		array.elements.add(new JsonPrimitive(1));
		array.elements.add(new JsonPrimitive("x"));
		array.elements.add(JsonNull.INSTANCE);
		array.elements.add(new JsonPrimitive(true));
		JsonObject object = new JsonObject();
		object.members.put("b", new JsonPrimitive(2.5));
		object.members.put("a", array);
		// Members keep insertion order, b before a, and strings are escaped. A NaN primitive
		// prints as NaN even though the adapter refuses it.
		assertEquals("{\"b\":2.5,\"a\":[1,\"x\",null,true]}", object.toString());
		assertEquals("\"a\\\"b\"", new JsonPrimitive("a\"b").toString());
		assertEquals("null", JsonNull.INSTANCE.toString());
		assertEquals("NaN", new JsonPrimitive(Double.NaN).toString());
	}

	@Test
	public void primitiveEqualityAndValues() {
		// Numbers compare by value across Integer, Long and Double, a string never equals a
		// number, and the hash of 5 is 5.
		assertEquals(new JsonPrimitive(1), new JsonPrimitive(1L));
		assertEquals(new JsonPrimitive(1), new JsonPrimitive(1.0));
		assertNotEquals(new JsonPrimitive("1"), new JsonPrimitive(1));
		assertEquals(5, new JsonPrimitive(5).hashCode());
		// String primitives convert on demand, and TRUE reads as true whatever its case.
		assertEquals(12, new JsonPrimitive("12").getAsNumber().intValue());
		assertTrue(new JsonPrimitive("TRUE").getAsBoolean());
	}

	@Test
	public void objectsEqualWhateverTheOrder() {
		JsonObject first = new JsonObject();
		first.members.put("a", new JsonPrimitive(1));
		first.members.put("b", new JsonPrimitive("x"));
		JsonObject second = new JsonObject();
		second.members.put("b", new JsonPrimitive("x"));
		second.members.put("a", new JsonPrimitive(1));
		// Equality and hash ignore the order in which members were put.
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
	}
}
