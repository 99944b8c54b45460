// Stand-in for the host modeler: the life cycle of a module, as the host drives it.
package com.garvato.modelio.api.mdac;

import com.garvato.modelio.api.modelio.Version;

import java.util.Map;

/**
 * Life cycle of a module: select (deployed in the project), start, stop, unselect (removed from
 * the project), upgrade (a new version replaces an older one).
 */
public interface IMdacSession {

	boolean select() throws MdacException;

	boolean start() throws MdacException;

	void stop() throws MdacException;

	void unselect() throws MdacException;

	void upgrade(Version oldVersion, Map<String, String> oldParameters) throws MdacException;
}
