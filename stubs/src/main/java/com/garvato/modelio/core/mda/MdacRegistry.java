// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.mda;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.model.extension.IModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The modules loaded in a session.
 */
public class MdacRegistry {

	private final Map<IModule, IMdac> loaded = new ConcurrentHashMap<>();

	/** @return the loaded module of this module element, or null */
	public IMdac getLoadedMdac(IModule module) {
		return this.loaded.get(module);
	}

	/**
	 * Stand-in own: records the loaded module of a module element.
	 */
	public void setLoadedMdac(IModule module, IMdac mdac) {
		this.loaded.put(module, mdac);
	}

}
