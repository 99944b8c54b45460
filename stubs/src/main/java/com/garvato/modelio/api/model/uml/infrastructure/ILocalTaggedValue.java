// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

import com.garvato.modelio.api.utils.ObList;

public interface ILocalTaggedValue extends IElement {

	ObList<ITagParameter> getLocalActual();

	void addLocalActual(ITagParameter parameter);

	ITagType getLocalDefinition();

	void setLocalDefinition(ITagType type);

}
