// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The CMS nodes a CMS node depends on in the model, computed when it is built: the content of its
 * file is the node and its parts down to (not into) the CMS nodes it owns.
 */
public class ModelDependencies {

	private final Element parentNode;

	private final Set<Element> compNodes = new LinkedHashSet<>();

	private final Set<Element> referencedNodes = new LinkedHashSet<>();

	public ModelDependencies(IElement cmsNode) {
		Element node = (Element) cmsNode;
		this.parentNode = ExmlFormat.nodeOf(node.getCompositionOwner());
		collect(node, node);
	}

	private void collect(Element node, Element e) {
		for (Element target : e.getReferences().values()) {
			Element n = target.isValid() ? ExmlFormat.nodeOf(target) : null;
			if (n != null && n != node) {
				this.referencedNodes.add(n);
			}
		}
		for (Element part : e.getParts()) {
			if (Metamodel.isCmsNode(part.getMetaclassName())) {
				this.compNodes.add(part);
			} else {
				collect(node, part);
			}
		}
	}

	/** The CMS node owning this one, or null. */
	public IElement getParentNode() {
		return this.parentNode;
	}

	/** The CMS nodes this one owns. */
	public IElement[] getCompNodes() {
		return this.compNodes.toArray(new IElement[0]);
	}

	/** The CMS nodes this one (or its parts) references. */
	public IElement[] getReferencedNodes() {
		return this.referencedNodes.toArray(new IElement[0]);
	}
}
