// Stand-in for the host modeler: a boolean module parameter.
package com.garvato.modelio.api.mdac.paramEdition;

import com.garvato.modelio.api.mdac.IParameterModel;
import com.garvato.modelio.api.module.IMdacConfiguration;

/**
 * A boolean parameter bound to a key of the module configuration: its value is the one the
 * configuration holds ("true" or "false"), the default value while the key is unset.
 */
public class BoolParameterModel implements IParameterModel {

	private final IMdacConfiguration configuration;

	private final String key;

	private final String label;

	private final String defaultValue;

	public BoolParameterModel(IMdacConfiguration configuration, String key, String label, String description,
			String defaultValue) {
		this.configuration = configuration;
		this.key = key;
		this.label = label;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return this.key;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public String getValue() {
		String value = this.configuration.getParameterValue(this.key);
		return value == null ? this.defaultValue : value;
	}

	@Override
	public void setValue(String value) {
		this.configuration.setParameterValue(this.key, String.valueOf(Boolean.parseBoolean(value)));
	}
}
