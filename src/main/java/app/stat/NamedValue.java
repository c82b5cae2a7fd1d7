/*
 * Returns the name field as the OAID; it is null until assigned.
 */
package app.stat;

public final class NamedValue extends BaseValue implements OaidSupplier {
    public String name;

    public NamedValue() {
        super(0);
    }

    @Override
    public final String getOAID() {
        return name;
    }
}
