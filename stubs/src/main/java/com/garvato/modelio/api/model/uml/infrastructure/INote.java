// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

public interface INote extends IModelElement {

	String getContent();

	/** @return the note type, or null */
	INoteType getModel();

}
