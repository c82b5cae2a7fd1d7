/*
 * Supplies an object on demand; the type parameter does not constrain the returned Object.
 */
package json.core;

public interface ObjectProvider<T> {

	public abstract Object get();
}
