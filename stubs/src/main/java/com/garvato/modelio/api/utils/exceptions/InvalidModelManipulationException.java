// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils.exceptions;

/**
 * A model change that the metamodel does not allow.
 */
public class InvalidModelManipulationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidModelManipulationException(String message) {
		super(message);
	}

}
