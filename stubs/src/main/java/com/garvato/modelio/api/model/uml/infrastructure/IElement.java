// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

import com.garvato.modelio.api.utils.DefaultMetamodelVisitor;

/**
 * Any model object: metaclass, identifier, composition owner and CMS status.
 */
public interface IElement {

	String getMetaclassName();

	String getIdentifier();

	String getName();

	IElement getCompositionOwner();

	IElementStatus getElementStatus();

	/**
	 * @return false once the element is deleted
	 */
	boolean isValid();

	/**
	 * Deletes the element and its composition parts.
	 */
	void delete();

	Object accept(DefaultMetamodelVisitor visitor);

}
