/*
 * Base of the PDF objects; a subclass overrides one of the tests to answer true.
 */
package pdfobj;

/**
 * A PDF object: a name, an array, a dictionary or a string.
 */
public abstract class BaseObject {

	public boolean isName() {
		return false;
	}

	public boolean isArray() {
		return false;
	}
}
