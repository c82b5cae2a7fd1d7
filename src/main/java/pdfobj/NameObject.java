/*
 * PDF name; equality and hashing use only the string value, so new instances work as map keys
 * alongside the constants.
 */
package pdfobj;

/**
 * A PDF name such as /P; equal names have equal values.
 */
public final class NameObject extends BaseObject {
	public static final NameObject TARGET = new NameObject("T");
	public static final NameObject TARGET_OPTIONS = new NameObject("TargetOptions");
	public static final NameObject ROLE_MAP_NS = new NameObject("RoleMapNS");
	public static final NameObject NS = new NameObject("NS");

	private final String value;

	public NameObject(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean isName() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// new NameObject("NS") equals NS, so it finds a DictObject entry that was stored under NS.
		return o instanceof NameObject && ((NameObject) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
