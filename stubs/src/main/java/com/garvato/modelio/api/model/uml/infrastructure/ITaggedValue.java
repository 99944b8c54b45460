// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

import com.garvato.modelio.api.utils.ObList;

public interface ITaggedValue extends IModelElement {

	ObList<ITagParameter> getActual();

	/** @return the tag type, or null */
	ITagType getDefinition();

}
