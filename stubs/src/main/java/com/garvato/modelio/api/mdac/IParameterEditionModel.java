// Stand-in for the host modeler: the parameters a module shows in the host's parameter editor.
package com.garvato.modelio.api.mdac;

import java.util.List;

/**
 * The parameter groups of a module.
 */
public interface IParameterEditionModel {

	List<IParameterGroupModel> getGroups();
}
