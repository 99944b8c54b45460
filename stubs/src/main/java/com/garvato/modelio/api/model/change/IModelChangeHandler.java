// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.change;

import com.garvato.modelio.api.model.IModelingSession;

/**
 * Called when a transaction commits, before it closes: the handler may still change the model.
 */
public interface IModelChangeHandler {

	void handleModelChange(IModelingSession session, IModelChangeEvent event);

}
