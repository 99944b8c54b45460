// Stand-in for the host modeler: the host's log, printed.
package com.garvato.modelio.api.modelio;

import com.garvato.modelio.api.log.ILogService;
import com.garvato.modelio.api.mdac.IMdac;

/**
 * Prints information to the standard output, warnings and errors to the error output, each line
 * prefixed with the module's name.
 */
class PrintLogService implements ILogService {

	@Override
	public void info(IMdac module, String msg) {
		System.out.println(prefix(module, "INFO") + msg);
	}

	@Override
	public void warning(IMdac module, String msg) {
		System.err.println(prefix(module, "WARNING") + msg);
	}

	@Override
	public void warning(IMdac module, Throwable t) {
		System.err.println(prefix(module, "WARNING") + t);
		t.printStackTrace();
	}

	@Override
	public void error(IMdac module, String msg) {
		System.err.println(prefix(module, "ERROR") + msg);
	}

	@Override
	public void error(IMdac module, Throwable t) {
		System.err.println(prefix(module, "ERROR") + t);
		t.printStackTrace();
	}

	private static String prefix(IMdac module, String level) {
		return "[" + (module == null ? "host" : module.getName()) + "] " + level + ": ";
	}
}
