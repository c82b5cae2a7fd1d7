/*
 * Supplies a JsonElement on demand; get does not use the type parameter.
 */
package json.core;

public interface JsonElementProvider<T> {

	public abstract JsonElement get();
}
