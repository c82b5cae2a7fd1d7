/*
 * A JSON object keyed by member name. Members are kept in Gson's insertion-ordered LinkedTreeMap,
 * and equality and hashing follow the map's entries.
 */
package json.core;

import com.google.gson.internal.LinkedTreeMap;

public final class JsonObject extends JsonElement {

	public final LinkedTreeMap<String, JsonElement> members = new LinkedTreeMap<String, JsonElement>();

	@Override
	public boolean equals(Object o) {
		// Map equality ignores entry order, so two objects with the same members added in
		// different orders are equal.
		return o == this || o instanceof JsonObject && ((JsonObject) o).members.equals(members);
	}

	@Override
	public int hashCode() {
		return members.hashCode();
	}
}
