// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils.exceptions;

public class ObElementNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObElementNotFoundException(String message) {
		super(message);
	}

}
