/*
 * Declares an empty marker interface that carries no methods or behavior.
 */
package app.stat;

public interface Listener {
}
