// Stand-in for the host modeler: the base class of modules written in Java.
package com.garvato.modelio.api.mdac;

import com.garvato.modelio.api.mdac.commands.ActionLocation;
import com.garvato.modelio.api.mdac.commands.IMdacAction;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.modelio.Version;
import com.garvato.modelio.api.module.IMdacConfiguration;
import com.garvato.modelio.api.module.IPeerMdac;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A Java module: the host builds it with the project's api session, the module's model element and
 * its configuration, then calls init(). The module registers its actions; the host offers them in
 * its menus.
 */
public abstract class AbstractJavaMdac implements IMdac {

	/** The version the stand-in host gives to the modules it loads. */
	private static final Version MODULE_VERSION = new Version("1.0.0");

	private final IModelingSession modelingSession;

	private final IModule model;

	private final IMdacConfiguration configuration;

	private final Map<ActionLocation, List<IMdacAction>> actions = new EnumMap<>(ActionLocation.class);

	/** The parameters model, built by the module (null until it does). */
	protected IParameterEditionModel parameterEditionModel;

	public AbstractJavaMdac(IModelingSession modelingSession, IModule model, IMdacConfiguration configuration) {
		this.modelingSession = modelingSession;
		this.model = model;
		this.configuration = configuration;
	}

	/** Called by the host once the module is built. */
	public void init() {
	}

	public abstract IPeerMdac getPeerMdac();

	@Override
	public IModelingSession getModelingSession() {
		return this.modelingSession;
	}

	@Override
	public IMdacConfiguration getConfiguration() {
		return this.configuration;
	}

	/** The name of the module's model element. */
	@Override
	public String getName() {
		return this.model.getName();
	}

	@Override
	public String getLabel() {
		return getName();
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public Version getVersion() {
		return MODULE_VERSION;
	}

	@Override
	public IParameterEditionModel getParametersEditionModel() {
		return this.parameterEditionModel;
	}

	/** Adds an action to the host's menu at the given location. */
	public void registerAction(ActionLocation location, IMdacAction action) {
		this.actions.computeIfAbsent(location, l -> new ArrayList<>()).add(action);
	}

	/** Stand-in own: the actions registered at a location, in registration order. */
	public List<IMdacAction> getActions(ActionLocation location) {
		return this.actions.getOrDefault(location, new ArrayList<>());
	}

	/** Stand-in own: the registered action with that name, or null. */
	public IMdacAction getAction(String name) {
		for (List<IMdacAction> l : this.actions.values()) {
			for (IMdacAction a : l) {
				if (a.getName().equals(name)) {
					return a;
				}
			}
		}
		return null;
	}
}
