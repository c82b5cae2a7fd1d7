/*
 * An ordered JSON array backed by a mutable list, so equality and hashing follow its elements in
 * order.
 */
package json.core;

import java.util.ArrayList;
import java.util.Iterator;

public final class JsonArray extends JsonElement implements Iterable<JsonElement> {
	public final ArrayList<JsonElement> elements = new ArrayList<JsonElement>();

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof JsonArray && ((JsonArray) o).elements.equals(elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public Iterator<JsonElement> iterator() {
		// The iterator walks the live list, so removing through it changes this array.
		return elements.iterator();
	}
}
