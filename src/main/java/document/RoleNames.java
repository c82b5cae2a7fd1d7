/*
 * Wraps a role string in a new NameObject, equal by value to any other.
 */
package document;

import pdfobj.NameObject;

public final class RoleNames {

	public static NameObject fromString(String role) {
		return new NameObject(role);
	}

	private RoleNames() {
	}
}
