// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model;

/**
 * A transaction could not be committed.
 */
public class InvalidTransactionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidTransactionException(String message) {
		super(message);
	}

}
