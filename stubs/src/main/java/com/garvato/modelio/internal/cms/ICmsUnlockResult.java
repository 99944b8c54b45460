// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

import java.util.Collection;

/**
 * Outcome of releasing locks.
 */
public interface ICmsUnlockResult {
	/** Elements whose lock is held by another user or working copy. */
	Collection<ObRef> getLockedElseWhereElements();

	/** Other failures. */
	Collection<ICmsResultEntry> getLockFailures();
}
