// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.change;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

public interface IElementDeletedEvent {

	/** @return the deleted (no longer valid) element */
	IElement getDeletedElement();

	/** @return the composition owner it had when deleted */
	IElement getOldParent();

}
