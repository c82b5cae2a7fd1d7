/*
 * Wraps a namespace dictionary, either a new one with its /NS string set or an existing one.
 * getNamespaceName returns null when /NS is missing or is not a string, and modified only records
 * that markModified was called.
 */
package document;

import pdfobj.BaseObject;
import pdfobj.DictObject;
import pdfobj.NameObject;
import pdfobj.StringObject;

/**
 * A structure namespace dictionary; its name is the /NS string.
 */
public final class Namespace {
	public final DictObject entries;
	public boolean modified;

	public Namespace(String nsName) {
		entries = new DictObject();
		entries.put(NameObject.NS, new StringObject(nsName));
	}

	public Namespace(DictObject entries) {
		this.entries = entries;
	}

	public void markModified() {
		modified = true;
	}

	public String getNamespaceName() {
		BaseObject name = entries.getEntry(NameObject.NS);
		return name instanceof StringObject ? ((StringObject) name).value : null;
	}
}
