// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import java.util.Date;

/**
 * A repository lock on an element's file.
 */
public interface ICmsLock {
	String getOwner();

	Date getDate();

	/** The lock comment, or null. */
	String getReason();

	/** True when this working copy holds the lock token. */
	boolean isLocal();
}
