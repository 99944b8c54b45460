// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

import java.io.File;

/**
 * A document (rich note) whose content is a file of the project space.
 */
public interface IExternDocument extends IModelElement {

	/** @return the document file, relative to the project space */
	File getFile();

}
