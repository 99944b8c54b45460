// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.IMetamodelExtensions;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.IUmlModel;
import com.garvato.modelio.api.model.change.IModelChangeHandler;
import com.garvato.modelio.api.model.change.IModelChangeListener;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

/**
 * The api session of a core session: the same model and elements.
 */
public class ApiModelingSession implements IModelingSession {

	private final Model model;

	private final MetamodelExtensions extensions;

	public ApiModelingSession(Model model) {
		this.model = model;
		this.extensions = new MetamodelExtensions(model);
	}

	@Override
	public IUmlModel getModel() {
		return this.model;
	}

	@Override
	public IMetamodelExtensions getMetamodelExtensions() {
		return this.extensions;
	}

	@Override
	public ITransaction createTransaction(String name) {
		return this.model.createTransaction(name);
	}

	@Override
	public void commit(ITransaction transaction) {
		this.model.commit(transaction);
	}

	@Override
	public void rollback(ITransaction transaction) {
		this.model.rollback(transaction);
	}

	@Override
	public IElement findByRef(ObRef ref) {
		return this.model.findByRef(ref);
	}

	@Override
	public IElement findElementById(String metaclassName, String identifier) {
		return this.model.findByRef(new ObRef(metaclassName, identifier));
	}

	@Override
	public void addModelHandler(IModelChangeHandler handler) {
		this.model.handlers.add(handler);
	}

	@Override
	public void removeModelHandler(IModelChangeHandler handler) {
		this.model.handlers.remove(handler);
	}

	@Override
	public void addModelListener(IModelChangeListener listener) {
		this.model.listeners.add(listener);
	}

	@Override
	public void removeModelListener(IModelChangeListener listener) {
		this.model.listeners.remove(listener);
	}

}
