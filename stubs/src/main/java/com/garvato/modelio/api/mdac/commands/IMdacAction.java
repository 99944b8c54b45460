// Stand-in for the host modeler: an action a module registers in the host's menus.
package com.garvato.modelio.api.mdac.commands;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObList;

/**
 * A menu entry of a module, offered on elements of its allowed metaclasses.
 */
public interface IMdacAction {

	/** Offers the action on elements of this metaclass (and its sub-metaclasses). */
	void addAllowedMetaclass(Class<? extends IElement> metaclass);

	/** Stand-in own: the action's name. */
	String getName();

	/** Stand-in own: the menu label. */
	String getLabel();

	/**
	 * Stand-in own: whether the host shows the entry for this selection: every element is of an
	 * allowed metaclass and the command is active for the selection.
	 */
	boolean isShownFor(ObList<IElement> selection);

	/** Stand-in own: whether the entry is enabled: the command accepts the selection. */
	boolean isEnabledFor(ObList<IElement> selection);

	/** Stand-in own: what the host does when the user picks the entry. */
	void run(ObList<IElement> selection);
}
