/*
 * A BaseNodeList of StructNode whose constructor passes its size to the base list. ChildItem is an
 * empty StructNode subclass nested here.
 */
package pdf.structure;

import nodes.BaseNodeList;
import nodes.StructNode;

public final class ElementList extends BaseNodeList<StructNode> {

	public static final class ChildItem extends StructNode {
	}

	public ElementList(int size) {
		super(size);
	}
}
