// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.jni;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * Sets the CMS status flags that IElement.getElementStatus() reports.
 */
public interface IAccessManager {

	void setCmsManaged(IElement element, boolean value);

	void setCmsLocked(IElement element, boolean value);

	void setCmsAdded(IElement element, boolean value);

	void setRamcObject(IElement element, boolean value);

	/** Sets the access mode of the current user. */
	void setUser(int user);

}
