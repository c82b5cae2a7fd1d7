/*
 * Declares two yes-or-no queries: whether something is empty and whether it is numeric.
 */
package json.core;

public interface Predicates {

	public abstract boolean isEmpty();

	public abstract boolean isNumeric();

}
