package app.stat;

/**
 * Told about exposure scans.
 */
public interface ScanListener {
}
