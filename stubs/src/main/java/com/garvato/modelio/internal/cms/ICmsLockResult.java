// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

import java.util.Collection;

/**
 * Outcome of taking repository locks.
 */
public interface ICmsLockResult {
	/** Elements locked by this call. */
	Collection<ObRef> getLockedElements();

	/** Elements the repository reports as already locked (by anyone, this working copy included). */
	Collection<ObRef> getAlreadyLockedElements();

	/** Other failures. */
	Collection<ICmsResultEntry> getLockFailures();
}
