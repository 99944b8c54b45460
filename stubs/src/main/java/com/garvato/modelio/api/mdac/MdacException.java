// Stand-in for the host modeler: failure of a module life cycle step.
package com.garvato.modelio.api.mdac;

/**
 * Thrown by a module session when a life cycle step fails.
 */
public class MdacException extends Exception {

	private static final long serialVersionUID = 1L;
}
