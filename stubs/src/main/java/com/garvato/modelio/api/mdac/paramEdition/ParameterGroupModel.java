// Stand-in for the host modeler: a group of module parameters.
package com.garvato.modelio.api.mdac.paramEdition;

import com.garvato.modelio.api.mdac.IParameterGroupModel;
import com.garvato.modelio.api.mdac.IParameterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group holding parameters in the order they were added.
 */
public class ParameterGroupModel implements IParameterGroupModel {

	private final String name;

	private final String label;

	private final List<IParameterModel> parameters = new ArrayList<>();

	public ParameterGroupModel(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public void addParameter(IParameterModel parameter) {
		this.parameters.add(parameter);
	}

	@Override
	public List<IParameterModel> getParameters() {
		return this.parameters;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getLabel() {
		return this.label;
	}
}
