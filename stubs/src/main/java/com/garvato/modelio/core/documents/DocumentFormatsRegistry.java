// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.documents;

import com.garvato.modelio.api.model.uml.infrastructure.IExternDocument;

/**
 * The document formats known to the host. The stand-in knows one plain format.
 */
public class DocumentFormatsRegistry {

	private final DocumentFormat plain = new DocumentFormat();

	public DocumentFormat getFormat(IExternDocument document) {
		return this.plain;
	}

}
