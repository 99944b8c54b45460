// Stand-in for the host modeler: the command behind a module's contextual action.
package com.garvato.modelio.api.mdac.commands;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObList;

/**
 * The host asks isActiveFor to show the action, accept to enable it, and calls actionPerformed
 * when the user picks it.
 */
public interface IMdacContextualCommand {

	boolean isActiveFor(ObList<IElement> selectedElements, IMdac mdac);

	boolean accept(ObList<IElement> selectedElements, IMdac mdac);

	void actionPerformed(ObList<IElement> selectedElements, IMdac mdac);
}
