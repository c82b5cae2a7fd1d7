/*
 * Holds two dictionaries: put writes only into entries, while getDictionary returns roleMap, so
 * values added with put never appear in the returned dictionary.
 */
package document;

import pdfobj.BaseObject;
import pdfobj.DictObject;
import pdfobj.NameObject;

/**
 * A tagged document: its entries and its role map (role name to mapped role).
 */
public final class DocumentModel {
	public final DictObject entries = new DictObject();
	public final DictObject roleMap = new DictObject();

	/**
	 * @return the role map of the default namespace.
	 */
	public DictObject getDictionary() {
		return roleMap;
	}

	public void put(NameObject key, BaseObject value) {
		entries.put(key, value);
	}
}
