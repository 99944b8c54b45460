// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

import com.garvato.modelio.api.utils.ObList;

/**
 * A named element that can carry notes and tagged values.
 */
public interface IModelElement extends IElement {

	void setName(String name);

	ObList<INote> getDescriptor();

	ObList<ILocalNote> getLocalDescriptor();

	ObList<ITaggedValue> getTag();

	ObList<ILocalTaggedValue> getLocalTag();

	void addLocalTag(ILocalTaggedValue tag);

}
