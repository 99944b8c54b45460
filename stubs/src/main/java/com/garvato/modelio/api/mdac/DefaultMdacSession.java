// Stand-in for the host modeler: the base class of module sessions.
package com.garvato.modelio.api.mdac;

import com.garvato.modelio.api.modelio.Version;

import java.util.Map;

/**
 * Module session whose steps do nothing and succeed.
 */
public class DefaultMdacSession implements IMdacSession {

	/** The module this session belongs to. */
	protected IMdac mdac;

	public DefaultMdacSession(IMdac mdac) {
		this.mdac = mdac;
	}

	@Override
	public boolean select() throws MdacException {
		return true;
	}

	@Override
	public boolean start() throws MdacException {
		return true;
	}

	@Override
	public void stop() throws MdacException {
	}

	@Override
	public void unselect() throws MdacException {
	}

	@Override
	public void upgrade(Version oldVersion, Map<String, String> oldParameters) throws MdacException {
	}

	/**
	 * Installs the module's components; the stand-in has none to install.
	 *
	 * @return true
	 */
	public static boolean install(String objingPath, String mdaplugsPath) throws MdacException {
		return true;
	}
}
