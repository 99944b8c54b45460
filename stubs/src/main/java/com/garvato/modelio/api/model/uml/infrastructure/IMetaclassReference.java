// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

import com.garvato.modelio.api.model.uml.statik.IClass;

public interface IMetaclassReference extends IElement {

	/** @return the referenced class, or null when unresolved */
	IClass getReferenced();

	String getReferencedClassName();

}
