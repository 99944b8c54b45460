// Stand-in for the host modeler: the parameter model of a module.
package com.garvato.modelio.api.mdac.paramEdition;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.IParameterEditionModel;
import com.garvato.modelio.api.mdac.IParameterGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered parameter groups of a module.
 */
public class ParametersEditionModel implements IParameterEditionModel {

	private final List<IParameterGroupModel> groups = new ArrayList<>();

	public ParametersEditionModel(IMdac mdac) {
	}

	public void addGroup(IParameterGroupModel group) {
		this.groups.add(group);
	}

	@Override
	public List<IParameterGroupModel> getGroups() {
		return this.groups;
	}
}
