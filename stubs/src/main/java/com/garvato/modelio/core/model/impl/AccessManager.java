// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.jni.IAccessManager;

/**
 * Sets the status flags of the elements (logged, so a rollback restores them).
 */
public class AccessManager implements IAccessManager {

	private final Model model;

	private int user;

	public AccessManager(Model model) {
		this.model = model;
	}

	@Override
	public void setCmsManaged(IElement element, boolean value) {
		this.model.setFlag((Element) element, Element.MANAGED, value);
	}

	@Override
	public void setCmsLocked(IElement element, boolean value) {
		this.model.setFlag((Element) element, Element.LOCKED, value);
	}

	@Override
	public void setCmsAdded(IElement element, boolean value) {
		this.model.setFlag((Element) element, Element.ADDED, value);
	}

	@Override
	public void setRamcObject(IElement element, boolean value) {
		this.model.setFlag((Element) element, Element.RAMC, value);
	}

	@Override
	public void setUser(int user) {
		this.user = user;
	}

}
