/*
 * Holds the given string in a final field.
 */
package pdfobj;

/**
 * A PDF string such as (http://iso.org/pdf2/ssn).
 */
public final class StringObject extends BaseObject {
	public final String value;

	public StringObject(String value) {
		this.value = value;
	}
}
