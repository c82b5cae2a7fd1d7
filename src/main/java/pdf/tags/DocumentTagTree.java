/*
 * An error logger that holds a tag state, reaches the document through it, and can set the
 * document's TARGET entry from a source element.
 */
package pdf.tags;

import app.stat.ErrorLogger;
import app.stat.ObjectBuilder;

import document.DocumentModel;
import document.TargetElement;

import java.util.Collections;

import pdfobj.BaseObject;
import pdfobj.NameObject;

public final class DocumentTagTree extends ErrorLogger {
	public final TagState state;

	public DocumentTagTree(TagState state) {
		// Keeps a new TagState built from the argument, not the caller's instance.
		this.state = new TagState(state);
	}

	/**
	 * A null source leaves the document unchanged; this is returned in both cases, so calls can be
	 * chained.
	 */
	public ErrorLogger setTarget(TargetElement iSource) {
		if (iSource != null) {
			// Builds the target from the document dictionary, a one-element list holding the
			// source, and the document's TARGET_OPTIONS entry.
			BaseObject k = ObjectBuilder.build(this.getDocument().getDictionary(), 0, Collections.singletonList(iSource), getDocument().entries.getEntry(NameObject.TARGET_OPTIONS));
			DocumentModel document = this.getDocument();
			// getClass throws NullPointerException if the document is null, before put is reached.
			document.getClass();
			document.put(NameObject.TARGET, k);
		}

		return this;
	}

	public DocumentModel getDocument() {
		return state.getDocument();
	}
}
