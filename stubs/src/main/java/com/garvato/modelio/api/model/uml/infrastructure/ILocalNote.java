// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

/**
 * A note local to the project, part of its subject.
 */
public interface ILocalNote extends IElement {

	String getContent();

	void setContent(String content);

	INoteType getLocalModel();

	void setLocalModel(INoteType type);

	/** Attaches the note to its subject (its composition owner). */
	void setLocalSubject(IModelElement subject);

}
