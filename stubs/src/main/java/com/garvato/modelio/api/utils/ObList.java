// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The list type of the host API.
 */
public class ObList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public ObList() {
	}

	public ObList(Collection<? extends T> content) {
		super(content);
	}

}
