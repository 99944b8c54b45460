// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;

/**
 * The status flags of an element when it was asked.
 */
class ElementStatus implements IElementStatus {

	private final boolean cmsNode;

	private final int flags;

	ElementStatus(boolean cmsNode, int flags) {
		this.cmsNode = cmsNode;
		this.flags = flags;
	}

	@Override
	public boolean isCmsNode() {
		return this.cmsNode;
	}

	@Override
	public boolean isCmsManaged() {
		return (this.flags & Element.MANAGED) != 0;
	}

	@Override
	public boolean isCmsLocked() {
		return (this.flags & Element.LOCKED) != 0;
	}

	@Override
	public boolean isCmsAdded() {
		return (this.flags & Element.ADDED) != 0;
	}

	@Override
	public boolean isRamcObject() {
		return (this.flags & Element.RAMC) != 0;
	}

}
