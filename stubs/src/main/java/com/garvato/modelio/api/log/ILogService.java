// Stand-in for the host modeler: the host's log.
package com.garvato.modelio.api.log;

import com.garvato.modelio.api.mdac.IMdac;

/**
 * Log entries of a module.
 */
public interface ILogService {

	void info(IMdac module, String msg);

	void warning(IMdac module, String msg);

	void warning(IMdac module, Throwable t);

	void error(IMdac module, String msg);

	void error(IMdac module, Throwable t);
}
