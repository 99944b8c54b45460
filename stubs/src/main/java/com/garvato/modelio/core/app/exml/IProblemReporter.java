// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * Told by the importer about problems found while loading files.
 */
public interface IProblemReporter {
	/** An element referenced by needingElement is neither in the model nor in the imported files. */
	void reportMissingDep(byte[] missingId, byte[] missingName, byte[] missingClass, IElement needingElement);

	/** Shows what was reported; false stops the import. */
	boolean displayReport();
}
