package com.garvato.subversion.api;

/**
 * Common superclass of the exceptions about the configuration (modules, admin files) that must
 * be updated, or whose update failed.
 */
public class ConfigurationUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor with custom message.
	 * 
	 * @param message the custom message
	 */
	public ConfigurationUpdateException(String message) {
		super(message);
	}

	/**
	 * Default constructor with custom message and cause exception.
	 * 
	 * @param message the custom message
	 * @param cause the cause exception
	 */
	public ConfigurationUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

}
