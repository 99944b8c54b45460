// Stand-in for the host modeler: the API a module offers other modules.
package com.garvato.modelio.api.module;

import com.garvato.modelio.api.modelio.Version;

/**
 * The part of a module other modules call.
 */
public interface IPeerMdac {

	IMdacConfiguration getConfiguration();

	Version getVersion();
}
