/*
 * PDF dictionary over a LinkedHashMap keyed by NameObject, whose value equality lets any equal
 * name find an entry.
 */
package pdfobj;

import java.util.LinkedHashMap;

/**
 * A PDF dictionary, its entries kept in insertion order.
 */
public class DictObject extends BaseObject {
	public final LinkedHashMap<NameObject, BaseObject> map = new LinkedHashMap<NameObject, BaseObject>();

	/**
	 * @param direct objects are held directly here, so both forms answer the same.
	 */
	public BaseObject get(NameObject key, boolean direct) {
		// The flag is ignored, so this is the same lookup as getEntry.
		return map.get(key);
	}

	public BaseObject getEntry(NameObject key) {
		return map.get(key);
	}

	public DictObject getAsDictionary(NameObject key) {
		BaseObject value = map.get(key);
		return value instanceof DictObject ? (DictObject) value : null;
	}

	public void put(NameObject key, BaseObject value) {
		// Putting a key that is already present replaces its value but keeps its first position in
		// the order.
		map.put(key, value);
	}
}
