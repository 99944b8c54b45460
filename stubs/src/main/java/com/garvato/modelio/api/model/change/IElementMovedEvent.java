// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.change;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

public interface IElementMovedEvent {

	IElement getMovedElement();

	IElement getOldParent();

	IElement getNewParent();

}
