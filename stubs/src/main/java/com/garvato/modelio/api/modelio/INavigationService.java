// Stand-in for the host modeler: selection of an element in the host's views.
package com.garvato.modelio.api.modelio;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * Shows an element in the host's views.
 */
public interface INavigationService {

	void fireNavigate(IElement element);
}
