// Stand-in for the host modeler: one module parameter.
package com.garvato.modelio.api.mdac;

/**
 * A module parameter, bound to a key of the module configuration.
 */
public interface IParameterModel {

	/** The configuration key the parameter is bound to. */
	String getName();

	String getLabel();

	/** Stand-in own: the value the configuration holds for the key (the default when unset). */
	String getValue();

	/** Stand-in own: writes the value into the configuration, as the host's editor does. */
	void setValue(String value);
}
