// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

/**
 * Repository status of one element's file.
 */
public interface ICmsStatus {
	boolean isVersioned();

	boolean isLocked();

	/** The lock, or null when not locked. */
	ICmsLock getLock();

	/** True when the repository holds a newer version than the working copy. */
	boolean needsUpdate();
}
