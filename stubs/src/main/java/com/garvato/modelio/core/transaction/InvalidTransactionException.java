// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.transaction;

/**
 * A core transaction is not in a state that allows the operation.
 */
public class InvalidTransactionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidTransactionException(String message) {
		super(message);
	}

}
