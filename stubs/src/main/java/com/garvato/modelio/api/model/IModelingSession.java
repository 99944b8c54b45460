// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model;

import com.garvato.modelio.api.model.change.IModelChangeHandler;
import com.garvato.modelio.api.model.change.IModelChangeListener;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

/**
 * The modeling session of the API: transactions, model access and change notification.
 */
public interface IModelingSession {

	IUmlModel getModel();

	IMetamodelExtensions getMetamodelExtensions();

	ITransaction createTransaction(String name);

	void commit(ITransaction transaction);

	void rollback(ITransaction transaction);

	IElement findByRef(ObRef ref);

	IElement findElementById(String metaclassName, String identifier);

	void addModelHandler(IModelChangeHandler handler);

	void removeModelHandler(IModelChangeHandler handler);

	void addModelListener(IModelChangeListener listener);

	void removeModelListener(IModelChangeListener listener);

}
