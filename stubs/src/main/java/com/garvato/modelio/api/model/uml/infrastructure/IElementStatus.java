// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.uml.infrastructure;

/**
 * The CMS status flags of an element.
 */
public interface IElementStatus {

	/** The element is stored in a file of its own. */
	boolean isCmsNode();

	boolean isCmsManaged();

	boolean isCmsLocked();

	boolean isCmsAdded();

	boolean isRamcObject();

}
