// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.jni;

/**
 * The low-level session.
 */
public interface INativeModelingSession {

	/** @return true while a transaction is open */
	boolean hasLock();

	IAudit getAudit();

}
