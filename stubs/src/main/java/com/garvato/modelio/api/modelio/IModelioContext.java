// Stand-in for the host modeler: facts about the running host.
package com.garvato.modelio.api.modelio;

/**
 * The running host.
 */
public interface IModelioContext {

	/** The host's version; its metamodel version is the one of the models it writes. */
	Version getVersion();
}
