// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

/**
 * A repository operation failed.
 */
public class CmsDriverException extends Exception {
	private static final long serialVersionUID = 1L;

	public CmsDriverException(String message) {
		super(message);
	}

	public CmsDriverException(String message, Throwable cause) {
		super(message, cause);
	}

	public CmsDriverException(Throwable cause) {
		super(cause.getLocalizedMessage(), cause);
	}
}
