// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.extension;

import com.garvato.modelio.api.model.analyst.IAnalystProject;
import com.garvato.modelio.api.model.diagrams.IDiagramSet;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.utils.ObList;

/**
 * The project: the root of a model.
 */
public interface IProject extends IModelElement {

	/** @return the root package of the UML model */
	IPackage getModel();

	IDiagramSet getDiagramRoot();

	IAnalystProject getRootRequirement();

	ObList<IModule> getInstalled();

}
