// Stand-in for the host modeler: where the host shows a module's action.
package com.garvato.modelio.api.mdac.commands;

/**
 * Menu locations of module actions.
 */
public enum ActionLocation {
	/** The contextual menu of the selected model elements. */
	contextualpopup
}
