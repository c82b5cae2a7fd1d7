/*
 * The JSON null value. Every JsonNull equals every other and all share one hash code.
 */
package json.core;

public final class JsonNull extends JsonElement {

	@Deprecated
	public JsonNull() {
	}

	/**
	 * The shared instance; extra instances built with the deprecated constructor still compare
	 * equal to it.
	 */
	public static final JsonNull INSTANCE = new JsonNull();

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj instanceof JsonNull;
	}

	@Override
	public int hashCode() {
		return JsonNull.class.hashCode();
	}
}
