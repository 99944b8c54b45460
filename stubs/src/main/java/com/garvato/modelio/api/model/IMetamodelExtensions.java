// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.INoteType;
import com.garvato.modelio.api.model.uml.infrastructure.ITagType;
import com.garvato.modelio.api.utils.NoteTypeNotFoundException;
import com.garvato.modelio.api.utils.TagTypeNotFoundException;

/**
 * Note and tag types, resolved by name.
 */
public interface IMetamodelExtensions {

	INoteType getNoteType(Class<? extends IElement> metaclass, String name) throws NoteTypeNotFoundException;

	ITagType getTagType(Class<? extends IElement> metaclass, String name) throws TagTypeNotFoundException;

}
