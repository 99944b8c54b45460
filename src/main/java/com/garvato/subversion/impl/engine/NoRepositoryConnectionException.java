/*
 * Checked exception signalling that a model element has no repository connection; it keeps that
 * element for callers.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;

public class NoRepositoryConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	private IModelElement element;

	public NoRepositoryConnectionException(IModelElement projectRoot) {
		// The message is the element's name, a space, its metaclass name, then the fixed suffix.
		super(new StringBuilder().append(projectRoot.getName()).append(" ").append(projectRoot.getMetaclassName()).append(" is not connected to a repository").toString());
		this.element = projectRoot;
	}

	public IModelElement getElement() {
		return element;
	}
}
