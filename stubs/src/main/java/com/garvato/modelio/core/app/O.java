// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.app;

import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.documents.DocumentFormatsRegistry;

/**
 * The host application singleton.
 */
public class O {

	private static final O DEFAULT = new O();

	private volatile IModelingSession modelingSession;

	private final DocumentFormatsRegistry documentFormatsRegistry = new DocumentFormatsRegistry();

	public static O getDefault() {
		return DEFAULT;
	}

	/** @return the core session of the current project, or null */
	public IModelingSession getModelingSession() {
		return this.modelingSession;
	}

	/**
	 * Stand-in own: makes this session's project the current one.
	 */
	public void setModelingSession(IModelingSession session) {
		this.modelingSession = session;
	}

	public DocumentFormatsRegistry getDocumentFormatsRegistry() {
		return this.documentFormatsRegistry;
	}

}
