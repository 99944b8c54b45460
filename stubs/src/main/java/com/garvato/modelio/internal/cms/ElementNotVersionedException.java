// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

/**
 * The element named by a reference has no versioned file in the repository.
 */
public class ElementNotVersionedException extends CmsDriverException {
	private static final long serialVersionUID = 1L;

	public ElementNotVersionedException(String message) {
		super(message);
	}
}
