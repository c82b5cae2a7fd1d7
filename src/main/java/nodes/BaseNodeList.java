/*
 * An ArrayList subtype; the list starts empty whatever capacity is given.
 */
package nodes;

import java.util.ArrayList;

/**
 * A typed list of structure nodes; the size given is the initial capacity.
 */
public class BaseNodeList<T> extends ArrayList<T> {

	public BaseNodeList(int size) {
		super(size);
	}
}
