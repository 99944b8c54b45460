// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.diagrams;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;

/**
 * The diagram root of a project.
 */
public interface IDiagramSet extends IModelElement {
}
