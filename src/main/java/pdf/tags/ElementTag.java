/*
 * A named tag holding a raw item list and a list of child tag states; getChildren exposes the
 * children read-only.
 */
package pdf.tags;

import app.stat.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ElementTag extends ErrorLogger {
	public final ArrayList items;
	public String name;
	public final ArrayList<TagState> children;

	public ElementTag(String name) {
		this.items = new ArrayList<>();
		this.children = new ArrayList<>();
		this.name = name;
	}

	public List<TagState> getChildren() {
		// The view is live: later additions to children show through it, but callers cannot change
		// the list through it.
		return Collections.unmodifiableList(this.children);
	}
}
