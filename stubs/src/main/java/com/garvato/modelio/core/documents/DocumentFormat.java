// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.documents;

/**
 * A document format and its editor provider.
 */
public class DocumentFormat {

	private final IDocumentEditorProvider editorProvider = document -> {
		// The stand-in opens no document editor, so there is nothing to save.
	};

	public IDocumentEditorProvider getEditorProvider() {
		return this.editorProvider;
	}

}
