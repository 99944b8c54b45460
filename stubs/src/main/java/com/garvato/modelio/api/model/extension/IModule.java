// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model.extension;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;

/**
 * A module installed in a project.
 */
public interface IModule extends IModelElement {
}
