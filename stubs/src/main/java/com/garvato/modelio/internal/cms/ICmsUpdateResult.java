// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

import java.util.List;

/**
 * Element files an update (or switch) brought into the working copy.
 */
public interface ICmsUpdateResult {
	List<ObRef> getCreatedElements();

	List<ObRef> getUpdatedElements();

	List<ObRef> getDeletedElements();
}
