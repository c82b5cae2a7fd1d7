package app.stat;

/**
 * Supplies a device id.
 */
public interface IdSupplier {
}
