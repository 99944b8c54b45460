// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.documents;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * Opens and saves the editors of documents of one format.
 */
public interface IDocumentEditorProvider {

	/** Saves the open editor of the document, if any, to its file. */
	void saveEditor(IElement document);

}
