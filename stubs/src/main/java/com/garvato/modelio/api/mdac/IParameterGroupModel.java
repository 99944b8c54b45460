// Stand-in for the host modeler: a group of module parameters.
package com.garvato.modelio.api.mdac;

import java.util.List;

/**
 * A named group of module parameters.
 */
public interface IParameterGroupModel {

	List<IParameterModel> getParameters();

	/** Stand-in own: the group's name. */
	String getName();

	/** Stand-in own: the group's label. */
	String getLabel();
}
