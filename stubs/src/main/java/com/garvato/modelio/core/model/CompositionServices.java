// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Composition queries.
 */
public class CompositionServices {

	private CompositionServices() {
	}

	/** @return the composition children of the element, in order */
	public static List<IElement> getCompositionChildren(IElement element) {
		return new ArrayList<IElement>(((Element) element).getParts());
	}

}
