// Stand-in for the host modeler: the interface of a loaded module.
package com.garvato.modelio.api.mdac;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.modelio.Version;
import com.garvato.modelio.api.module.IMdacConfiguration;

/**
 * A module loaded by the host.
 */
public interface IMdac {

	String getName();

	String getLabel();

	String getDescription();

	Version getVersion();

	IMdacConfiguration getConfiguration();

	/** The api modeling session of the project the module is loaded in. */
	IModelingSession getModelingSession();

	/** The parameters the host shows in its module parameter editor. */
	IParameterEditionModel getParametersEditionModel();
}
