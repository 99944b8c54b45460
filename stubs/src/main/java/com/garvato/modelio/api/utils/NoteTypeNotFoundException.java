// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils;

public class NoteTypeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoteTypeNotFoundException(String noteTypeName) {
		super("Note type not found: " + noteTypeName);
	}

}
