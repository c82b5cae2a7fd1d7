/*
 * Adds to IdSupplier a single accessor that returns the OAID string.
 */
package app.stat;

public interface OaidSupplier extends IdSupplier {
    String getOAID();
}
