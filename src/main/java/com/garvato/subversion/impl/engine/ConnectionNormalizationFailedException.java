/*
 * Checked exception that wraps a cause and uses the cause's message as its own.
 */
package com.garvato.subversion.impl.engine;

public class ConnectionNormalizationFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionNormalizationFailedException(Throwable e) {
		super(e.getMessage(), e);
	}
}
