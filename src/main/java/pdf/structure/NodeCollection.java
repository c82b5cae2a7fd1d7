/*
 * A BaseNodeList of StructNode whose constructor passes its size straight to the base list.
 */
package pdf.structure;

import nodes.BaseNodeList;
import nodes.StructNode;

public final class NodeCollection extends BaseNodeList<StructNode> {

	public NodeCollection(int size) {
		super(size);
	}
}
