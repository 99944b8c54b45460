// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.change;

import com.garvato.modelio.api.model.IModelingSession;

/**
 * Called after a transaction has committed.
 */
public interface IModelChangeListener {

	void modelChanged(IModelingSession session, IModelChangeEvent event);

}
