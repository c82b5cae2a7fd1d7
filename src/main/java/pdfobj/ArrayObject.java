/*
 * PDF array over a list of BaseObject items; the typed getters check the element's class and
 * answer null on a mismatch instead of throwing.
 */
package pdfobj;

import java.util.ArrayList;

/**
 * A PDF array; the typed getters answer null for an element of another type.
 */
public final class ArrayObject extends BaseObject {
	public final ArrayList<BaseObject> items = new ArrayList<BaseObject>();

	@Override
	public boolean isArray() {
		return true;
	}

	public int size() {
		return items.size();
	}

	public NameObject getAsName(int index) {
		// An index outside the list still throws IndexOutOfBoundsException from ArrayList.get.
		BaseObject item = items.get(index);
		return item instanceof NameObject ? (NameObject) item : null;
	}

	public DictObject getAsDictionary(int index) {
		BaseObject item = items.get(index);
		return item instanceof DictObject ? (DictObject) item : null;
	}
}
