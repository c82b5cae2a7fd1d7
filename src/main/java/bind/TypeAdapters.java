/*
 * Serializes a tree of JsonElement values to a Gson JsonWriter by walking it recursively. The
 * adapter is write-only because read always throws UnsupportedOperationException, and the class
 * holds nothing but this constant.
 */
package bind;

import java.io.IOException;
import java.util.Map;

import json.core.JsonArray;
import json.core.JsonElement;
import json.core.JsonObject;
import json.core.JsonPrimitive;
import json.core.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public final class TypeAdapters {

	/** Writes a JsonElement tree; objects keep their members' insertion order. */
	public static final TypeAdapter<JsonElement> JSON_ELEMENT = new TypeAdapter<JsonElement>() {
		@Override
		public void write(JsonWriter out, JsonElement value) throws IOException {
			// Null, and any element that is not a primitive, array or object, is written as a JSON
			// null instead of failing, so a tree with such leaves still serializes.
			if (value == null || !(value instanceof JsonPrimitive || value instanceof JsonArray
					|| value instanceof JsonObject)) {
				out.nullValue();
			} else if (value instanceof JsonPrimitive) {
				Object primitive = ((JsonPrimitive) value).value;
				if (primitive instanceof Number) {
					out.value((Number) primitive);
				} else if (primitive instanceof Boolean) {
					out.value(((Boolean) primitive).booleanValue());
				} else {
					out.value((String) primitive);
				}
			} else if (value instanceof JsonArray) {
				out.beginArray();
				// Each element recurses back into write, so arrays and objects can nest to any
				// depth the tree has.
				for (JsonElement element : (JsonArray) value) {
					write(out, element);
				}
				out.endArray();
			} else {
				out.beginObject();
				for (Map.Entry<String, JsonElement> member : ((JsonObject) value).members.entrySet()) {
					out.name(member.getKey());
					write(out, member.getValue());
				}
				out.endObject();
			}
		}

		@Override
		public JsonElement read(JsonReader in) {
			throw new UnsupportedOperationException();
		}
	};

	private TypeAdapters() {
	}
}
