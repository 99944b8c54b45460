// Stand-in for the host modeler: the host's module manager.
package com.garvato.modelio.bridges.mda.infra;

import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.core.jni.INativeModelingSession;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The state of the modules of a project: "Initial" until the module manager activates it, then
 * "Active".
 */
public class MdacManagerBridge {

	private static final Map<IModule, String> STATES = new WeakHashMap<>();

	private MdacManagerBridge() {
	}

	public static synchronized String getState(IModule module) {
		return STATES.getOrDefault(module, "Initial");
	}

	public static synchronized void activateMdac(INativeModelingSession session, IModule module) {
		STATES.put(module, "Active");
	}
}
