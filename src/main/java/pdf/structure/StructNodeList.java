/*
 * A BaseNodeList of StructNode whose constructor passes its size to the base list. LeafNode is an
 * empty StructNode subclass nested here.
 */
package pdf.structure;

import nodes.BaseNodeList;
import nodes.StructNode;

public final class StructNodeList extends BaseNodeList<StructNode> {

	public static final class LeafNode extends StructNode {
	}

	public StructNodeList(int size) {
		super(size);
	}
}
