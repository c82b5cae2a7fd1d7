/*
 * Holds one DocumentModel; the copy constructor shares the same instance rather than copying it.
 */
package pdf.tags;

import document.DocumentModel;

/**
 * The document that tagging works on.
 */
public final class TagState {
	private final DocumentModel document;

	public TagState(DocumentModel document) {
		this.document = document;
	}

	public TagState(TagState other) {
		this(other.document);
	}

	public DocumentModel getDocument() {
		return document;
	}
}
