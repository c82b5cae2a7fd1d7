/*
 * Callback that receives one OAID string for an implementer to keep.
 */
package app.stat;

public interface OaidSaver {
    void saveOaid(String oaid);
}
