// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

/**
 * Status of every element file of the working copy, taken at once.
 */
public interface IStatusSnapshot {
	/** The status of the element, or null when the repository does not know its file. */
	ICmsStatus get(ObRef ref);
}
