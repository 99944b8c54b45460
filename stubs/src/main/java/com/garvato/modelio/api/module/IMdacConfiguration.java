// Stand-in for the host modeler: the configuration the host gives a module.
package com.garvato.modelio.api.module;

import java.io.File;

/**
 * Where the project and the module's resources are, and the module's parameter values.
 */
public interface IMdacConfiguration {

	/** The folder of the project space the module works in. */
	File getProjectSpacePath();

	/** The folder holding the module's resources (its icons/ folder among them). */
	File getModuleResourcesPath();

	/** The value of a parameter, or null when it was never set. */
	String getParameterValue(String name);

	void setParameterValue(String name, String value);
}
