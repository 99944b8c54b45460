// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * The CMS nodes a CMS node depends on in the model.
 */
public class ModelDependencies {

	public ModelDependencies(IElement cmsNode) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** The CMS node owning this one, or null. */
	public IElement getParentNode() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** The CMS nodes this one owns. */
	public IElement[] getCompNodes() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** The CMS nodes this one (or its parts) references. */
	public IElement[] getReferencedNodes() {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
