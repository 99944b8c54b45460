// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

import java.util.List;

/**
 * The model of a core session.
 */
public interface IModel {

	IProject getProject();

	/** @return the element of this metaclass and identifier, or null */
	IElement findByRef(ObRef ref);

	/** @return the elements that are instances of the metaclass */
	List<IElement> findByClass(Class<? extends IElement> metaclass);

	/** @return the instances of the metaclass whose attribute has this value */
	List<IElement> findByAtt(Class<? extends IElement> metaclass, String attribute, String value);

}
