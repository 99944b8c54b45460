// Stand-in for the host modeler: the base class of module commands.
package com.garvato.modelio.api.mdac.commands;

/**
 * Base of the module's contextual commands; each command implements the three calls.
 */
public abstract class DefaultMdacContextualCommand implements IMdacContextualCommand {

	public DefaultMdacContextualCommand() {
	}
}
