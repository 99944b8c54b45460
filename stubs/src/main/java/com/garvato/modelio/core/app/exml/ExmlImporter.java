// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.jni.INativeModelingSession;

import java.io.File;
import java.io.IOException;

/**
 * Loads queued exml files into a session's model.
 */
public class ExmlImporter {

	public ExmlImporter(INativeModelingSession session) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public void setProblemReporter(IProblemReporter reporter) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** Queues a file for the next execute(). */
	public void addFile(File file) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** Creates or updates the elements of the queued files. */
	public void execute() throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** Gives element the identifier id. */
	public void swapTo(IElement element, String id) {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
