// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.jni;

/**
 * The model audit, which can be switched off during bulk changes.
 */
public interface IAudit {

	void enable();

	void disable();

}
