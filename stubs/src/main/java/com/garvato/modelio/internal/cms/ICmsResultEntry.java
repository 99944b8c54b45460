// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

/**
 * One failed element of a driver operation, with the repository's message.
 */
public interface ICmsResultEntry {
	ObRef getRef();

	String getMessage();
}
