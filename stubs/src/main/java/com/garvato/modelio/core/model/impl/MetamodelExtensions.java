// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.IMetamodelExtensions;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.INoteType;
import com.garvato.modelio.api.model.uml.infrastructure.ITagType;
import com.garvato.modelio.api.utils.NoteTypeNotFoundException;
import com.garvato.modelio.api.utils.TagTypeNotFoundException;

/**
 * Resolves note and tag types by name among the NoteType and TagType elements of the model (the
 * installed modules own them).
 */
class MetamodelExtensions implements IMetamodelExtensions {

	private final Model model;

	MetamodelExtensions(Model model) {
		this.model = model;
	}

	@Override
	public INoteType getNoteType(Class<? extends IElement> metaclass, String name) throws NoteTypeNotFoundException {
		INoteType type = find(this.model, INoteType.class, name);
		if (type == null) {
			throw new NoteTypeNotFoundException(name);
		}
		return type;
	}

	@Override
	public ITagType getTagType(Class<? extends IElement> metaclass, String name) throws TagTypeNotFoundException {
		ITagType type = find(this.model, ITagType.class, name);
		if (type == null) {
			throw new TagTypeNotFoundException(name);
		}
		return type;
	}

	/** @return the first element of this type named name, or null */
	static <T extends IElement> T find(Model model, Class<T> type, String name) {
		for (IElement e : model.findByAtt(type, Metamodel.NAME, name)) {
			return type.cast(e);
		}
		return null;
	}

}
