// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Metamodel;

/**
 * Metaclass lookup by name.
 */
public class MetaModelExpert {

	private MetaModelExpert() {
	}

	/**
	 * @return the metaclass interface of this name
	 * @throws IllegalArgumentException if no metaclass has this name
	 */
	public static Class<? extends IElement> getMetaclass(String name) {
		return Metamodel.getMetaclass(name);
	}

}
