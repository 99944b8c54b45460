// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IMetaclassReference;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;

/**
 * A visitor whose methods fall back on the super metaclass, down to visitElement, which answers
 * the metaclass name.
 */
public class DefaultMetamodelVisitor {

	public Object visitElement(IElement theElement) {
		return theElement.getMetaclassName();
	}

	public Object visitModelElement(IModelElement theModelElement) {
		return visitElement(theModelElement);
	}

	public Object visitMetaclassReference(IMetaclassReference theMetaclassReference) {
		return visitElement(theMetaclassReference);
	}

}
