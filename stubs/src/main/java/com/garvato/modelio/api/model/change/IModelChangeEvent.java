// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.change;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.List;

/**
 * What one committed transaction changed.
 */
public interface IModelChangeEvent {

	List<IElement> getCreationEvents();

	List<IElement> getUpdateEvents();

	IElementMovedEvent[] getMoveEvents();

	IElementDeletedEvent[] getDeleteEvents();

}
