// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils;

public class TagTypeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public TagTypeNotFoundException(String tagTypeName) {
		super("Tag type not found: " + tagTypeName);
	}

}
