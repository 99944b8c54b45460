// Stand-in for the host modeler: the host's metamodel.
package com.garvato.modelio.api.meta;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * Metaclasses by name.
 */
public interface IMetamodelService {

	/**
	 * @return the api interface of the metaclass with that name (e.g. "Package" gives IPackage)
	 * @throws IllegalArgumentException when no metaclass has that name
	 */
	Class<? extends IElement> getMetaclass(String name) throws IllegalArgumentException;
}
