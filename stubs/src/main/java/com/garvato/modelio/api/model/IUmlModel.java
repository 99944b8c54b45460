// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalTaggedValue;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.infrastructure.ITagParameter;
import com.garvato.modelio.api.model.uml.infrastructure.ITaggedValue;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.utils.TagTypeNotFoundException;

/**
 * The model of an API session: its roots and the element factory.
 */
public interface IUmlModel {

	IProject getUmlProject();

	/** @return the root package (the project's model) */
	IPackage getRoot();

	/** @return a new local note, not attached yet (see ILocalNote.setLocalSubject) */
	ILocalNote createLocalNote();

	/** @return a new local tagged value, not attached yet (see IModelElement.addLocalTag) */
	ILocalTaggedValue createLocalTaggedValue();

	/** @return a new tag parameter, not attached yet */
	ITagParameter createTagParameter();

	/** Creates a parameter with this value, appended to the tagged value. */
	ITagParameter createTagParameter(String value, ITaggedValue tag);

	/** Creates a tagged value of the named tag type on the element. */
	ITaggedValue createTaggedValue(String tagName, IModelElement element) throws TagTypeNotFoundException;

	void deleteElement(IElement element);

}
