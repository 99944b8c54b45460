// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.io.File;
import java.io.IOException;

/**
 * Writes a CMS node to its exml file.
 */
public class ExmlExporter {

	public ExmlExporter() {
	}

	/** Writes element (with its parts) into file, in the given format version. */
	public void export(IElement element, File file, int version) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
