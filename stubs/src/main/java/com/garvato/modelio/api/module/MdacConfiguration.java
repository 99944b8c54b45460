// Stand-in for the host modeler: the configuration the stand-in host builds for a module.
package com.garvato.modelio.api.module;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in own: a module configuration with its parameters held in a map.
 */
public class MdacConfiguration implements IMdacConfiguration {

	private final File projectSpacePath;

	private final File moduleResourcesPath;

	private final Map<String, String> parameters = new HashMap<>();

	public MdacConfiguration(String projectSpacePath, String moduleResourcesPath) {
		this.projectSpacePath = new File(projectSpacePath);
		this.moduleResourcesPath = new File(moduleResourcesPath);
	}

	@Override
	public File getProjectSpacePath() {
		return this.projectSpacePath;
	}

	@Override
	public File getModuleResourcesPath() {
		return this.moduleResourcesPath;
	}

	@Override
	public synchronized String getParameterValue(String name) {
		return this.parameters.get(name);
	}

	@Override
	public synchronized void setParameterValue(String name, String value) {
		this.parameters.put(name, value);
	}
}
