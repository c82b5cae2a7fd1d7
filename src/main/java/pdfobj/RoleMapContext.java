/*
 * Carries one DocumentModel; the field is public and can be replaced after construction.
 */
package pdfobj;

import document.DocumentModel;

/**
 * Where a RoleMapping finds the default namespace's role map: the document's.
 */
public final class RoleMapContext {
	public DocumentModel document;

	public RoleMapContext(DocumentModel document) {
		this.document = document;
	}
}
